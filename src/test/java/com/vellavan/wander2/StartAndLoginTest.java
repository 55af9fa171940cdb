/*
 * Checks the app's start routes and the sign-in tour under Robolectric. Main sends a signed-out
 * user to LoginNew and finishes, and a link without an invite also ends on LoginNew. A user who is
 * signed in but not onboarded is sent to ActivityOnBoard, and an onboarded one stays on Main with
 * FragmentChannel showing. The tour test pages through LoginNew's ViewPager: next refuses to leave
 * the interest page with nothing chosen, no more than five chips can be selected, and the search
 * box filters the chips.
 */
package com.vellavan.wander2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.vellavan.wander2.Activity.ActivityOnBoard;
import com.vellavan.wander2.Activity.LoginNew;
import com.vellavan.wander2.Activity.Main;
import com.vellavan.wander2.Fragment.FragmentChannel;
import com.vellavan.wander2.customs.ItemText;
import com.vellavan.wander2.data.StoreData;
import com.vellavan.wander2.model.fbUser;
import com.vellavan.wander2.server.Server;

import org.apmem.tools.layouts.FlowLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;

@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {

    /** Signed out, the launcher hands over to the sign-in tour and closes. The README's start command prints that screen. */
    @Test
    public void startSignedOutOpensLoginNew() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginNew.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());

        // The intent Main started is passed on, so LoginNew is built the way Main launched it.
        LoginNew login = Robolectric.buildActivity(LoginNew.class, next).setup().get();
        // The test finds the page by the tag "view 0" set on its view.
        View page = ((ViewPager) login.findViewById(R.id.login_viewpager)).findViewWithTag("view 0");
        // This prints rather than asserts: the first page's visible texts, in tree order.
        System.out.println("First screen (" + login.getClass().getSimpleName() + "):" + texts(page));
    }

    /** The other routes: a link that carries no invite, signed in but not onboarded, then onboarded into Main's pages. */
    @Test
    public void startRoutesByLinkAndOnboarding() {
        // This test goes through the backend, so it is started first; Servers.backend starts it at
        // most once per JVM.
        Servers.backend();
        Context context = RuntimeEnvironment.getApplication();
        BranchHost branch = BranchHost.install();
        branch.open(branch.opening());
        ChannelTest.next(LoginNew.class);

        // Signs in and loads the profile through the app's own Server class, so StoreData holds
        // the user without the Facebook screen. The token is new to the backend, so tokenex
        // creates a user whose onboarded flag starts false.
        assertTrue(new Server(context).Login("fb-token-route"));
        new Server(context).getMyProfile();
        Server server = new Server(context);
        fbUser me = StoreData.getMe(context);
        assertFalse(me.isOnboarded());
        // startedBy builds a fresh Main, whose routing now sees a signed-in user who is not
        // onboarded.
        assertEquals(ActivityOnBoard.class.getName(), startedBy());

        // The flag is saved to the backend and then read back by getMyProfile, so the next Main
        // sees the stored profile with onboarded true.
        me.setOnboarded(true);
        server.setEditProfile(me);
        server.getMyProfile();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // No started activity means Main kept the user instead of routing them away.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(main.getCurrentFragment() instanceof FragmentChannel);
    }

    /**
     * Each call builds a new Main and reports the class of the first activity it started; if it
     * started none, the chained call throws NullPointerException.
     */
    static String startedBy() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * A TextView gives its text in brackets when VISIBLE and nothing otherwise, and is never
     * descended into. Any other ViewGroup joins its children's results in order, whatever its own
     * visibility. For example, a group holding a visible "Hi" and a gone "X" gives " [Hi]".
     */
    static String texts(View v) {
        if (v instanceof TextView) {
            return v.getVisibility() == View.VISIBLE ? " [" + ((TextView) v).getText() + "]" : "";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** The tour's pages, the interest chips (at most 5), the search filter, next refused with none. */
    @Test
    public void loginTourInterestsAndPages() {
        ActivityController<LoginNew> controller = Robolectric.buildActivity(LoginNew.class).setup();
        LoginNew login = controller.get();
        ViewPager pager = login.findViewById(R.id.login_viewpager);
        // The tour has three pages, and page 1 holds the interest chips.
        assertEquals(3, pager.getAdapter().getCount());

        login.button_next(pager);
        // The looper is idled so that posted work runs before the page is read.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        View page = pager.findViewWithTag("view 1");
        FlowLayout chips = page.findViewById(R.id.container);
        // 30 chips, the same count as the backend's INTERESTS list.
        assertEquals(30, chips.getChildCount());

        // With nothing chosen, next stays on page 1 and shows the no-selection toast.
        login.button_next(pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(login.getString(R.string.err_no_select_interest), ShadowToast.getTextOfLatestToast());

        // Chips 0 to 4 become selected, and the sixth click, on chip 5, is refused with the
        // at-most-five toast, so chip 5 stays normal. A second click on chip 0 then deselects it.
        for (int i = 0; i < 6; i++) {
            chips.getChildAt(i).performClick();
        }
        assertEquals(login.getString(R.string.error_interest_max_5), ShadowToast.getTextOfLatestToast());
        assertEquals(ItemText.STATUS_NORMAL, ((ItemText) chips.getChildAt(5).getTag()).getMode());
        chips.getChildAt(0).performClick();
        assertEquals(ItemText.STATUS_NORMAL, ((ItemText) chips.getChildAt(0).getTag()).getMode());

        ((EditText) page.findViewById(R.id.search)).setText("ART");
        int shown = 0;
        for (int i = 0; i < chips.getChildCount(); i++) {
            View chip = chips.getChildAt(i);
            if (chip.getVisibility() == View.VISIBLE) {
                shown++;
                assertTrue(((ItemText) chip.getTag()).getText().contains("art"));
            }
        }
        assertEquals(2, shown); // art, startups

        // Four chips are still selected after chip 0 was cleared, so next now moves on to page 2.
        login.button_next(pager);
        shadowOf(getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
    }
}

/*
 * Drives the Facebook sign-in from LoginNew under Robolectric against the local backend, and
 * checks that it ends on Main with the profile stored and a Parse user named after the stored
 * profile id.
 */
package com.vellavan.wander2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookActivity;
import com.facebook.login.FacebookHost;
import com.parse.ParseUser;
import com.vellavan.wander2.Activity.LoginNew;
import com.vellavan.wander2.Activity.Main;
import com.vellavan.wander2.data.StoreData;
import com.vellavan.wander2.model.fbUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void servers() {
        Servers.backend();
    }

    /** Signs in from LoginNew with the Facebook token the host answers; returns the next started activity. */
    static Intent signIn(Activity screen, String token) {
        ShadowActivity shadow = shadowOf(screen);
        Intent request = shadow.getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), request.getComponent().getClassName());
        // Answers the Facebook request with RESULT_OK and the data FacebookHost.tokenResult builds
        // from it and the token, so sign-in goes on without the Facebook screen.
        shadow.receiveResult(request, Activity.RESULT_OK, FacebookHost.tokenResult(request, token, token));
        // The next start comes after network calls, so the looper is idled until one is queued;
        // peek leaves it in place for the get below.
        Servers.await(() -> shadow.peekNextStartedActivity() != null);
        return shadow.getNextStartedActivity();
    }

    /** Token exchange, my profile stored, Parse signs the user up and in, Main opens. */
    @Test
    public void facebookSignInReachesMain() {
        LoginNew login = Robolectric.buildActivity(LoginNew.class).setup().get();
        login.facebookLogin(null);
        Intent next = signIn(login, "fb-token-alice");

        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        assertTrue(StoreData.isLogin(login));
        fbUser me = StoreData.getMe(login);
        assertTrue(me.getId() > 0);
        // The Parse current user is awaited on its own, since it may be set only after Main is
        // started.
        Servers.await(() -> ParseUser.getCurrentUser() != null);
        // Java does not interpolate strings, so the expected name is the literal text
        // "$version-1.2-" followed by the stored id.
        assertEquals("$version-1.2-" + me.getId(), ParseUser.getCurrentUser().getUsername());
    }
}

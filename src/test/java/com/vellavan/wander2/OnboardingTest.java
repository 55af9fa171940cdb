/*
 * Robolectric tests that drive the app's sign-in, onboarding, photo, cover and check screens and
 * its shared dialogs against a backend prepared before each test. Helpers create users and
 * channels through the app's own Server class, answer the photo chooser and crop with generated
 * JPEGs, and run the main looper so posted work lands before an assertion. Tests then build the
 * screen under test and poll with Servers.await for results that arrive asynchronously. State is
 * shared through the application context, the StoreData store that both helpers and screens read,
 * and the owner field that channel() fills. MessengerHost registers an installed Messenger with
 * the package manager for the share test.
 */
package com.vellavan.wander2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.bluelinelabs.logansquare.LoganSquare;
import com.vellavan.wander2.Activity.ActivityLoginChannelInvite;
import com.vellavan.wander2.Activity.ActivityOnBoard;
import com.vellavan.wander2.Activity.ActivityTermsOfUse;
import com.vellavan.wander2.Activity.ActivityTest;
import com.vellavan.wander2.Activity.AddCover;
import com.vellavan.wander2.Activity.AddPhoto;
import com.vellavan.wander2.Activity.LoginNew;
import com.vellavan.wander2.Activity.Main;
import com.vellavan.wander2.data.StoreData;
import com.vellavan.wander2.dialog.DialogAppUpdate;
import com.vellavan.wander2.dialog.DialogLoading;
import com.vellavan.wander2.dialog.DialogMessage;
import com.vellavan.wander2.model.Channel;
import com.vellavan.wander2.model.Interest;
import com.vellavan.wander2.model.Location;
import com.vellavan.wander2.model.fbUser;
import com.vellavan.wander2.server.MasterServer;
import com.vellavan.wander2.server.Server;
import com.vellavan.wander2.table.TableLocation;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;

import javax.imageio.ImageIO;

/** Sign-in screens, onboarding, my photos and cover, the check screen and the shared dialogs, then their rules. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    /**
     * The application context used by every helper and StoreData call, so that what a helper
     * stores is what the screens later read.
     */
    Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by channel() to the channel's creator, and read afterwards when the invite screen is
     * expected to name that user as inviter.
     */
    fbUser owner;

    /**
     * Runs before each test, calling the backend helper first and then the Firebase reset.
     */
    @Before
    public void servers() {
        Servers.backend();
        com.firebase.client.Firebase.resetStandIn();
    }

    /**
     * Runs every task pending on the main looper, so clicks, dialog buttons and activity results
     * that the app posts take effect before the test goes on.
     */
    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Returns the text of the most recent toast, or null when none has been shown since the last
     * ShadowToast.reset(), which forcedLogoutNoticeOnce relies on.
     */
    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Signs a user in through the app's own token exchange and profile fetch. */
    fbUser signedIn(String token) {
        // The token exchange must succeed before the profile can be fetched, so a refused login
        // fails the test here rather than later with an empty profile.
        Server server = new Server(context);
        assertTrue(server.Login(token));
        return server.getMyProfile();
    }

    /** A signed-in user whose profile step is already filled in on the server (username, email, birthday, gender, city). */
    fbUser profiled(String token, String username) throws IOException {
        fbUser user = signedIn(token);
        user.setUsername(username);
        user.setEmail(username + "@example.org");
        user.setBirthdate("1990-01-02");
        user.setGender("female");
        user.setCurrent_base(LoganSquare.parse("{\"id\":2759794,\"name\":\"Amsterdam\"}", Location.class));
        Server server = new Server(context);
        server.setEditProfile(user);
        return server.getMyProfile();
    }

    /** A channel made by a new user (its owner), who builds its invite link where a link host is given; the stored sign-in is then cleared. */
    Channel channel(String token, String name, BranchHost branch) throws IOException {
        // The owner's username comes from the token's hash, so different tokens give different
        // names. A negative hash simply yields a name such as "owner_-42".
        owner = profiled(token, "owner_" + token.hashCode());
        Channel channel = new Channel();
        channel.setName(name);
        channel.setChannel_type(3);
        channel.setCode("2759794");
        assertTrue(new Server(context).createChannel(channel, null));
        // With a null link host no invite link is built, which is enough for tests that only need
        // the channel to exist.
        if (branch != null) branch.build(channel);
        // Clears the owner's stored sign-in, so whatever the test does next starts signed out or
        // under another user.
        StoreData.Clear(context);
        return channel;
    }

    /** Answers the photo chooser with a real JPEG, then the crop, with the picture written where the crop output goes. */
    static void answerPhoto(Activity screen, int w, int h) throws IOException {
        // Writes an all-black JPEG of the given size into the screen's cache. It becomes the file
        // the user appears to pick, so its width and height decide what the upload checks later
        // see.
        File picked = new File(screen.getCacheDir(), "picked.jpg");
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", picked);
        // The chooser must be the next activity the screen started. Any other started activity
        // still queued would fail this assertion.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Lets the screen handle the picked file and start the crop before the crop intent is
        // read.
        idle();
        Intent crop = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.soundcloud.android.crop.CropImageActivity", crop.getComponent().getClassName());
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // No crop activity actually runs, so the picked file is copied to the crop's output path.
        // Without this the screen would receive a result pointing at a file that does not exist.
        Files.copy(picked.toPath(), new File(out.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, out));
        idle();
    }

    /**
     * Works only on support-library AlertDialogs, because of the cast. The idle afterwards lets
     * the click's posted handling finish.
     */
    static void clickDialog(DialogInterface dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    /** Picks a date in the onboarding birthday picker; returns the year the picker opened on. */
    static int pickBirthday(View page, int year, int month, int day) {
        // Returns the year the picker showed before updateDate, which tells the test what birthday
        // the screen offered by default. Months are zero-based as in DatePicker, so month 4 is May
        // and 1990, 4, 12 is stored as "1990-05-12".
        page.findViewById(R.id.profile_birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        int opened = picker.getDatePicker().getYear();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return opened;
    }

    /** The tour's last page shows the channels suggested for the chosen interest. */
    @Test
    public void suggestedChannelsCarousel() throws IOException {
        // The channel only needs to exist so that the last tour page can suggest it; no invite
        // link is built.
        channel("fb-owner-tour", "Gastronomy club", null);
        LoginNew login = Robolectric.buildActivity(LoginNew.class).setup().get();
        ViewPager pager = login.findViewById(R.id.login_viewpager);
        // The first Next reaches the interests page, whose chips the next lines click before
        // moving on to the last page.
        login.button_next(pager);
        idle();
        FlowLayout chips = pager.findViewWithTag("view 1").findViewById(R.id.container);
        chips.getChildAt(15).performClick(); // gastronomy
        login.button_next(pager);
        View page = pager.findViewWithTag("view 2");
        ViewPager carousel = page.findViewById(R.id.login_viewpager_last);
        // Suggested channels load asynchronously, so this waits until the carousel has both an
        // adapter and at least one page.
        Servers.await(() -> carousel.getAdapter() != null && carousel.getChildCount() > 0);

        // Searches every carousel page for the card showing this channel's name, as pages can
        // appear in any order.
        View card = null;
        for (int i = 0; i < carousel.getChildCount(); i++) {
            TextView name = carousel.getChildAt(i).findViewById(R.id.text_channel_name);
            if (name.getText().toString().equals("#Gastronomy club")) card = carousel.getChildAt(i);
        }
        assertEquals(View.VISIBLE, card.findViewById(R.id.image_member_1_chat).getVisibility()); // its owner
        // The first page-indicator dot is shown once the carousel holds suggestions.
        assertEquals(View.VISIBLE, page.findViewById(R.id.dot_1).getVisibility());
    }

    /** Both sign-in screens open the terms. */
    @Test
    public void termsFromBothSignInScreens() {
        LoginNew login = Robolectric.buildActivity(LoginNew.class).setup().get();
        // Passes a null view, as the handler is called directly rather than through a click.
        login.button_terms(null);
        assertEquals(ActivityTermsOfUse.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        ActivityLoginChannelInvite invite = Robolectric.buildActivity(ActivityLoginChannelInvite.class).setup().get();
        invite.button_terms(null);
        assertEquals(ActivityTermsOfUse.class.getName(), shadowOf(invite).getNextStartedActivity().getComponent().getClassName());
    }

    /** A request refused because the server no longer knows the token logs the user out; the sign-in screen says so once. */
    @Test
    public void forcedLogoutNoticeOnce() {
        // Signs in properly first, so that the stored state is that of a logged-in user before the
        // token is swapped for one the server does not know.
        signedIn("fb-forced");
        StoreData.SaveToken(context, "revoked");
        new Server(context).addInterest(new Interest()); // refused with a 404
        // The refused request clears the stored login, and a later refused edit is reported as a
        // failure instead of being applied.
        assertFalse(StoreData.isLogin(context));
        fbUser me = StoreData.getMe(context);
        me.setFirstname("Renamed");
        assertFalse(new Server(context).setEditProfile(me)); // refused too, and reported so

        // Main, started signed out, redirects to LoginNew. The notice appears when LoginNew is
        // built from that redirect intent and not on a later plain start, which is the "once"
        // being checked.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginNew.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(LoginNew.class, next).setup();
        assertEquals(context.getString(R.string.text_force_logout), toast());
        // Resets the toast record so that a notice from the second sign-in screen would make
        // toast() non-null.
        ShadowToast.reset();
        Robolectric.buildActivity(LoginNew.class).setup();
        assertNull(toast());
    }

    /** An invite link opening Main, signed out, lands on the invite screen, which shows inviter and channel and signs in to Main. */
    @Test
    public void inviteLinkLandingAndSignIn() throws IOException {
        // The link host is installed before the channel is made, so channel() can build the invite
        // link through it.
        BranchHost branch = BranchHost.install();
        channel("fb-inviter", "Canal walks", branch);
        // The link's opening intent must resolve to Main in the package manager, since Main is
        // where the invite flow starts.
        assertEquals(Main.class.getName(), context.getPackageManager().resolveActivity(branch.opening(), 0).activityInfo.name);

        // The link is opened and the invite screen's start intent is taken and used to build it,
        // so the screen sees the link's data.
        branch.open(branch.opening());
        Intent next = ChannelTest.next(ActivityLoginChannelInvite.class);
        ActivityLoginChannelInvite invite = Robolectric.buildActivity(ActivityLoginChannelInvite.class, next).setup().get();
        TextView name = invite.findViewById(R.id.text_channel_name);
        // Channel details load from the server asynchronously, so this waits for the name before
        // checking the inviter line.
        Servers.await(() -> name.getText().toString().equals("Canal walks"));
        // The inviter line is formatted from the first name of the channel's owner, taken from the
        // owner field that channel() set.
        assertEquals(context.getString(R.string.text_login_invite_name, owner.getFirstname()),
                ((TextView) invite.findViewById(R.id.text_inviter_name)).getText().toString());

        // Starts the Facebook login from the invite screen. SignInTest.signIn completes it as user
        // "fb-invitee" and returns the activity started afterwards.
        invite.facebookLogin(null);
        Intent after = SignInTest.signIn(invite, "fb-invitee");
        assertEquals(Main.class.getName(), after.getComponent().getClassName());
        assertTrue(StoreData.isLogin(context));
    }

    /** The profile step: email, username, gender, birthday, city, photo (cropped, uploaded, made main), then the next step. */
    @Test
    public void profileStep() throws IOException {
        // The user is only signed in, with no profile fields set, so every field on the profile
        // page starts empty.
        signedIn("fb-profile");
        ActivityOnBoard board = Robolectric.buildActivity(ActivityOnBoard.class).setup().get();
        ViewPager pager = board.findViewById(R.id.onboard_data);
        View page = pager.findViewWithTag("0");
        // The latest dialog after setup is the email prompt. Filling it with a valid address and
        // pressing OK closes it.
        AlertDialog email = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) email.findViewById(R.id.profile_edit)).setText("walker@example.org");
        clickDialog(email, DialogInterface.BUTTON_POSITIVE);
        assertFalse(email.isShowing());

        ((TextView) page.findViewById(R.id.profile_username)).setText("walker");
        // A single tap on the gender container shows "Male", and the stored value later reads
        // "male" in lower case.
        page.findViewById(R.id.profile_gender_container).performClick();
        assertEquals("Male", ((TextView) page.findViewById(R.id.profile_gender)).getText().toString());
        // With no stored birthday the picker opens on 1987. The chosen 1990, 4, 12 becomes
        // "1990-05-12" because months count from zero.
        assertEquals(1987, pickBirthday(page, 1990, 4, 12));

        AutoCompleteTextView city = page.findViewById(R.id.profile_current_location);
        city.setText("Amst");
        // City suggestions come from an asynchronous search, so this waits for them. Row 0's view
        // is then built and handed to the item-click listener, as a tap on that row would do.
        Servers.await(() -> city.getAdapter().getCount() > 0);
        View row = city.getAdapter().getView(0, null, (ViewGroup) page);
        city.getOnItemClickListener().onItemClick(null, row, 0, 0);
        assertEquals("Amsterdam", city.getText().toString());

        // Picks a 900 by 700 image. The uploaded copy is read back as 640 by 640, and it becomes
        // both the only photo and the main photo.
        page.findViewById(R.id.profile_photo).performClick();
        answerPhoto(board, 900, 700);
        Servers.await(() -> StoreData.getMe(board).getPhotos().size() == 1);
        fbUser me = StoreData.getMe(board);
        assertEquals(me.getPhotos().get(0).getId(), me.getPhoto_url().getId());
        BufferedImage uploaded = ImageIO.read(new URL(me.getPhoto_url().getURL()));
        assertEquals(640, uploaded.getWidth());
        assertEquals(640, uploaded.getHeight());
        // The second pick must replace the main photo rather than add one. The wait ends when the
        // server's main photo URL contains "-2_", and the count stays at one.
        page.findViewById(R.id.profile_photo).performClick(); // a second pick replaces that photo
        answerPhoto(board, 700, 900);
        Servers.await(() -> new Server(context).getMyProfile().getPhoto_url().getURL().contains("-2_"));
        assertEquals(1, StoreData.getMe(board).getPhotos().size());

        // Next saves the profile and turns the page only after the server answers, hence the wait
        // before reading the stored values.
        board.findViewById(R.id.button_next).performClick();
        Servers.await(() -> pager.getCurrentItem() == 1);
        me = StoreData.getMe(board);
        assertEquals("walker", me.getUsername());
        assertEquals("walker@example.org", me.getEmail());
        assertEquals("male", me.getGender());
        assertEquals("1990-05-12", me.getBirthdate());
        assertEquals("Amsterdam", me.getCurrent_base().getName());
    }

    /** The interests step needs five, then finishing saves the rest and opens Main. */
    @Test
    public void interestsAndFinishReachMain() throws IOException {
        // The profile is already complete on the server, so after confirming the email prompt Next
        // can leave the first page straight away.
        profiled("fb-finish", "finisher");
        ActivityOnBoard board = Robolectric.buildActivity(ActivityOnBoard.class).setup().get();
        clickDialog(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        ViewPager pager = board.findViewById(R.id.onboard_data);
        board.findViewById(R.id.button_next).performClick();
        Servers.await(() -> pager.getCurrentItem() == 1);

        FlowLayout chips = pager.findViewWithTag("1").findViewById(R.id.container);
        // Four chosen interests are refused with a toast, and the page stays at index 1. The fifth
        // chip then lets Next advance at once, without waiting.
        for (int i = 0; i < 4; i++) chips.getChildAt(i).performClick();
        board.findViewById(R.id.button_next).performClick();
        assertEquals(context.getString(R.string.error_select_5_interests), toast());
        assertEquals(1, pager.getCurrentItem());
        chips.getChildAt(4).performClick();
        board.findViewById(R.id.button_next).performClick();
        assertEquals(2, pager.getCurrentItem());

        // Finishing saves asynchronously. peekNextStartedActivity leaves the intent queued, so the
        // following getNextStartedActivity still returns it.
        pager.findViewWithTag("2").findViewById(R.id.button_finish).performClick();
        Servers.await(() -> shadowOf(board).peekNextStartedActivity() != null);
        assertEquals(Main.class.getName(), shadowOf(board).getNextStartedActivity().getComponent().getClassName());
        fbUser me = StoreData.getMe(context);
        assertTrue(me.isOnboarded());
        assertEquals(5, me.getInterests().size());
        // Both the first wannago and the settings' last place are the current base that profiled()
        // set, showing that finishing copies the city into both.
        assertEquals("Amsterdam", me.getWannagos().get(0).getName());
        assertEquals("Amsterdam", me.getSettings().getPlaceLast().getName());
    }

    /** Invite friends hands a Messenger share of the app's link to the installed Messenger. */
    @Test
    public void inviteFriendsThroughMessenger() {
        // Messenger is installed before the onboarding screen is built, so the share started by
        // the invite button targets its package and carries the app's link.
        signedIn("fb-share");
        MessengerHost.install();
        ActivityOnBoard board = Robolectric.buildActivity(ActivityOnBoard.class).setup().get();
        ((ViewPager) board.findViewById(R.id.onboard_data)).findViewWithTag("2").findViewById(R.id.button_invite).performClick();
        Intent share = shadowOf(board).getNextStartedActivity();
        assertEquals("com.facebook.orca", share.getPackage());
        assertTrue(share.getExtras().toString().contains("LINK=http://travelapp.example"));
    }

    /**
     * Encodes the five photo slots as a string: "-" for a hidden slot, "M" for a shown slot whose
     * label is shown (the main photo) and "P" for a shown slot without it. For example, "PM---"
     * means two photos with the second one main.
     */
    static String slots(AddPhoto screen) {
        int[] slot = {R.id.photo1, R.id.photo2, R.id.photo3, R.id.photo4, R.id.photo5};
        int[] label = {R.id.photo1_label, R.id.photo2_label, R.id.photo3_label, R.id.photo4_label, R.id.photo5_label};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            sb.append(screen.findViewById(slot[i]).getVisibility() != View.VISIBLE ? "-"
                    : screen.findViewById(label[i]).getVisibility() == View.VISIBLE ? "M" : "P");
        }
        return sb.toString();
    }

    /** My photos: the first visit makes the main photo a profile photo; add, set main, replace, delete. */
    @Test
    public void myPhotos() throws IOException {
        signedIn("fb-photos");
        AddPhoto screen = Robolectric.buildActivity(AddPhoto.class).setup().get();
        // On the first visit the signed-in user's main photo becomes a profile photo, so one main
        // slot shows before anything is added.
        Servers.await(() -> slots(screen).equals("M----"));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        answerPhoto(screen, 800, 1000);
        Servers.await(() -> slots(screen).equals("MP---"));

        // Item 0 of a non-main photo's menu makes it main, which swaps the labels from "MP---" to
        // "PM---".
        screen.findViewById(R.id.photo2).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // set as main
        Servers.await(() -> slots(screen).equals("PM---"));

        // Photo 2 is now main, and item 0 of the main photo's menu uploads a replacement instead,
        // so the same index does different things depending on the slot.
        screen.findViewById(R.id.photo2).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // the main photo: upload a new one
        idle();
        answerPhoto(screen, 700, 700);
        Servers.await(() -> new Server(context).getMyProfile().getPhoto_url().getURL().contains("-2_")); // replaced in place

        // Photo 1 is no longer main. Deleting it leaves one main photo, both on screen and in the
        // stored profile.
        screen.findViewById(R.id.photo1).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // delete
        Servers.await(() -> slots(screen).equals("M----") && StoreData.getMe(context).getPhotos().size() == 1);

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_add)); // the camera answers with an empty intent
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // The chooser's first initial intent, the camera, carries the file the shot is written to.
        // With an empty result the crop must start from that file.
        Uri shot = ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        assertEquals(shot, shadowOf(screen).getNextStartedActivity().getData()); // the crop starts from its file
    }

    /** The cover photo is picked, cropped, shown and uploaded. */
    @Test
    public void coverPhoto() throws IOException {
        // Unlike the profile photo, which is uploaded as 640 by 640, the 1600 by 900 cover comes
        // back at its full size.
        signedIn("fb-cover");
        AddCover screen = Robolectric.buildActivity(AddCover.class).setup().get();
        idle();
        screen.findViewById(R.id.cover).performClick();
        answerPhoto(screen, 1600, 900);
        // Waits until the stored cover is a picture other than the main photo, which marks the
        // upload as done.
        Servers.await(() -> StoreData.getMe(context).getCover_url().getId() != StoreData.getMe(context).getPhoto_url().getId());
        BufferedImage cover = ImageIO.read(new URL(StoreData.getMe(context).getCover_url().getURL()));
        assertEquals(1600, cover.getWidth());
        assertEquals(900, cover.getHeight());
    }

    /** The check screen copies the location database in and walks it behind the loading dialog. */
    @Test
    public void checkScreenWalksLocations() {
        // The loading dialog shows while the location database is copied and walked, and its
        // dismissal marks the end, after which the table's row count is checked.
        Robolectric.buildActivity(ActivityTest.class).setup();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogLoading);
        Servers.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        Cursor rows = new TableLocation(context).getAll();
        assertEquals(13, rows.getCount());
        rows.close();
    }

    /** The app-update dialog sends Main to the store; a message dialog closes on OK. */
    @Test
    public void sharedDialogs() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Main, started signed out, redirects first. Taking that intent off the queue means the
        // next one read is the store intent.
        shadowOf(main).getNextStartedActivity();
        DialogAppUpdate update = new DialogAppUpdate(main);
        // Gives the dialog the activity to start the store intent from, so it is recorded against
        // Main.
        update.setMyActivity(main);
        update.show();
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.vellavan.wander2", store.getDataString());

        DialogMessage message = new DialogMessage(main, "Saved");
        message.show();
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(message.isShowing());
    }

    /** The profile step's checks: email messages, gender, age at least 17 (picker and next), fields, username taken. */
    @Test
    public void profileStepChecks() throws IOException {
        // Another user first takes "taken_name". This user then gets a birthday 17 years back
        // moved one day forward, so their 17th birthday is tomorrow and they are one day too
        // young.
        profiled("fb-taken", "taken_name");
        fbUser user = signedIn("fb-checks");
        Calendar young = Calendar.getInstance();
        young.add(Calendar.YEAR, -17);
        young.add(Calendar.DAY_OF_MONTH, 1);
        user.setBirthdateDate(young.getTime());
        new Server(context).setEditProfile(user);
        // Re-fetching stores the too-young birthday locally, where the onboarding screen reads it.
        new Server(context).getMyProfile();

        ActivityOnBoard board = Robolectric.buildActivity(ActivityOnBoard.class).setup().get();
        View page = ((ViewPager) board.findViewById(R.id.onboard_data)).findViewWithTag("0");
        // OK on an empty email shows error_email and opens the prompt again, which is why the
        // latest dialog is fetched anew each time.
        clickDialog(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(context.getString(R.string.error_email), toast());
        AlertDialog email = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(email.isShowing()); // asked again
        ((EditText) email.findViewById(R.id.profile_edit)).setText("not an address");
        clickDialog(email, DialogInterface.BUTTON_POSITIVE);
        assertEquals(context.getString(R.string.error_invalid_email), toast());
        email = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) email.findViewById(R.id.profile_edit)).setText("checks@example.org");
        clickDialog(email, DialogInterface.BUTTON_POSITIVE);
        assertFalse(email.isShowing());

        View next = board.findViewById(R.id.button_next);
        // Next is checked field by field: gender is reported first, and once gender is set the
        // stored birthday is reported.
        next.performClick();
        assertEquals(context.getString(R.string.error_fill_gender), toast());
        page.findViewById(R.id.profile_gender_container).performClick();
        page.findViewById(R.id.profile_gender_container).performClick();
        next.performClick();
        assertEquals(context.getString(R.string.error_birthday), toast()); // the stored birthday is too young

        TextView birthday = page.findViewById(R.id.profile_birthday);
        // A too-young pick raises the toast and leaves the shown date unchanged. Moving one more
        // day back makes the user exactly 17 today, and that date is accepted.
        String shown = birthday.getText().toString();
        ShadowToast.reset();
        pickBirthday(page, young.get(Calendar.YEAR), young.get(Calendar.MONTH), young.get(Calendar.DAY_OF_MONTH));
        assertEquals(context.getString(R.string.error_birthday), toast());
        assertEquals(shown, birthday.getText().toString());
        young.add(Calendar.DAY_OF_MONTH, -1);
        pickBirthday(page, young.get(Calendar.YEAR), young.get(Calendar.MONTH), young.get(Calendar.DAY_OF_MONTH));

        // The username check runs after the age check. "Taken_Name" differs only in case from the
        // name taken earlier, is still reported unavailable, and the pager stays on page 0.
        next.performClick();
        assertEquals(context.getString(R.string.error_fill), toast()); // no username
        ((TextView) page.findViewById(R.id.profile_username)).setText("Taken_Name");
        next.performClick();
        Servers.await(() -> context.getString(R.string.error_username_unavailable).equals(toast()));
        assertEquals(0, ((ViewPager) board.findViewById(R.id.onboard_data)).getCurrentItem());
    }

    /** The query string, as the city search sends it: an int field reaches the server; array values are encoded. */
    @Test
    public void queryStringValues() throws Exception {
        // Sends a GET to the Geonames search with a text, an int and an array field. Exactly one
        // result shows that maxRows reached the server as 1.
        MasterServer search = new MasterServer(ConstantValues.GeonamesHost() + "/search", MasterServer.CON_TYPE_GET);
        search.addFormField("name_startsWith", "New York");
        search.addFormField("maxRows", 1);
        search.addFormField("place", new String[]{"#NYC"}); // sent before name_startsWith: unencoded, its '#' ends the query
        JSONArray found = new JSONObject(search.finish_String()).getJSONArray("geonames");
        assertEquals(1, found.length());
        assertEquals("New York City", found.getJSONObject(0).getString("name"));
    }

    /** At most 5 photos: with five, adding is refused before the chooser. */
    @Test
    public void atMostFivePhotos() throws IOException {
        signedIn("fb-five");
        File file = new File(context.getFilesDir(), "five.jpg");
        ImageIO.write(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB), "jpg", file);
        // Five photos are added straight through the server and the profile is re-fetched, so the
        // screen opens with all slots full.
        for (int i = 0; i < 5; i++) new Server(context).addPhoto(0, "five.jpg");
        new Server(context).getMyProfile();

        AddPhoto screen = Robolectric.buildActivity(AddPhoto.class).setup().get();
        Servers.await(() -> slots(screen).equals("MPPPP"));
        // With five photos, Add shows error_max_5_photos and starts nothing, so no chooser is
        // queued.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        assertEquals(context.getString(R.string.error_max_5_photos), toast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /** Logout's clear leaves no key behind, including those it does not reset one by one, and they stay gone. */
    @Test
    public void logoutClearsEverything() {
        // Sets a key of each kind, clears, then writes an unrelated key. The reads below show the
        // cleared keys stay at their defaults after a later write, with notification messages back
        // to true.
        StoreData.SaveToken(context, "token");
        StoreData.setDeeplinkParameter(context, "[\"1\",\"2\",\"0\"]");
        StoreData.setChannelCity(context, "2759794");
        StoreData.setChannelMute(context, true);
        StoreData.Clear(context);
        StoreData.setPages(context, 3);

        assertFalse(StoreData.isLogin(context));
        assertNull(StoreData.getDeeplinkParameter(context));
        assertNull(StoreData.getChannelCity(context));
        assertFalse(StoreData.isChannelMute(context));
        assertTrue(StoreData.isNotificationMsg(context));
    }

    /**
     * The host's part of a Messenger share: an installed Messenger the Facebook SDK finds (its share activity and its
     * protocol-versions provider). The SDK accepts an unsigned Messenger on a "generic" debuggable build.
     */
    public static class MessengerHost extends ContentProvider {
        /**
         * Order matters: the build brand and debuggable flag come first, then the share activity
         * with the platform intent filter, then the provider. Finally this class is created
         * against that provider info, so queries to its authority reach query().
         */
        static void install() {
            ShadowBuild.setBrand("generic");
            // The SDK keeps the context it was first initialised with in this JVM.
            com.facebook.FacebookSdk.getApplicationContext().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
            ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
            ComponentName share = new ComponentName("com.facebook.orca", "com.facebook.orca.Share");
            pm.addActivityIfNotPresent(share);
            IntentFilter filter = new IntentFilter("com.facebook.platform.PLATFORM_ACTIVITY");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(share, filter);
            // The authority is set after the provider is added and then written back with
            // addOrUpdateProvider, so lookup by authority finds it.
            ProviderInfo provider = pm.addProviderIfNotPresent(new ComponentName("com.facebook.orca", "com.facebook.orca.Versions"));
            provider.authority = "com.facebook.orca.provider.PlatformProvider";
            pm.addOrUpdateProvider(provider);
            Robolectric.buildContentProvider(MessengerHost.class).create(provider);
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded, as it needs no setup.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the URI and every argument. Each call returns a new cursor with the same two
            // rows under a single "version" column.
            MatrixCursor versions = new MatrixCursor(new String[]{"version"});
            versions.addRow(new Object[]{20140204});
            versions.addRow(new Object[]{20170417});
            return versions;
        }

        /**
         * The remaining operations change nothing: no MIME type, no inserted URI and zero rows
         * deleted or updated.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}

/*
 * Log in, stay logged in, favourites, log out and session upkeep,
 * and the error paths they rest on, run as the user runs them against the stand-ins in stubs/.
 */
package com.priletra.tvoyotv.mobiletv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priletra.stubs.ShadowPriletraDecoder;
import com.priletra.stubs.Stubs;
import com.priletra.tvoyotv.mobiletv.ui.activity.LoginActivity;
import com.priletra.tvoyotv.mobiletv.ui.adapters.ChannelAdapter;
import com.priletra.tvoyotv.mobiletv.util.ProgramUnit;
import com.priletra.tvoyotv.mobiletv.util.WebAsyncTask;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

/**
 * Each test starts from AppTestBase's reset and checks requests by their m= name through
 * server.calls and last, so counts below include only calls made since that reset.
 */
public class AccountTest extends AppTestBase {

    @Test
    public void logInMarksAnEmptyFieldRejectsAWrongPasswordAndShowsTheUserInTheDrawer() {
        // With nobody logged in, the drawer's user row opens the login screen, whose two links
        // each start a VIEW of a web address.
        LoginActivity login = openLogin(start());
        login.findViewById(R.id.login_restore_password).performClick();
        assertEquals(login.getString(R.string.url_password_recover), shadowOf(login).getNextStartedActivity().getDataString());
        login.findViewById(R.id.login_registration).performClick();
        assertEquals("http://provider.example/activation_app.html", shadowOf(login).getNextStartedActivity().getDataString());
        // Pressing log-in with an empty name only marks the name field red; no "uin" request is
        // sent.
        login.findViewById(R.id.login_authorisation).performClick();
        assertEquals(R.drawable.login_layout_shape_red, resId(login.findViewById(R.id.login_user_name_layout).getBackground()));
        assertEquals(0, server.calls("uin").size());

        // submit waits until either the login screen finishes or its error shows, so a wrong
        // password ends the wait with the error visible and the screen still open.
        submit(login, "anna", "wrong", false);
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_error).getVisibility());
        assertFalse(login.isFinishing());

        submit(login, "anna", "qwerty", false);
        MainActivity main = loggedIn(login);
        assertEquals("Anna Petrova", userName(main));
        Drawable picture = ((ImageView) main.findViewById(R.id.user_image)).getDrawable();
        assertTrue(picture instanceof BitmapDrawable);
        assertEquals(128, ((BitmapDrawable) picture).getBitmap().getWidth());
        // A logged-in user sees four channels, the paid Спорт Арена among them; the list seen
        // without a login, later in this file, holds only the first three.
        assertEquals(Arrays.asList("Первый городской", "Новости 24", "Детский", "Спорт Арена"),
                names(main().getChannelListView()));

        // Once logged in, the row that opened the login screen starts nothing and the name stays.
        drawerRow(R.id.user).performClick();
        Stubs.settle(2000);
        assertNull("logged in, the user row opens nothing", shadowOf(main).getNextStartedActivity());
        assertEquals("Anna Petrova", userName(main));
    }

    @Test
    public void savedDataLogsTheNextStartInByTheSavedKey() {
        logIn(start(), "anna", "qwerty", true);
        String key = prefs().getString("CREDENTIALS_KEY", null);
        // Saving the login data stores the server's credentials key for the user under
        // CREDENTIALS_KEY.
        assertEquals(server.credentialsKey("anna"), key);

        // newProcess clears the app's static fields but keeps saved settings, so the next start
        // logs in with "kin" and the saved key and never sends "uin".
        newProcess();
        MainActivity next = start();
        assertEquals(key, last("kin", "key"));
        assertEquals(0, server.calls("uin").size());
        assertEquals("anna", server.session(WebAsyncTask.getSessionId()).user);
        assertEquals("Anna Petrova", userName(next));
        assertEquals(Arrays.asList("Первый городской", "Новости 24", "Детский", "Спорт Арена"),
                names(main().getChannelListView()));
    }

    @Test
    public void anUnknownSavedKeyAsksToLogInAgain() {
        // The server knows no such key, so the "kin" login fails; the popup's positive button
        // opens the login screen and removes the saved key.
        prefs().edit().putString("CREDENTIALS_KEY", "no-such-key").commit();
        MainActivity main = Stubs.launch(20000).get();
        assertEquals("no-such-key", last("kin", "key"));
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("a popup says the saved login has expired", popup);
        assertEquals(main.getString(R.string.s_kredential_key_not_found),
                ((TextView) popup.findViewById(android.R.id.message)).getText().toString());
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LoginActivity login = opened(LoginActivity.class);
        assertNull(prefs().getString("CREDENTIALS_KEY", null));

        submit(login, "anna", "qwerty", false);
        assertEquals("Anna Petrova", userName(loggedIn(login)));
        assertEquals("anna", server.session(WebAsyncTask.getSessionId()).user);
    }

    @Test
    public void starSavesAFavouriteAfterASecondAndAHalfAndTheNextLoginLoadsIt() {
        logIn(start(), "anna", "qwerty", false);
        ImageView star = star(1);
        assertEquals(View.VISIBLE, star.getVisibility());
        // The star icon turns on at once, but the save is delayed: nothing goes out within 1000
        // ms, and "sfav" arrives by 1600 ms with the list "2", the id of the channel in row 1.
        star.performClick();
        assertEquals(R.drawable.img_fav_on, resId(star.getDrawable()));
        Stubs.advance(1000, 3000);
        assertEquals(0, server.calls("sfav").size());
        Stubs.advance(600, 5000);
        assertEquals("2", last("sfav", "list"));
        assertEquals(Collections.singletonList(2), server.favourites("anna"));

        // In a new process the login fetches favourites with "gfav", and only row 1's star is on.
        newProcess();
        logIn(start(), "anna", "qwerty", false);
        assertTrue(server.calls("gfav").size() > 0);
        assertEquals(R.drawable.img_fav_on, resId(star(1).getDrawable()));
        assertEquals(R.drawable.img_fav_off, resId(star(0).getDrawable()));
    }

    @Test
    public void removingTheLastFavouriteReachesTheServer() {
        logIn(start(), "demo", "demo123", false);
        star(2).performClick();
        Stubs.advance(1600, 5000);
        assertEquals(Collections.singletonList(3), server.favourites("demo"));
        // A second click removes the only favourite; "sfav" is still sent, and the server's list
        // for the user becomes empty.
        star(2).performClick();
        Stubs.advance(1600, 5000);
        assertEquals(Collections.emptyList(), server.favourites("demo"));
    }

    @Test
    public void logOutFromTheMenuEndsTheUsersSessionAndOpensTheLoginScreen() {
        MainActivity main = logIn(start(), "anna", "qwerty", true);
        String sid = WebAsyncTask.getSessionId();
        assertEquals("anna", server.session(sid).user);
        ListView list = main().getChannelListView();
        // Row 3 is the paid channel; selecting it tunes stream 5005, so the checks after logging
        // out can see the switch back to a free channel.
        list.performItemClick(row(list, 3), 3, list.getItemIdAtPosition(3)); // the paid Спорт Арена
        Stubs.settle(10000);
        assertEquals(5005, ShadowPriletraDecoder.getTunedStream());

        shadowOf(main).clickMenuItem(R.id.action_user_menu);
        Dialog menu = ShadowDialog.getLatestDialog();
        View logOut = menu.findViewById(R.id.menu_log_out);
        assertEquals(View.VISIBLE, logOut.getVisibility());
        logOut.performClick();
        Stubs.settle(10000);

        // Logging out sends "out" with the session id, after which the server's session has no
        // user, the login screen is open, the saved key is removed and the drawer shows the
        // default name.
        assertEquals(sid, last("out", "sid"));
        assertNull(server.session(sid).user);
        opened(LoginActivity.class);
        assertNull(prefs().getString("CREDENTIALS_KEY", null));
        assertEquals(main.getString(R.string.user_name), userName(main));

        back(); // the free list plays its first channel, marked, with its guide
        assertEquals(Arrays.asList("Первый городской", "Новости 24", "Детский"), names(main().getChannelListView()));
        assertEquals(5001, ShadowPriletraDecoder.getTunedStream());
        assertEquals(0, ChannelAdapter.getSelectedChanIndex());
        assertEquals(1, ((ProgramUnit) main().getEPGListView().getItemAtPosition(0)).getChannelId());
    }

    @Test
    public void sessionIsKeptAliveEveryMinuteAndBackTwiceExitsAndClosesIt() {
        MainActivity main = start();
        String sid = WebAsyncTask.getSessionId();
        // A keep-alive "ska" is sent during start; none follows within 59 s, and another comes
        // once 60 s have passed.
        int alive = server.calls("ska").size();
        assertTrue(alive > 0);
        assertEquals(sid, last("ska", "sid"));
        Stubs.advance(59_000, 3000);
        assertEquals(alive, server.calls("ska").size());
        Stubs.advance(1_000, 5000);
        assertTrue(server.calls("ska").size() > alive);

        // The first back only shows a toast; the second finishes the activity and sends "soff",
        // after which the server marks the session closed.
        main.onBackPressed();
        assertEquals(main.getString(R.string.s_press_back_again), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        Stubs.settle(5000);
        assertTrue(main.isFinishing());
        assertEquals(sid, last("soff", "sid"));
        assertFalse(server.session(sid).open);
    }

    @Test
    public void aLostSessionLeadsToTheLoginScreen() {
        start();
        // With the session closed on the server, the next keep-alive at 60 s fails, which opens
        // the login screen and clears the session id.
        server.session(WebAsyncTask.getSessionId()).open = false;
        Stubs.advance(60_000, 5000);
        opened(LoginActivity.class);
        assertNull(WebAsyncTask.getSessionId());
    }

    // ------------------------------------------------------------------ the user's steps

    /** The drawer's user row, when nobody is logged in, opens the login screen. */
    private static LoginActivity openLogin(MainActivity main) {
        // The drawer's user row opens the login screen only while nobody is logged in; opened
        // fails the test otherwise.
        main.findViewById(R.id.user).performClick();
        return opened(LoginActivity.class);
    }

    /**
     * Fills in name, password and the save box, presses log-in, then runs the app for up to 10 s
     * until the screen either finishes or shows its error, leaving the caller to assert which.
     */
    private static void submit(LoginActivity login, String user, String password, boolean save) {
        ((EditText) login.findViewById(R.id.login_usaer_name_edit_text)).setText(user);
        ((EditText) login.findViewById(R.id.login_password_edit_text)).setText(password);
        ((CheckBox) login.findViewById(R.id.login_save_data)).setChecked(save);
        login.findViewById(R.id.login_authorisation).performClick();
        Stubs.runUntil(() -> login.isFinishing() || login.findViewById(R.id.login_error).getVisibility() == View.VISIBLE, 10000);
    }

    /** The MainActivity a successful login opens, once its channels are shown. */
    private static MainActivity loggedIn(LoginActivity login) {
        // A successful login finishes the login screen and starts MainActivity again; that new
        // instance is returned once its channels and guide are shown.
        assertTrue("the login screen closed", login.isFinishing());
        return shown(opened(MainActivity.class));
    }

    private static MainActivity logIn(MainActivity main, String user, String password, boolean save) {
        LoginActivity login = openLogin(main);
        submit(login, user, password, save);
        return loggedIn(login);
    }

    /**
     * row lays out the channel list first, so the row view and its favourite icon exist even if
     * the list has not been drawn.
     */
    private static ImageView star(int position) {
        ListView list = main().getChannelListView();
        return (ImageView) row(list, position).findViewById(R.id.favorite);
    }

    private static String userName(MainActivity main) {
        return ((TextView) main.findViewById(R.id.user_name)).getText().toString();
    }

    /**
     * Gives the resource a drawable was made from, or 0 for none, so it can be compared with
     * R.drawable ids.
     */
    private static int resId(Drawable d) {
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }
}

/*
 * Runs whole meeting sessions against the test server set up through MeetingTestBase. The tests
 * cover joining by link with the stored name and saving that link, router and connection errors,
 * rejoining from the login screen, remote tiles coming and going, the control bar with back and
 * logout, a second link during a meeting, keep-alive timeouts, the server stopping or refusing a
 * join, and destroying the activity. onLoginScreen is the shared check that the app has left the
 * meeting.
 */
package org.telvafen.webmeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.net.ServerSocket;
import java.time.Duration;

import androidx.test.platform.app.InstrumentationRegistry;

import meetingserver.MeetingServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MeetingTest extends MeetingTestBase {

    /**
     * True only while connect shows and no conference layout exists, so a meeting view still being
     * torn down does not count.
     */
    private static boolean onLoginScreen(MeetingActivity activity) {
        View connect = activity.findViewById(R.id.connect_button);
        return connect != null && connect.isShown() && activity.findViewById(R.id.conference_layout) == null;
    }

    @Test
    public void aLinkJoinsTheMeetingWithTheStoredNameAndIsSaved() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("name", "Ann Lee").commit();
        MeetingActivity activity = join("demo");
        // The router request carries the meeting reference and the stored name, and the join
        // message carries the name again.
        assertTrue(serverLogged("router reference=demo name=Ann Lee"));
        assertTrue(serverLogged("\"action\":\"tcxwc:join\""));
        assertTrue(serverLogged("\"name\":\"Ann Lee\""));
        assertTrue(activity.findViewById(R.id.control_logout_button).isShown());
        // The link is saved under url, the key the login screen reads to decide whether connect
        // shows.
        assertEquals(link("demo"), PreferenceManager.getDefaultSharedPreferences(activity).getString("url", ""));
    }

    @Test
    public void aRefusedReferenceOrAnUnreachableRouterShowsTheErrorAndEnablesConnect() throws Exception {
        // An unknown reference gets the router's error in a dialog, and connect is enabled again
        // for a retry.
        MeetingActivity activity = AppStart.launch(link("nothing"));
        await("router error shown", () -> dialogMessage().equals("The meeting nothing does not exist"));
        assertTrue(activity.findViewById(R.id.connect_button).isEnabled());

        // With the server closed the router cannot be reached, and the socket's refusal shows in
        // the dialog.
        server.close();
        activity = AppStart.launch(link("demo"));
        await("connection error shown", () -> dialogMessage().contains("Connection refused"));
        assertTrue(activity.findViewById(R.id.connect_button).isEnabled());
    }

    @Test
    public void connectJoinsTheSavedLinkAgain() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("url", link("demo")).commit();
        // No link in the intent: the saved one is used only when connect is clicked.
        MeetingActivity activity = AppStart.launch("");
        await("login screen", () -> onLoginScreen(activity));
        activity.findViewById(R.id.connect_button).performClick();
        await("joined", () -> tile(activity, "local") != null);
        assertTrue(serverLogged("router reference=demo"));
    }

    @Test
    public void anotherParticipantsStreamFillsATileThatItsRemovalOrQuitFrees() throws Exception {
        MeetingActivity activity = join("demo");
        Peer bob = new Peer("demo", "Bob");
        await("Bob's tile", () -> tile(activity, bob.key) != null);
        assertEquals("Bob", name(tile(activity, bob.key)));
        // An offer without the peer's stream removes its tile; the same offer with the stream
        // brings the tile back.
        server.send(offer(OWN + CANDIDATE));
        await("Bob's stream removed", () -> tile(activity, bob.key) == null);
        server.send(offer(OWN + sending("bob", bob.key) + CANDIDATE));
        await("Bob's stream back", () -> tile(activity, bob.key) != null);
        // A quit from the peer frees its tile while the local tile stays.
        server.send(new JSONObject().put("action", "quit").put("from", bob.key).toString());
        await("Bob's tile freed", () -> tile(activity, bob.key) == null);
        assertNotNull(tile(activity, "local"));
    }

    @Test
    public void theBarTogglesOpensSettingsAndLogoutAndBackLeaveTheMeeting() throws Exception {
        MeetingActivity activity = join("demo");
        View bar = (View) activity.findViewById(R.id.control_logout_button).getParent();
        // A tap on the meeting area hides the bar, and a tap on a video renderer shows it again.
        activity.findViewById(R.id.meeting_fragment).performClick();
        assertEquals(View.GONE, bar.getVisibility());
        tile(activity, "local").findViewById(R.id.renderer).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());

        // Settings replaces the meeting fragment, and back returns to the meeting rather than the
        // login screen.
        activity.findViewById(R.id.control_settings_button).performClick();
        await("settings", () -> activity.getFragmentManager().findFragmentById(R.id.main_fragment) instanceof SettingsFragment);
        activity.onBackPressed();
        await("back in the meeting", () -> activity.getFragmentManager().findFragmentById(R.id.main_fragment) instanceof MeetingFragment);

        // Logout returns to the login screen, and the server logs the socket's close.
        activity.findViewById(R.id.control_logout_button).performClick();
        await("back on the login screen", () -> onLoginScreen(activity));
        await("socket closed", () -> serverLogged("close "));

        // Connect after logout rejoins the saved link, and back during a meeting leaves it for the
        // login screen instead of finishing the activity.
        activity.findViewById(R.id.connect_button).performClick();
        await("joined again", () -> tile(activity, "local") != null);
        activity.onBackPressed();
        await("back on the login screen again", () -> onLoginScreen(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aNewLinkDuringAMeetingAsksAndYesJoinsTheNewMeeting() throws Exception {
        MeetingActivity activity = join("demo");
        Intent other = new Intent(Intent.ACTION_VIEW, Uri.parse(link("hidden")));
        // A VIEW intent for another meeting asks first; the negative button keeps the current
        // meeting and sends nothing for the new reference.
        activity.onNewIntent(other);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // A fixed idle rather than await, since the check is that nothing happens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(serverLogged("reference=hidden"));
        assertEquals("demo", WebMeetingInfo.getString("meeting"));

        // The positive button closes the old socket and joins the new meeting.
        activity.onNewIntent(other);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("joined the new meeting", () -> WebMeetingInfo.getString("meeting").equals("hidden")
                && tile(activity, "local") != null);
        assertTrue(serverLogged("close "));
    }

    @Test
    public void threeUnansweredKeepAlivesDisconnect() throws Exception {
        // Keep-alives in this meeting go unanswered.
        join("silent");
        // Each 5000 ms of looper time sends one keep-alive, so on pass i, for example 2, exactly
        // two are in the log.
        for (int i = 1; i <= 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
            int sent = i;
            await("keep-alive " + i, () -> serverCount("\"operation\":\"keepalive\"") == sent);
        }
        // Three unanswered keep-alives are not yet enough; the socket closes only during the next
        // 5000 ms.
        assertFalse(serverLogged("close "));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        await("disconnected", () -> serverLogged("close "));
    }

    @Test
    public void theServerClosingOrRefusingTheJoinReturnsToLogin() throws Exception {
        MeetingActivity activity = join("demo");
        // with the settings open over the meeting
        activity.findViewById(R.id.control_settings_button).performClick();
        await("settings", () -> activity.getFragmentManager().findFragmentById(R.id.main_fragment) instanceof SettingsFragment);
        // The server stops while settings are open over the meeting, and the app must still return
        // to the login screen.
        server.stop(1000);
        await("back on the login screen", () -> onLoginScreen(activity));

        // A new server whose meeting "locked" is configured as locked: the join is sent, then the
        // app returns to the login screen.
        server = new MeetingServer(0, 0, new JSONObject("{\"locked\":{\"locked\":true}}"), System.getProperty("keystore")).open();
        MeetingActivity refused = AppStart.launch(link("locked"));
        await("join refused", () -> serverLogged("tcxwc:join"));
        await("back on the login screen", () -> onLoginScreen(refused));
    }

    @Test
    public void aSignallingServerThatCannotBeReachedShowsAnErrorWhoseOkLogsOut() throws Exception {
        // A port that was free a moment ago is given to the new server, which is then stopped, so
        // connecting to it is refused.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server.close();
        server = new MeetingServer(0, port, new JSONObject("{\"demo\":{}}"), System.getProperty("keystore")).open();
        server.stop(1000);
        MeetingActivity activity = AppStart.launch(link("demo"));
        await("error shown", () -> dialogMessage().contains("Connection refused"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        await("back on the login screen", () -> onLoginScreen(activity));

        // Setting the address by hand and showing the meeting view without a key ends in a URI
        // error dialog.
        WebMeetingInfo.getInstance().mcu = "localhost:" + port + "/meeting";
        activity.setView("meeting");
        await("a link without a key shown as an error", () -> dialogMessage().startsWith("URI error"));
    }

    @Test
    public void destroyingTheActivityLeavesTheMeeting() throws Exception {
        MeetingActivity activity = join("demo");
        // Destroyed through instrumentation without finish, the activity must still close its
        // socket.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
        await("socket closed", () -> serverLogged("close "));
    }
}

/*
 * Drives the app's screens outside a meeting. Each test builds MeetingActivity, through
 * AppStart.launch or directly with Robolectric, then advances the paused main looper with idle so
 * posted work runs before the assertions. The tests cover the login view's buttons with and
 * without a saved link, the alert and process end after a refused permission, the settings
 * screen's name field and help item, and back navigation out of settings and then out of the app.
 */
package org.telvafen.webmeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Advances the main looper by 200 ms of Robolectric time and runs every task that is due by
     * then; tests call it after anything that posts work.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * An empty link means no VIEW intent, so the app opens on its login screen with the
     * permissions granted.
     */
    private static MeetingActivity start() {
        MeetingActivity activity = AppStart.launch("");
        idle();
        return activity;
    }

    @Test
    public void startShowsLoginWithConnectOnlyForASavedLink() {
        MeetingActivity activity = start();
        // With no saved url preference the connect button is gone, but settings stay reachable.
        assertEquals(View.GONE, activity.findViewById(R.id.connect_button).getVisibility());
        assertTrue(activity.findViewById(R.id.settings_button).isShown());

        // commit writes synchronously, so the activity built next already sees the link.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("url", "https://localhost/meeting/demo").commit();
        // A new activity reads the saved link when it is created, which shows connect and the
        // title.
        activity = start();
        assertTrue(activity.findViewById(R.id.connect_button).isShown());
        assertEquals("WebMeeting", ((TextView) activity.findViewById(R.id.connect_title)).getText().toString());
    }

    @Test
    public void aRefusedPermissionShowsAnAlertWhoseOkClosesTheApp() {
        // Built without AppStart so the permission result can be written by hand.
        MeetingActivity activity = Robolectric.buildActivity(MeetingActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only audio is granted, and the results mark the first of three requested permissions as
        // denied; the alert that follows names the camera.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, 0, 0});
        idle();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("android.permission.CAMERA is not granted. The application cannot be used",
                shadowOf(alert).getMessage().toString());
        // No login screen is built while the alert is up.
        assertEquals(null, activity.findViewById(R.id.connect_button));
        // The OK click ends in an exception out of the click or the looper run, which is caught
        // here so it can be handed on below.
        RuntimeException thrown = assertThrows(RuntimeException.class, () -> {
            alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        });
        assertTrue(activity.isFinishing());
        // as the main looper does on a device
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), thrown);
        // Giving the exception to the process-wide default handler must end the process, which
        // Robolectric records instead of killing the test.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void settingsShowTheNameFilterItAndOpenHelpAndBackReturns() {
        // Stored before start, so the summary shows it as soon as settings open.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("name", "Ann").commit();
        MeetingActivity activity = start();
        activity.findViewById(R.id.settings_button).performClick();
        idle();
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.main_fragment);
        EditTextPreference name = (EditTextPreference) settings.findPreference("name");
        assertEquals("Ann", name.getSummary());
        // The summary follows the stored value itself, not only edits made through the field.
        settings.getPreferenceManager().getSharedPreferences().edit().putString("name", "Bob 2").commit();
        assertEquals("Bob 2", name.getSummary());
        // The field filters its input: the hyphen and the exclamation mark are dropped while
        // letters, digits and spaces stay, so "a-b c1!" becomes "ab c1".
        name.getEditText().setText("a-b c1!");
        assertEquals("ab c1", name.getEditText().getText().toString());
        // Styled text goes through the same filter; "x-y" with an underline over all three
        // characters still loses the hyphen.
        SpannableString styled = new SpannableString("x-y");
        styled.setSpan(new UnderlineSpan(), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        name.getEditText().setText(styled);
        assertEquals("xy", name.getEditText().getText().toString());

        Preference help = settings.findPreference("help");
        // The click listener is called directly, with no list view needed.
        help.getOnPreferenceClickListener().onPreferenceClick(help);
        // Help starts a VIEW intent for the manual's address, handled outside the app.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://help.example/user-manual/webmeeting/", browser.getDataString());

        // The first back leaves settings for the login screen without finishing; the second back
        // finishes the activity.
        activity.onBackPressed();
        idle();
        assertTrue(activity.findViewById(R.id.settings_button).isShown());
        assertFalse(activity.isFinishing());
        // Finishing is flagged synchronously, so no idle is needed here.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}

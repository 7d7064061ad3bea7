/*
 * Checks the media side of a joined meeting against the test server set up through
 * MeetingTestBase. The tests cover the answers to signalling offers and their order, the bar's
 * mute, video and speaker buttons, role changes sent as moderate messages, screen and whiteboard
 * sharing, and an ICE failure and an unreadable offer. Each test joins, sends JSON messages from
 * the server or from a peer, and waits with await until the app's reply shows in the server log or
 * in the views, since these changes arrive asynchronously.
 */
package org.telvafen.webmeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MediaTest extends MeetingTestBase {
    /**
     * Reads the drawable resource that an icon in a tile was created from, so role and mute icons
     * can be compared with R ids.
     */
    private static int icon(VideoView tile, int id) {
        return shadowOf(((ImageView) tile.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(MeetingActivity activity, int id) {
        return ((Button) activity.findViewById(id)).getText().toString();
    }

    /**
     * Builds a moderate message, sent as coming from the given peer, that enables the given type
     * with the given value for the target key.
     */
    private static String moderate(Peer from, String to, String type, int value) throws Exception {
        return new JSONObject().put("action", "moderate").put("from", from.key).put("to", to).put("details",
                new JSONObject().put("operation", "enable").put("type", type).put("value", value)).toString();
    }

    @Test
    public void offersAreAnsweredInOrderWithTheCameraAndMicrophoneTracks() throws Exception {
        // Registers a front-facing camera, so the app has a camera for its local video track.
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("1", front);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("name", "Ann").commit();
        MeetingActivity activity = join("demo");
        assertEquals("Me, Ann", name(tile(activity, "local")));
        assertTrue(tile(activity, "local").isVisible());
        // The first answer maps the audio and video mids to the local tracks and leaves the screen
        // mid empty.
        await("answer", () -> serverLogged("\"mid\":{\"audio\":\"audio\",\"video\":\"video\",\"screen\":\"\"}"));
        // Both local tracks are only sent, never received, under their labels.
        assertTrue(serverLogged("a=mid:audio\\r\\na=sendonly\\r\\na=msid:- label_audio_track"));
        assertTrue(serverLogged("a=mid:video\\r\\na=sendonly\\r\\na=msid:- label_video_track"));

        // Two offers sent back to back; the expected count of 3 includes the answer already sent
        // when joining.
        server.send(offer(OWN + sending("x1", "a1") + CANDIDATE));
        server.send(offer(OWN + sending("x2", "a2") + CANDIDATE));
        await("both answered", () -> serverCount("\"type\":\"answer\"") == 3);
        // The answer to the first offer must be logged before the one that receives x2, so offers
        // are handled one at a time in the order they arrive.
        String first = server.log.stream().filter(l -> l.contains("a=mid:x1")).findFirst().get();
        assertTrue(server.log.indexOf(first) < server.log.indexOf(server.log.stream().filter(l -> l.contains("a=mid:x2\\r\\na=recvonly")).findFirst().get()));

        // a reconnect closes the old connection and sends the tracks on the new one
        server.send(offer(OWN + CANDIDATE).replace("\"reconnect\":false", "\"reconnect\":true"));
        // A fourth answer with a fourth sendonly audio section shows that the local tracks were
        // added again to the new connection.
        await("answered on a new connection", () -> serverCount("\"type\":\"answer\"") == 4);
        assertEquals(4, serverCount("a=mid:audio\\r\\na=sendonly"));
        // The old connection's close is seen through the app's ICE state log.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("onIceConnectionChange: CLOSED")));
    }

    @Test
    public void theBarsMuteVideoAndSpeakerButtonsWork() throws Exception {
        MeetingActivity activity = join("demo");
        // A click turns the label to Unmute, sends audio value 0 to the server and switches the
        // local tile's icon to its off drawable.
        assertEquals("Mute", text(activity, R.id.control_mute_button));
        activity.findViewById(R.id.control_mute_button).performClick();
        await("audio off", () -> "Unmute".equals(text(activity, R.id.control_mute_button)));
        assertTrue(serverLogged("\"type\":\"audio\",\"value\":0"));
        assertEquals(R.drawable.audio_tx_off, icon(tile(activity, "local"), R.id.video_audio_on));

        activity.findViewById(R.id.control_video_button).performClick();
        await("video off", () -> "Enable video".equals(text(activity, R.id.control_video_button)));
        // With video off the local tile is hidden.
        assertFalse(tile(activity, "local").isVisible());

        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // The speaker starts on. The click switches it at once, with no await, and the button then
        // offers turning it back on.
        assertTrue(audio.isSpeakerphoneOn());
        activity.findViewById(R.id.control_speaker_button).performClick();
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals("Speaker ON", text(activity, R.id.control_speaker_button));
    }

    @Test
    public void rolesChangeTheBarIconsAndHiddenNames() throws Exception {
        // This peer joins before the device does, and its tile below carries the organizer icon.
        Peer bob = new Peer("hidden", "Bob");
        await("Bob joined", () -> !bob.received.isEmpty());
        MeetingActivity activity = join("hidden");
        // The device's own key, used as the target of the moderate messages.
        String me = WebMeetingInfo.getString("key");
        // In this meeting the device joins as a participant: the mute control is hidden and other
        // participants' names show as "Participant", except the organizer's.
        assertFalse(activity.findViewById(R.id.control_mute_button).isShown());
        Peer cid = new Peer("hidden", "Cid");
        await("Cid's tile", () -> tile(activity, cid.key) != null);
        assertEquals("Participant", name(tile(activity, cid.key)));
        assertEquals("Bob", name(tile(activity, bob.key)));
        assertEquals(R.drawable.organizer, icon(tile(activity, bob.key), R.id.video_administrator));
        assertEquals(R.drawable.participant, icon(tile(activity, "local"), R.id.video_administrator));

        // A message for an unknown key comes first, and the one after it must still apply.
        bob.send(moderate(bob, "gone", "audio", 0));
        bob.send(moderate(bob, me, "moderator", 1));
        await("made moderator", () -> activity.findViewById(R.id.control_mute_button).isShown());
        // As moderator the hidden name shows, and the local tile gets the moderator icon.
        assertEquals("Cid", name(tile(activity, cid.key)));
        assertEquals(R.drawable.moderator, icon(tile(activity, "local"), R.id.video_administrator));

        // Back as a participant, the name is hidden again and the mute control goes.
        bob.send(moderate(bob, me, "participant", 1));
        await("participant again", () -> !activity.findViewById(R.id.control_mute_button).isShown());
        assertEquals("Participant", name(tile(activity, cid.key)));
    }

    @Test
    public void screenSharingShowsTheScreenWithThePresenterInTheCornerAndWhiteboardTheGrid() throws Exception {
        MeetingActivity activity = join("demo");
        Peer bob = new Peer("demo", "Bob");
        await("Bob's tile", () -> tile(activity, bob.key) != null);
        ConferenceLayout layout = activity.findViewById(R.id.conference_layout);
        VideoView screen = layout.findViewWithTag("sharing_video_view");
        // The offer carries the peer's stream and the screen stream, and the sharing message names
        // that peer as presenter.
        server.send(offer(OWN + sending("bob", bob.key) + sending("screen", "screen_stream") + CANDIDATE));
        server.send(new JSONObject().put("action", "sharing").put("details", new JSONObject()
                .put("operation", "set").put("type", "screen").put("presenter", bob.key)).toString());
        await("screen shown", () -> screen.isVisible() && tile(activity, bob.key).isPresenter());
        await("laid out", () -> screen.getWidth() == layout.getWidth() && tile(activity, bob.key).getRight() == layout.getWidth());
        // The presenter's tile sits in the layout's bottom-right corner over the full-size screen,
        // and the local tile is hidden while sharing.
        assertEquals(layout.getHeight(), tile(activity, bob.key).getBottom());
        assertFalse(tile(activity, "local").isVisible());

        server.send(new JSONObject().put("action", "sharing").put("details", new JSONObject()
                .put("operation", "set").put("type", "whiteboard").put("presenter", bob.key)).toString());
        // Whiteboard sharing is not shown: the screen hides, the grid returns with the local tile,
        // the presenter flag clears and a dialog tells the user why.
        await("grid", () -> !screen.isVisible() && tile(activity, "local").isVisible());
        assertFalse(tile(activity, bob.key).isPresenter());
        assertEquals("The whiteboard is not supported on this device", dialogMessage());
    }

    @Test
    public void anIceFailureSendsOneEventAndAnUnreadableOfferShowsTheError() throws Exception {
        join("demo");
        // fails, connects, fails again; the last offer connects, and its answer comes after any
        // event of the failure before it
        server.send(offer(OWN));
        server.send(offer(OWN + CANDIDATE));
        server.send(offer(OWN + sending("x1", "a1")));
        server.send(offer(OWN + CANDIDATE));
        // Five answers: one from joining and one for each of the four offers.
        await("answered", () -> serverCount("\"type\":\"answer\"") == 5);
        // Two failures, yet the server gets only one event.
        assertEquals(1, serverCount("\"action\":\"event\""));

        // An empty offer cannot be set as the remote description. Its error shows in a dialog, and
        // the next offer is still answered, so one bad offer does not stop the ones after it.
        server.send(offer(""));
        await("error dialog", () -> dialogMessage().startsWith("SetRemoteDescription error"));
        server.send(offer(OWN + CANDIDATE));
        await("the next offer answered", () -> serverCount("\"type\":\"answer\"") == 6);
    }
}

package org.telvafen.webmeeting;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class ConferenceLayoutTest {

    // Lays out count visible tiles in 600x400, placed below and right of its parent's corner, and
    // returns "rows x columns" read off the tiles.
    private static String grid(int count) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConferenceLayout layout = new ConferenceLayout(activity);
        VideoView screen = new VideoView(activity);
        screen.setTag("sharing_video_view");
        layout.addView(screen);
        for (int i = 0; i < count; i++) {
            VideoView tile = new VideoView(activity);
            tile.setTag("remote_video_view");
            layout.addView(tile);
            tile.acquire("p" + i, true);
        }
        int width = View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY);
        int height = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        layout.measure(width, height);
        layout.layout(10, 20, 610, 420);
        VideoView last = layout.getView(count);
        int columns = 600 / last.getMeasuredWidth();
        int rows = 400 / last.getMeasuredHeight();
        // The last tile sits in the row and column its place in the grid gives.
        assertEquals((count - 1) % columns * (600 / columns), last.getLeft());
        assertEquals((count - 1) / columns * (400 / rows), last.getTop());

        // With the screen shown, it fills the layout and the presenter sits in its bottom-right corner.
        screen.acquire("screen_stream", true);
        last.setPresenter(true);
        layout.requestLayout();
        layout.measure(width, height);
        layout.layout(10, 20, 610, 420);
        assertEquals(0, screen.getTop());
        assertEquals(600, last.getRight());
        assertEquals(400, last.getBottom());
        return rows + "x" + columns;
    }

    @Test
    public void tilesFillANearSquareGridThatPortraitTurns() {
        assertEquals("1x1", grid(1));
        assertEquals("1x2", grid(2));
        assertEquals("2x2", grid(3));
        assertEquals("2x2", grid(4));
        assertEquals("2x3", grid(5));
        RuntimeEnvironment.setQualifiers("port");
        assertEquals("2x1", grid(2));
        assertEquals("3x2", grid(5));
    }
}

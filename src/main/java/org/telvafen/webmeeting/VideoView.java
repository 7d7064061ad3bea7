/*
 * Displays one meeting participant as a tile: an inflated layout with a renderer panel, name, role
 * and audio icons, a video placeholder and a status panel, plus an optional WebRTC
 * SurfaceViewRenderer fed by a VideoTrack. Two flags decide whether the tile shows: hide, set by
 * the caller, and visible, meaning the participant's video is on, and the tile is shown only when
 * visible is set and hide is not. acquire binds the tile to a participant id and release frees it,
 * while initRenderer and releaseRenderer create and dispose of the surface that makeVideoRenderer
 * attaches a track to. Visibility changes are posted to the UI thread through the hosting
 * Activity, so the context must be an Activity.
 */
package org.telvafen.webmeeting;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

public class VideoView extends RelativeLayout {
    private RelativeLayout rendererPanel;
    private SurfaceViewRenderer renderer;

    private View statusPanel;
    private TextView username;
    private ImageView userIcon;
    private ImageView audioIcon;
    private ImageView videoStub;
    private VideoTrack vt;
    private boolean acquired = false;
    private boolean hide = false;
    private boolean visible = false;
    private boolean presenter;
    public String partID = "";
    /**
     * Kept so that a renderer created later by initRenderer gets the same listener.
     */
    View.OnClickListener onClickListener;

    public boolean isPresenter() {
        return presenter;
    }

    public void setPresenter(boolean presenter) {
        this.presenter = presenter;
    }

    public VideoView(Context context) {
        super(context);
        this.renderer = null;
        this.init();
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.renderer = null;
        this.init();
    }

    public VideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.renderer = null;
        this.init();
    }

    /**
     * Matches this tile or its current renderer, so a click reported on the renderer compares
     * equal to the tile; anything that is not a View is unequal.
     */
    @Override
    public boolean equals(Object o) {
        if(o instanceof View ) {
            return this == o || renderer ==o;
        } else {
            return false;
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        onClickListener = l;
        if(renderer != null) {
            renderer.setOnClickListener(onClickListener);
        }
        // The placeholder image gets the listener too, so clicks reach it while no video is shown.
        videoStub.setOnClickListener(onClickListener);
    }

    public boolean isVisible() {
        return !hide && visible;
    }

    private void setElementsVisibility(final int visibility) {
        ((Activity)getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(renderer != null) {
                    renderer.setVisibility(visibility);
                    // The bringToFront calls raise the renderer, its panel, then the status panel,
                    // so the status panel ends up drawn above the video, and finally the tile
                    // above its siblings.
                    renderer.bringToFront();
                }
                rendererPanel.setVisibility(visibility);
                rendererPanel.bringToFront();
                statusPanel.bringToFront();
                setVisibility(visibility);
                bringToFront();
            }
        });
    }

    public void bring2Front() {
        if(isVisible()) {
            // Posting GONE then VISIBLE re-runs the raising order in setElementsVisibility;
            // nothing happens for a hidden or video-off tile.
            setElementsVisibility(RelativeLayout.GONE);
            setElementsVisibility(RelativeLayout.VISIBLE);
            requestFocus();
        }
    }

    public void hide(boolean hide) {
        Log.d("org.telvafen.webmeeting", "VideoView hide: " + partID + " hide=" + hide + " visible=" + visible);
        // Stored even when video is off; un-hiding shows the tile only if visible is set.
        this.hide = hide;
        if(hide) {
            setElementsVisibility(RelativeLayout.GONE);
        } else if(visible) {
            setElementsVisibility(RelativeLayout.VISIBLE);
        }
    }

    private void init() {
        // layout() can be overridden to inflate a different layout, which must contain the same
        // view ids.
        inflate(getContext(), this.layout(), this);
        rendererPanel = (RelativeLayout) this.findViewById(R.id.video_renderer_panel);
        username = (TextView) this.findViewById(R.id.video_username);
        userIcon = (ImageView) this.findViewById(R.id.video_administrator);
        audioIcon = (ImageView) this.findViewById(R.id.video_audio_on);
        videoStub = (ImageView) this.findViewById(R.id.video_stub);
        statusPanel = this.findViewById(R.id.video_status_panel);
    }

    public void initRenderer(EglBase.Context shareContext, boolean scalingFill, boolean mirrored) {
        Log.d("org.telvafen.webmeeting", "initRenderer");
        // Any earlier renderer is detached and released first, so the panel holds at most one.
        this.releaseRenderer();

        this.renderer = new SurfaceViewRenderer(this.getContext());
        this.renderer.setId(R.id.renderer);
        rendererPanel.addView(renderer);
        setScaledFill(scalingFill);
        renderer.setMirror(mirrored);
        renderer.setOnClickListener(onClickListener);
        // Initialized with the shared EGL context and no renderer-events listener.
        renderer.init(shareContext, null);
    }

    public void releaseRenderer() {
        Log.d("org.telvafen.webmeeting", "releaseRenderer");
        if(renderer != null) {
            // Locks the same renderer object as setScaledFill, so scaling changes and release do
            // not overlap.
            synchronized (renderer) {
                if(vt != null) {
                    // The track is detached before release so it stops delivering frames to a
                    // released surface.
                    vt.removeSink(renderer);
                }
                rendererPanel.removeView(renderer);
                renderer.release();
                renderer = null;
            }
        }
    }

    private void setScaledFill(boolean scalingFill) {
        Log.d("org.telvafen.webmeeting", "Set scaling fill " + this.getTag() + " " + scalingFill);
        if(renderer != null) {
            synchronized (renderer) {
                if (scalingFill) {
                    renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                } else {
                    renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                }
            }
        }
    }

    public void makeVideoRenderer(VideoTrack videoTrack) {
        // Needs initRenderer to have run first; without a renderer or track the call does nothing.
        if(this.renderer != null && videoTrack != null) {
            vt = videoTrack;
            vt.addSink(this.renderer);
        }
    }


    /**
     * acquire("p1", false) binds the tile to "p1" but shows it only after setVideoOn(true).
     */
    public void acquire(String _partID, boolean visible) {
        acquired = true;
        partID = _partID;
        this.visible = visible;
        if(isVisible()) {
            setElementsVisibility(RelativeLayout.VISIBLE);
        }
    }

    /**
     * With releaseRenderer false the track stays attached to the renderer but is no longer
     * referenced here; the renderer itself is kept in both cases.
     */
    public void release(boolean releaseRenderer) {
        if(releaseRenderer) {
            if(vt != null) {
                vt.removeSink(renderer);
            }
        }
        vt = null;

        // Visibility is reset only for an acquired tile, so releasing a free tile changes nothing
        // on screen.
        if(acquired) {
            hide = false;
            visible = false;
            acquired = false;
            setElementsVisibility(RelativeLayout.GONE);
        }
    }

    public boolean isAcquired() {
        return acquired;
    }

    public void setStatusPanelVisible(boolean visible) {
        if(visible) {
            statusPanel.setVisibility(RelativeLayout.VISIBLE);
        } else {
            statusPanel.setVisibility(RelativeLayout.GONE);
        }
    }

    public void setUsernameVisible(boolean visible) {
        if(visible) {
            username.setVisibility(RelativeLayout.VISIBLE);
        } else {
            username.setVisibility(RelativeLayout.GONE);
        }
    }

    public void setName(CharSequence text) {
        Log.d("org.telvafen.webmeeting", "Set name " + text);
        // Names up to 30 characters show whole; a 40-character name shows its first 28 characters
        // plus "...".
        if(text.length() <= 30) {
            username.setText(text);
        } else {
            username.setText(text.subSequence(0, 28) + "...");
        }
    }

    public enum Role {PARTICIPANT, MODERATOR, ORGANIZER}

    public void setRole(Role role) {
        // Every role shows the audio icon; only the role icon image differs.
        switch(role) {
            case PARTICIPANT:
                userIcon.setImageResource(R.drawable.participant);
                audioIcon.setVisibility(RelativeLayout.VISIBLE);
                break;
            case MODERATOR:
                userIcon.setImageResource(R.drawable.moderator);
                audioIcon.setVisibility(RelativeLayout.VISIBLE);
                break;
            case ORGANIZER:
                userIcon.setImageResource(R.drawable.organizer);
                audioIcon.setVisibility(RelativeLayout.VISIBLE);
                break;
        }
    }

    public void setAudioOn(boolean on) {
        if(on) {
            audioIcon.setImageResource(R.drawable.audio_tx_on);
        } else {
            audioIcon.setImageResource(R.drawable.audio_tx_off);
        }
    }

    /**
     * Turning video on hides the placeholder and re-acquires the tile under its current id, which
     * shows it unless hidden; turning it off hides the whole tile and leaves the placeholder as it
     * was.
     */
    public void setVideoOn(boolean on) {
        visible = on;
        if(visible) {
            videoStub.setVisibility(RelativeLayout.GONE);
            acquire(partID, true);
        } else {
            setElementsVisibility(RelativeLayout.GONE);
        }
    }

    /**
     * Overridable layout resource, read once by init during construction.
     */
    protected int layout() {
        return R.layout.video_view;
    }

}

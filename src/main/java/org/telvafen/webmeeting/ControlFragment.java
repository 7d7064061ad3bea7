/*
 * Builds the call control bar from the fragment_control layout and turns button clicks into calls
 * on an OnCallEvents listener set through setEvents. The audio, video and speaker buttons act as
 * toggles. Their set...Enabled methods store the opposite of the current state in each button's
 * tag, along with a label and icon, and a click passes that tag to the listener as the state to
 * switch to. The audio and video buttons and their two delimiters start hidden and are shown
 * together by setChangeMediaEnabled. Camera switch results are posted to the UI thread before
 * reaching setCameraSide.
 */
package org.telvafen.webmeeting;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.webrtc.CameraVideoCapturer;

/**
 * Fragment for control.
 */
public class ControlFragment extends Fragment implements CameraVideoCapturer.CameraSwitchHandler  {

    /**
     * Root of the inflated layout; null until onCreateView, so the setters and toggleVisibility
     * must run after it.
     */
    private View controlView;
    private Button logoutButton;
    private Button settingsButton;
    private Button audioButton;
    private Button videoButton;
    private Button speakerButton;
    /**
     * Shown and hidden together with the audio and video buttons.
     */
    private View delimiter1;
    private View delimiter2;

    // Callback interface for messages delivered on fragment callView events.
    public interface OnCallEvents {
        void onLogout();
        void onReact();
        void onAudioActive(boolean audioActive);
        void onSpeakerActive(boolean speakerActive);
        void onVideoActive(boolean videoActive);
        void onSettings();
        void onInfo();
        void onSwitchCamera();
    }

    /**
     * May be null; each click handler then does nothing.
     */
    private OnCallEvents callEvents;

    public void setEvents(OnCallEvents callEvents){
        this.callEvents = callEvents;
    }

    // Switch camera callback - reports the camera side on the UI thread.
    @Override
    public void onCameraSwitchDone(boolean front) {
        // getActivity must still return the activity when the switch completes, so the fragment
        // has to be attached then.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setCameraSide(front);
            }
        });
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        controlView = inflater.inflate(R.layout.fragment_control, container, false);

        // Create UI controls.
        logoutButton = (Button) controlView.findViewById(R.id.control_logout_button);
        audioButton = (Button) controlView.findViewById(R.id.control_mute_button);
        videoButton = (Button) controlView.findViewById(R.id.control_video_button);
        settingsButton = (Button) controlView.findViewById(R.id.control_settings_button);
        speakerButton = (Button) controlView.findViewById(R.id.control_speaker_button);                
        delimiter1 = controlView.findViewById(R.id.control_delimiter_1);
        delimiter2 = controlView.findViewById(R.id.control_delimiter_2);

        //Initial visualization
        setSpeakerEnabled(true);
        setChangeMediaEnabled(false);
                
        // Add buttons click events.
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callEvents != null) {
                    callEvents.onLogout();
                }
            }
        });

        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callEvents != null) {
                    // The tag holds the state to request and is set only by setAudioEnabled, which
                    // must run before a click, since unboxing a null tag throws.
                    callEvents.onAudioActive((boolean)audioButton.getTag());
                }
            }
        });

        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callEvents != null) {
                    // Same contract as the audio button, with the tag set by setVideoEnabled.
                    callEvents.onVideoActive((boolean)videoButton.getTag());
                }
            }
        });
        
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callEvents != null) {
                    callEvents.onSettings();
                }
            }
        });
        
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(callEvents != null){
                    // onCreateView already called setSpeakerEnabled(true), so the first click
                    // requests speaker false.
                    callEvents.onSpeakerActive((boolean)speakerButton.getTag());
                }
            }
        }); 
        
        return controlView;
    }
        
    public void toggleVisibility(){
    	// Any state other than GONE, including INVISIBLE, switches to GONE.
    	controlView.setVisibility(controlView.getVisibility()==View.GONE?View.VISIBLE:View.GONE);    	
    }
    
    public void setAudioEnabled(boolean audio){
		// When audio is on the tag is false, so the next click asks the listener to turn audio off
		// while the button reads Mute.
		if(audio){
			audioButton.setTag(false);
			audioButton.setText("Mute");
			audioButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.mute, 0);
	    	}
		else
		{
			audioButton.setTag(true);
			audioButton.setText("Unmute");   	
			audioButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.unmute, 0);
		}
    }
    
    public void setVideoEnabled(boolean video){
		// Enabled video stores false, so a click requests video off.
		if(video){
			videoButton.setTag(false);
			videoButton.setText("Disable video");
			videoButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.video_off, 0);
    	}
		else
		{
			videoButton.setTag(true);
			videoButton.setText("Enable video");
			videoButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.video_on, 0);
		}
    }
    
    public void setChangeMediaEnabled(boolean visible){
    	if(visible){
    		audioButton.setVisibility(View.VISIBLE);
        	videoButton.setVisibility(View.VISIBLE);
        	
        	delimiter1.setVisibility(View.VISIBLE);
        	delimiter2.setVisibility(View.VISIBLE);
        	
    	}
    	else{
    		audioButton.setVisibility(View.GONE);
        	videoButton.setVisibility(View.GONE);

        	delimiter1.setVisibility(View.GONE);
        	delimiter2.setVisibility(View.GONE);
    	}
    }

    /**
     * Only logs the side and changes no view.
     */
    public void setCameraSide(boolean front){
    	Log.w("org.telvafen.webmeeting","setCameraSide: " + front);
    }
    
    public void setSpeakerEnabled(boolean speaker){
    	Log.w("org.telvafen.webmeeting","setSpeakerEnable: " + speaker);
		if(speaker){
			speakerButton.setTag(false);
			speakerButton.setText("Speaker OFF");   	
			speakerButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.speaker_off, 0);
			
		}
		else
		{
			speakerButton.setTag(true);
			speakerButton.setText("Speaker ON");
			speakerButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.speaker_on, 0);
		}
    }    

	@Override
	public void onCameraSwitchError(String errorDescription) {
	}
    
}

// Stand-in for the WebRTC engine, whose native code no JVM here loads: the members the app calls.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

// Lists the device's cameras; its capturers open no camera and deliver no frames.
public class Camera2Enumerator implements CameraEnumerator {
    private final CameraManager cameraManager;

    public Camera2Enumerator(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    @Override
    public String[] getDeviceNames() {
        try {
            return cameraManager.getCameraIdList();
        } catch (CameraAccessException e) {
            return new String[0];
        }
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        try {
            Integer facing = cameraManager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
            return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
        } catch (CameraAccessException | IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        // The events handler is dropped here; WebRTC's capturer reports camera opening, errors and
        // frames through it.
        return new Capturer(deviceName);
    }

    private class Capturer implements CameraVideoCapturer {
        private String deviceName;

        Capturer(String deviceName) {
            this.deviceName = deviceName;
        }

        @Override
        public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
        }

        @Override
        public void startCapture(int width, int height, int framerate) {
            Logging.d("org.webrtc", "startCapture " + deviceName + " " + width + "x" + height + "@" + framerate);
        }

        @Override
        public void stopCapture() {
        }

        @Override
        public boolean isScreencast() {
            return false;
        }

        @Override
        public void dispose() {
        }

        // Moves to the next camera in the device's list.
        @Override
        public void switchCamera(CameraSwitchHandler switchEventsHandler) {
            String[] names = getDeviceNames();
            int index = java.util.Arrays.asList(names).indexOf(deviceName);
            // With a single camera this stub reports a switch to the same camera, while WebRTC
            // reports onCameraSwitchError when fewer than two cameras exist.
            deviceName = names[(index + 1) % names.length];
            if (switchEventsHandler != null)
                switchEventsHandler.onCameraSwitchDone(isFrontFacing(deviceName));
        }
    }
}

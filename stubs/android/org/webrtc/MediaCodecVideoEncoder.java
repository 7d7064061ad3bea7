// Stand-in for the WebRTC engine, whose native code no JVM here loads: the members the app calls.
package org.webrtc;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

public class MediaCodecVideoEncoder {
    // True when the device lists a VP8 encoder that is not one of Android's software codecs.
    public static boolean isVp8HwSupported() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder() || info.getName().startsWith("OMX.google.") || info.getName().startsWith("c2.android."))
                continue;
            for (String type : info.getSupportedTypes())
                if (type.equals("video/x-vnd.on2.vp8"))
                    return true;
        }
        return false;
    }
}

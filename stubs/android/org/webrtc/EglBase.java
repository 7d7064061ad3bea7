// Stand-in for the WebRTC engine, whose native code no JVM here loads: the members the app calls.
package org.webrtc;

public interface EglBase {
    interface Context {
    }

    static EglBase create() {
        final Context context = new Context() {
        };
        return new EglBase() {
            public Context getEglBaseContext() {
                return context;
            }

            public void release() {
            }
        };
    }

    Context getEglBaseContext();

    void release();
}

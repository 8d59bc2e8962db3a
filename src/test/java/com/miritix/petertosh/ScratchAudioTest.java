package com.miritix.petertosh;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
@RunWith(RobolectricTestRunner.class)
public class ScratchAudioTest {
    @Test public void fd() throws Exception {
        android.content.res.AssetFileDescriptor a = RuntimeEnvironment.getApplication().getAssets().openFd("audio/tone_523.wav");
        System.out.println("FD " + a + " " + a.getStartOffset() + " " + a.getLength());
    }
}

package com.ralnevio.facesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ha.SessionConfiguration;
import ka.ErrorCode;
import ka.ImageType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaceCaptureTest {
    @Test
    public void faceHeldInTheOvalIsCaptured() throws Exception {
        TestHost host = new TestHost(true, true);
        host.startFace(new SessionConfiguration(), false);
        host.feed(TestHost.face(220, 290, 0, 0, 220), 40);
        host.until(() -> host.faceResult != null);
        System.out.println(host.events);
        assertEquals(ImageType.LIVE, host.faceResult.getImage().getType());
        assertFalse(FaceSdk.getState().inProgress);
    }
}

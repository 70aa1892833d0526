package com.ralnevio.facesdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import config.SessionConfig;
import enums.SessionStep;
import ha.SessionConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example host app, run under Robolectric by the README's start command. Options (-D): screen=face|liveness,
 * images=a.png,b.png (fed in order, the last one repeated), press=name@frame,... (back close start retry cancel
 * swap light), permission=false, camera=false, record=false (face), retries=N and skipOnboarding=true (liveness),
 * frames=N (most frames fed, 300).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private int printed;

    @Test
    public void run() throws Exception {
        TestHost host = new TestHost(!"false".equals(System.getProperty("permission")), !"false".equals(System.getProperty("camera")));
        List<byte[]> frames = new ArrayList<>();
        for (String image : System.getProperty("images", "example/images/face.png").split(",")) {
            frames.add(TestHost.frame(ImageIO.read(new File(image.trim()))));
        }
        Map<Integer, String> presses = new HashMap<>();
        for (String press : System.getProperty("press", "").split(",")) {
            if (!press.isEmpty()) {
                String[] parts = press.split("@");
                presses.put(parts.length > 1 ? Integer.parseInt(parts[1]) : 0, parts[0]);
            }
        }
        if (System.getProperty("screen", "face").equals("face")) {
            host.startFace(new SessionConfiguration(), !"false".equals(System.getProperty("record")));
        } else {
            SessionConfig configuration = new SessionConfig();
            configuration.setRetryLimit(Integer.getInteger("retries", 0));
            if (Boolean.getBoolean("skipOnboarding")) {
                configuration.setSteps(SessionStep.ONBOARDING_STEP);
            }
            host.startLiveness(configuration);
        }
        int limit = Integer.getInteger("frames", 300);
        for (int index = 0; index < limit && !host.activity.isFinishing(); index++) {
            if (presses.containsKey(index)) {
                System.out.println("press " + presses.get(index));
                host.press(presses.get(index));
            }
            host.feed(frames.get(Math.min(index, frames.size() - 1)), 1);
            // gives network answers a moment
            Thread.sleep(5);
            print(host);
        }
        for (int wait = 0; wait < 200; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        print(host);
        System.out.println("final result: " + (host.faceResult == null && host.livenessResult == null ? "none"
                : host.events.stream().filter(event -> event.startsWith("result ")).reduce((first, last) -> last).orElse("none")));
        host.service.stop();
    }

    private void print(TestHost host) {
        while (printed < host.events.size()) {
            System.out.println(host.events.get(printed++));
        }
    }
}

/*
 * Replays bridge requests, one per line, against one launched activity and prints a block of
 * output for each non-empty line.
 */
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garnoro.unity.plugin.NativeBridge;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The Unity engine's part and no more: launches PlayerActivity (Robolectric creates
 * PlayerApplication from the manifest), then hands each line of the file named by -Dcalls to
 * NativeBridge.CallNativeFunc and prints the answer and every UnitySendMessage that followed.
 * Left out of the normal test run; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        Robolectric.buildActivity(PlayerActivity.class).setup();
        // Without -Dcalls, the file examples/calls.jsonl is read, relative to the working
        // directory; blank lines are skipped.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.jsonl")))) {
            if (line.trim().isEmpty()) {
                continue;
            }
            // Clearing first keeps messages from earlier calls out of this call's output.
            ShadowLog.clear();
            String answer = NativeBridge.CallNativeFunc(line);
            // Idling runs the work posted to the main looper, so messages sent after the call
            // still reach the log before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("call:   " + line);
            System.out.println("answer: " + answer);
            List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("Unity");
            for (ShadowLog.LogItem item : sent) {
                System.out.println("unity:  " + item.msg);
            }
        }
    }
}

package com.dravoria.stubs;

import androidx.appcompat.app.ActionBar;

import com.dravoria.dravoria.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The README's start, not a test: runs DravoRia's MainActivity on the Robolectric host (a JUnit
 * runner is how Robolectric sets up Android) with two stand-in clocks in range until the list shows
 * both, then prints the action bar, the rows and the service's notification.
 */
@RunWith(RobolectricTestRunner.class)
public class DravoRiaStart {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(DravoRiaStart.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        AndroidHost host = new AndroidHost();
        host.grant(AndroidHost.PERMISSIONS);
        host.clockInRange("DravoRia Kitchen", "00:11:22:33:44:01", 0x00);
        host.clockInRange("TimeCaster Hall", "00:11:22:33:44:02", 0x02 | 0x04);
        MainActivity main = host.launch();
        boolean both = host.runUntil(() -> host.rows().size() == 2, 60_000);

        ActionBar bar = main.getSupportActionBar();
        System.out.println("Action bar: " + bar.getTitle() + " | " + bar.getSubtitle());
        List<String> rows = host.rows();
        for (int i = 0; i < rows.size(); i++)
            System.out.println("Row " + (i + 1) + ": " + rows.get(i));
        System.out.println("Notification: " + host.notificationText());
        host.stop();
        if (!both)
            throw new AssertionError("the list did not show both clocks within 60 s");
    }
}

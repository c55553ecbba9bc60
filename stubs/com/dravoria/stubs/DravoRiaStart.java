package com.dravoria.stubs;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import com.dravoria.dravoria.MainActivity;
import com.dravoria.dravoria.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: runs DravoRia's MainActivity on the Robolectric host (a JUnit runner is how
 * Robolectric starts an Android environment) with two stand-in clocks in range, until the list
 * shows both, and prints the screen and the service's notification. Not a test.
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
        RecyclerView list = main.findViewById(R.id.recycle_view);
        boolean both = host.runUntil(() -> list.getChildCount() == 2, 60_000);

        ActionBar bar = main.getSupportActionBar();
        System.out.println("Action bar: " + bar.getTitle() + " | " + bar.getSubtitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder("Row " + (i + 1) + ":");
            ViewGroup item = (ViewGroup) list.getChildAt(i);
            for (int j = 0; j < item.getChildCount(); j++) {
                if (item.getChildAt(j) instanceof TextView)
                    row.append(' ').append(((TextView) item.getChildAt(j)).getText());
            }
            System.out.println(row);
        }
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = org.robolectric.Shadows.shadowOf(notifications).getNotification(1);
        System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        host.stop();
        if (!both)
            throw new AssertionError("the list did not show both clocks within 60 s");
    }
}

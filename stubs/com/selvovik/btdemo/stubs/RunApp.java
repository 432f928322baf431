package com.selvovik.btdemo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.selvovik.btdemo.R;
import com.selvovik.btdemo.ui.MainActivity;
import com.selvovik.btdemo.ui.SearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/**
 * The start: runs the app in its host (Robolectric) with the stand-in printer in range, doing the
 * phone's and the user's part and printing what each screen shows. Not part of the test run:
 * mvn -q test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() {
        Host.bluetooth(true);
        StandInPrinter printer = new StandInPrinter();
        ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class).setup();
        ShadowLooper.idleMainLooper(SearchActivity.SEARCH_TIME, TimeUnit.SECONDS);
        ListView devices = (ListView) search.get().findViewById(R.id.lv_devices);
        System.out.println("[SearchActivity] " + ShadowToast.getTextOfLatestToast() + ", devices:");
        for (int i = 0; i < devices.getCount(); i++) {
            System.out.println("  " + devices.getItemAtPosition(i).toString().replace('\n', ' '));
        }
        if (devices.getCount() == 0) {
            return;
        }
        System.out.println("[SearchActivity] tap " + devices.getItemAtPosition(0).toString().replace('\n', ' '));
        devices.performItemClick(null, 0, 0);
        Host.waitFor(() -> shadowOf(search.get()).peekNextStartedActivity() != null);
        Intent next = shadowOf(search.get()).getNextStartedActivity();
        if (next == null) {
            System.out.println("[SearchActivity] " + ShadowToast.getTextOfLatestToast());
            return;
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TextView info = (TextView) main.findViewById(R.id.tv_info);
        // state, SSID, password and IP info asked for; their replies are then on the main thread
        Host.waitFor(() -> printer.packets.size() >= 4);
        ShadowLooper.idleMainLooper();
        System.out.println("[MainActivity] " + info.getText());
        search.destroy();
    }
}

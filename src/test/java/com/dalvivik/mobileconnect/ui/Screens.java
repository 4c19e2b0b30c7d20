package com.dalvivik.mobileconnect.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.dalvivik.mobileconnect.R;
import com.dalvivik.stub.host.Host;

import org.robolectric.Robolectric;

/** Test helper: opens the home screen and its tabs, taps preference rows, opens the screens the app starts. */
final class Screens {
    private Screens() {}

    static HomeActivity home() {
        Host.start();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        Host.pump();
        return home;
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T tab(HomeActivity home, int tab) {
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(tab);
        Host.pump();
        return (T) home.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
    }

    /** The preference fragment that a settings screen shows. */
    static PreferenceFragment content(Activity screen) {
        return (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the row of the preference with this key. */
    static void click(PreferenceFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, i);
                Host.pump();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** Opens the screen that the activity started last, as the device would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(cls, intent).setup().get();
        Host.pump();
        return screen;
    }
}

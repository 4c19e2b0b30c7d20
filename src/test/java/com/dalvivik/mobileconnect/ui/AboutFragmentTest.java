/*
 * Opens the home screen's About tab and checks that its version label shows exactly this string,
 * so any change to the displayed version must be mirrored here.
 */
package com.dalvivik.mobileconnect.ui;

import static org.junit.Assert.assertEquals;

import android.app.Fragment;
import android.widget.TextView;

import com.dalvivik.mobileconnect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {
    @Test
    public void aboutTabShowsTheAppVersion() {
        Fragment about = Screens.tab(Screens.home(), HomeActivity.MC_TAB_ABOUT);
        assertEquals("Version 5.0.25 (544)", ((TextView) about.getView().findViewById(R.id.versionText)).getText().toString());
    }
}

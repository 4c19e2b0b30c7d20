/*
 * The start: runs the app as a device would, under Robolectric (there is no device here). It starts the stand-in
 * appliance, lets Robolectric create the application class, opens the launcher activity that the manifest names,
 * prints the texts of the visible views and writes a PNG of the screen to target/start.png.
 * Run from the README: mvn -q test -Dtest=Start  (-Dfamily=SMA100|UTM|SMA1000)
 */
package com.dalvivik.stub.host;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvivik.mobileconnect.dao.VPNConfiguration;
import com.dalvivik.mobileconnect.db.VpnProfileTable;
import com.dalvivik.stub.appliance.Appliance;
import com.dalvivik.stub.appliance.Family;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        android.app.Application app = Host.start();
        String family = System.getProperty("family");
        if (family != null && !family.isEmpty()) {
            // The appliance first, and a profile of its family on it, stored as the app stores profiles.
            Appliance appliance = Appliance.start(Family.valueOf(family.toUpperCase()), "stubs/appliance/settings.json");
            System.out.println("Appliance " + family + " at " + appliance.address());
            ContentValues profile = new ContentValues();
            profile.put("type", VPNConfiguration.AppType.valueOf(family.toUpperCase()).value());
            profile.put("configtype", VPNConfiguration.ConfigType.USER.value());
            profile.put("name", family.toUpperCase());
            profile.put("hostaddress", appliance.address());
            app.getContentResolver().insert(VpnProfileTable.CONTENT_URI, profile);
        }
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(app, launcher.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        Activity activity = Robolectric.buildActivity(cls, main).setup().get();
        Host.waitFor(() -> false, 1500);
        View decor = activity.getWindow().getDecorView();
        System.out.println("Screen " + launcher.activityInfo.name + ":");
        printTexts(decor);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}

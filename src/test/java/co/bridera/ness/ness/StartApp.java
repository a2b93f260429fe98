package co.bridera.ness.ness;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import backend.BackendServer;

/**
 * The start command (mvn -q test -Dtest=StartApp; the normal test run skips it): starts the app
 * at the manifest's launcher as the phone does, with the back-end stand-in running, the database
 * stand-in loaded from stubs/sample-data.json and a last known location near its businesses, and
 * saves PNG screenshots of the first screen and of home under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer.start();
        System.setProperty("ness.db.seed", new File("stubs/sample-data.json").getAbsolutePath());
        FirebaseDatabase.reset();

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(33.6846);
        here.setLongitude(-117.8265);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // the phone's geocoder names the town of the location (home shows it in its Search tab)
        Address town = GeocoderShadow.add("Irvine, CA 92614", 33.6846, -117.8265);
        town.setLocality("Irvine");
        town.setAdminArea("CA");
        town.setPostalCode("92614");

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity first = Robolectric.buildActivity(launcher, launch).setup().get();
        idle();
        screenshot(first, "1-first-screen.png");

        clickButton(first);
        Intent next = shadowOf(first).getNextStartedActivity();
        // the pictures' downloads run at once (not on other threads), so the shot shows them
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity home = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        ListView nearby = home.findViewById(R.id.restaurantsListView);
        long end = System.currentTimeMillis() + 10000;
        while (nearby.getAdapter() == null || nearby.getAdapter().getCount() < 3) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the Nearby list did not fill");
            }
            Thread.sleep(20);
            idle();
        }
        idle();
        screenshot(home, "2-home.png");
    }

    private static void clickButton(Activity activity) {
        ArrayList<View> buttons = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(buttons, "Get Started", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void screenshot(Activity activity, String name) throws IOException {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens", name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}

/*
 * Launches the app the way a launcher would and checks its home screen. The first test asks the
 * package manager for the launch intent and builds whatever activity it names. It prints the title
 * and every visible non-empty text, draws the decor view into target/start.png, and asserts the
 * activity is HomeActivity showing the first home title. The second test taps each home row in
 * turn and builds the screen it starts. It checks that the screen title equals the row label and
 * that Up returns home and finishes the screen. NATIVE graphics mode makes the draw produce real
 * pixels.
 */
package com.mivorio.dev137436.app386011;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The program's start in its host, Robolectric: launches the activity that the manifest marks
 * MAIN/LAUNCHER, prints its title and the texts it shows, and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void start() throws Exception {
        // getLaunchIntentForPackage resolves the manifest's MAIN/LAUNCHER activity. A null here
        // would fail on the next line.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class is loaded by name from the intent rather than hard-coded. asSubclass throws if
        // the named class is not an Activity.
        Activity activity = Robolectric.buildActivity(Activity.class.getClassLoader()
                .loadClass(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        View window = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(window, texts);
        System.out.println("Title: " + activity.getTitle());
        for (String text : texts) {
            System.out.println("  " + text);
        }
        // createBitmap rejects a zero size, so an unlaid-out 0x0 window becomes a 1x1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(window.getWidth(), 1), Math.max(window.getHeight(), 1), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory. mkdirs returns false if the directory
        // already exists, which is fine.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(HomeActivity.class, activity.getClass());
        // Finding the first home title among the collected texts proves the home list rows were
        // laid out and shown.
        assertTrue(texts.contains(activity.getResources().getStringArray(R.array.home_titles)[0]));
    }

    @Test
    public void eachTopLevelScreenOpensFromHomeAndUpComesBack() throws Exception {
        // the screens' bindService gets the services run here
        bind(Robolectric.buildService(AudioCacheService.class).create().get(), "com.mivorio.dev137436.app386011.AudioCache.action.START");
        bind(Robolectric.buildService(AudioService.class).create().get(), "com.mivorio.dev137436.app386011.audio.action.START");
        // Both services must be registered before any screen is built, since a screen may bind
        // during setup.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.home_list);
        String[] classes = home.getResources().getStringArray(R.array.home_classes);
        for (int i = 0; i < classes.length; i++) {
            // The clicked view is null. Only the position and id are passed, both equal to the row
            // index.
            list.performItemClick(null, i, i);
            Intent opened = shadowOf(home).getNextStartedActivity();
            assertEquals(classes[i], opened.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(Activity.class.getClassLoader().loadClass(classes[i])
                    .asSubclass(Activity.class), opened).setup().get();
            // The adapter's item at i is the row label, and it must match the opened screen's
            // title.
            assertEquals(list.getAdapter().getItem(i), screen.getTitle().toString());
            screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            assertTrue(screen.isFinishing());
        }
    }

    /**
     * Registers the binder returned by onBind(null) for an intent with this action and an explicit
     * component. A screen's bindService with a matching intent then connects to this
     * already-created service.
     */
    private static void bind(Service service, String action) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, service.getClass()),
                new ComponentName(app, service.getClass()), service.onBind(null));
    }

    /**
     * A depth-first, pre-order walk, so texts keep the order of the view tree. Only TextViews that
     * are shown and non-empty are kept, and that includes buttons, which extend TextView.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

/*
 * Loading this class runs the static block once, which starts the local weather server and points
 * the JVM's plain-HTTP proxy at it, so every test that uses these helpers gets that server's
 * answers. launch() and start() build the launcher activity and then poll with await() until the
 * first fetch has shown a city or a toast. text(), image(), toolbar() and stored() then read the
 * result from the screen and from the "WeatherApp" preferences file.
 */
package com.lorlaria.tim.weatherapp.Weather;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import weatherapi.WeatherApiServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the weather API stand-in once, and starts and reads the app's screens under Robolectric.
 */
final class WeatherScreen {

    /** The never-ending AsyncAdTask loops of the tests' Weathers sleep here, not in AsyncTask's pool. */
    private static final ExecutorService TASKS = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable);
        // Daemon threads, so loops that never end don't keep the JVM alive after the tests.
        thread.setDaemon(true);
        return thread;
    });

    static {
        try {
            WeatherApiServer.start();
        } catch (IOException e) {
            // A static initializer can't throw a checked exception; if the server fails, the class
            // fails to load and every test using it errors.
            throw new UncheckedIOException(e);
        }
    }

    private WeatherScreen() {
    }

    /** Launches Weather with its tasks on a pool of their own and waits for the first fetch. */
    static Weather start() throws Exception {
        // A cached pool opens a new thread whenever all are busy, so loops left running by earlier
        // screens never hold up this screen's tasks.
        ShadowPausedAsyncTask.overrideExecutor(TASKS);
        return launch();
    }

    /** Launches the manifest's launcher activity, as the home screen does, and waits for its first fetch. */
    static Weather launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The activity class comes from the manifest's launcher entry; if it is not Weather, the
        // cast throws ClassCastException.
        Weather weather = (Weather) Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // A toast also ends the wait, so error cases such as an unknown city return with an empty
        // city text.
        await(() -> !text(weather, R.id.textViewCity).isEmpty() || ShadowToast.getLatestToast() != null);
        return weather;
    }

    /** Runs the main looper, as time goes by, until done or ten seconds have passed. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 20 ms give the ten seconds; the real sleep lets background threads get on,
        // and idleFor moves the paused main looper's clock ahead and runs what has become due.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Checked once more after the loop, so a success in the last round still counts.
        assertTrue("timed out", done.getAsBoolean());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The name of the drawable that the status image shows, or null before the first render. */
    static String image(Activity activity) {
        Drawable drawable = ((ImageView) activity.findViewById(R.id.imageViewStatus)).getDrawable();
        // getCreatedFromResId is the resource the drawable was loaded from, and its entry name is
        // the drawable's name, e.g. clearday.
        return drawable == null ? null : activity.getResources().getResourceEntryName(shadowOf(drawable).getCreatedFromResId());
    }

    static Toolbar toolbar(Weather weather) {
        return weather.findViewById(R.id.toolbar);
    }

    static SharedPreferences stored() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("WeatherApp", Context.MODE_PRIVATE);
    }
}

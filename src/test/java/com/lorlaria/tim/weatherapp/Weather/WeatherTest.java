/*
 * Runs the weather screen against the local server's city rows and checks what it shows and
 * stores: defaults, units and language taken from the "WeatherApp" preferences, the
 * id-to-text-and-image lookup, refresh by menu and by swipe, error toasts, the About dialog, and
 * the order of ad events. Most tests seed the preferences and then call start(), which launches
 * the app and waits for its first fetch. Expected texts follow from the server's answer for the
 * stored city, with Regensburg when none is stored.
 */
package com.lorlaria.tim.weatherapp.Weather;

import android.app.Dialog;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.DateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static com.lorlaria.tim.weatherapp.Weather.WeatherScreen.image;
import static com.lorlaria.tim.weatherapp.Weather.WeatherScreen.start;
import static com.lorlaria.tim.weatherapp.Weather.WeatherScreen.stored;
import static com.lorlaria.tim.weatherapp.Weather.WeatherScreen.text;
import static com.lorlaria.tim.weatherapp.Weather.WeatherScreen.toolbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    /** The stored sunrise and sunset decide between the day and the night image, as the app does. */
    private static String dayOrNight(String day, String night) {
        Date now = new Date();
        // Times are stored in seconds and Date takes milliseconds, hence * 1000; a missing key
        // reads as 0, the 1970 epoch, so with nothing stored now lies after both times and night
        // is chosen.
        boolean isDay = now.after(new Date(stored().getLong("sunriseUnformatted", 0) * 1000))
                && now.before(new Date(stored().getLong("sunsetUnformatted", 0) * 1000));
        return isDay ? day : night;
    }

    private static String time(String key) {
        // Uses the JVM's default locale and time zone; the screen's sunrise and sunset lines are
        // expected to match this format exactly.
        return DateFormat.getDateTimeInstance().format(new Date(stored().getLong(key, 0) * 1000));
    }

    @Test
    public void startShowsAndStoresTheWeatherOfRegensburgWhenNoCityIsStored() throws Exception {
        Weather weather = start();

        // The city text is three lines joined by the platform's separator: name and country,
        // temperature, pressure.
        String n = System.getProperty("line.separator");
        assertEquals("Regensburg, DE" + n + "2.50 °C" + n + "1021 hPa", text(weather, R.id.textViewCity));
        assertEquals("Temperature: 2.50 °C", text(weather, R.id.textViewDegrees));
        assertEquals("Pressure: 1021 hPa", text(weather, R.id.textViewPressure));
        assertEquals("Humidity: 86 %", text(weather, R.id.textViewHumidity));
        assertEquals("Wind: 12.96 km/h", text(weather, R.id.textViewWind));
        // The server places the row's 06:55 on today's UTC date, so the stored sunrise is that
        // instant in epoch seconds.
        assertEquals(LocalDate.now(ZoneOffset.UTC).atTime(LocalTime.of(6, 55)).toEpochSecond(ZoneOffset.UTC),
                stored().getLong("sunriseUnformatted", 0));
        assertEquals("Sunrise: " + time("sunriseUnformatted"), text(weather, R.id.textViewSunrise));
        assertEquals("Sunset: " + time("sunsetUnformatted"), text(weather, R.id.textViewSunset));
        assertTrue(text(weather, R.id.textViewLastUpdate).startsWith("Last update: "));
        assertEquals("Weather: Clear sky", text(weather, R.id.textViewDescription));
        // The expected image depends on the wall clock, so it is worked out from the same stored
        // times.
        assertEquals(dayOrNight("clearday", "clearnight"), image(weather));
        assertEquals("Weather", weather.getSupportActionBar().getTitle());

        assertEquals("Regensburg", stored().getString("city", null));
        assertEquals("DE", stored().getString("country", null));
        // Values are stored as shown, with their labels, not as bare numbers.
        assertEquals("Temperature: 2.50 °C", stored().getString("temperature", null));
        assertEquals("Wind: 12.96 km/h", stored().getString("windSpeed", null));
        assertEquals("Weather: Clear sky", stored().getString("description", null));
        assertEquals(image(weather), stored().getString("image", null));
        assertEquals(text(weather, R.id.textViewLastUpdate), stored().getString("dateUpdated", null));
    }

    @Test
    public void fahrenheitAndMilesPerHourWhenSet() throws Exception {
        // Set before start() so the very first fetch is rendered in these units.
        stored().edit().putString("metricsDegree", "Fahrenheit").putString("metricsSpeed", "mp/h").apply();
        Weather weather = start();

        // 2.50 °C in Fahrenheit: 2.5 × 9 / 5 + 32 = 36.5.
        assertEquals("Temperature: 36.50 °F", text(weather, R.id.textViewDegrees));
        assertTrue(text(weather, R.id.textViewCity).contains("36.50 °F"));
        // The same wind as 12.96 km/h: 12.96 / 1.609 ≈ 8.05.
        assertEquals("Wind: 8.05 mp/h", text(weather, R.id.textViewWind));
    }

    @Test
    public void germanLabelsTitleAndMenuWhenSet() throws Exception {
        stored().edit().putString("language", "Deutsch").apply();
        Weather weather = start();

        assertEquals("Wetter", weather.getSupportActionBar().getTitle());
        Menu menu = toolbar(weather).getMenu();
        assertEquals("Aktualisieren", menu.findItem(R.id.action_refresh).getTitle());
        assertEquals("Einstellungen", menu.findItem(R.id.action_settings).getTitle());
        assertEquals("Über", menu.findItem(R.id.action_about).getTitle());
        assertEquals("Temperatur: 2.50 °C", text(weather, R.id.textViewDegrees));
        assertEquals("Luftfeuchtigkeit: 86 %", text(weather, R.id.textViewHumidity));
        assertEquals("Wind: 12.96 km/h", text(weather, R.id.textViewWind));
        assertEquals("Sonnenaufgang: " + time("sunriseUnformatted"), text(weather, R.id.textViewSunrise));
        assertEquals("Wetter: Klar", text(weather, R.id.textViewDescription));
    }

    @Test
    public void weatherIdGivesTheTextAndTheDayOrNightImage() throws Exception {
        // The server matches names regardless of case and answers with the row's own spelling,
        // which then replaces the stored lower-case name.
        stored().edit().putString("city", "münchen").apply();
        Weather weather = start();

        assertEquals("München", stored().getString("city", null));
        assertEquals("Weather: Light rain", text(weather, R.id.textViewDescription));
        assertEquals(dayOrNight("showersday", "showersnight"), image(weather));
    }

    @Test
    public void dayOrNightFollowsTheStoredSunriseAndSunsetAndUnknownIdsFail() {
        // Built but not set up, so onCreate never runs and neither a fetch nor an ad loop starts;
        // only the lookup is exercised.
        Weather weather = Robolectric.buildActivity(Weather.class).get();
        long now = System.currentTimeMillis() / 1000;
        // Sunrise and sunset are offsets in seconds from now, or null for none stored; ids 799 and
        // 0 have no entry and give the localized failure text with the fail image.
        String[][] cases = {
                // sunrise, sunset, language, id: description, image
                {null, null, "English", "800", "Clear sky", "clearnight"},
                {"-3600", "3600", "English", "800", "Clear sky", "clearday"},
                {"3600", "7200", "English", "800", "Clear sky", "clearnight"},
                {"-7200", "-3600", "Deutsch", "601", "Schneefall", "snowscatterednight"},
                {"-3600", "3600", "German", "601", "Schneefall", "snowscatteredday"},
                {"-3600", "3600", "English", "799", "Failure", "fail"},
                {null, null, "Deutsch", "0", "Fehler", "fail"},
        };
        for (String[] c : cases) {
            // clear() drops the previous case's times, so a null row really has none stored.
            stored().edit().clear().putString("language", c[2]).apply();
            if (c[0] != null) {
                stored().edit().putLong("sunriseUnformatted", now + Long.parseLong(c[0]))
                        .putLong("sunsetUnformatted", now + Long.parseLong(c[1])).apply();
            }
            // Called by reflection under its exact name, so a rename breaks this test at run time,
            // not at compile time.
            DescriptionImagePair pair = ReflectionHelpers.callInstanceMethod(weather, "getDescriptionFromWheaterId",
                    ReflectionHelpers.ClassParameter.from(int.class, Integer.parseInt(c[3])));
            // The whole case is the message, so a failing row names itself.
            assertEquals(Arrays.toString(c), c[4] + " " + c[5], pair.getDescription() + " " + pair.getImage());
        }
    }

    @Test
    public void refreshAndSwipeFetchTheStoredCityAgain() throws Exception {
        // With AsyncTask's own executors, as the app runs.
        Weather weather = WeatherScreen.launch();

        stored().edit().putString("city", "München").apply();
        // Refresh is expected to read the stored city again, so changing it here is enough to see
        // a new fetch.
        assertTrue(toolbar(weather).getMenu().performIdentifierAction(R.id.action_refresh, 0));
        WeatherScreen.await(() -> text(weather, R.id.textViewCity).startsWith("München, DE"));

        stored().edit().putString("city", "Berlin").apply();
        SwipeRefreshLayout swipe = weather.findViewById(R.id.swipe_container);
        // The listener sits in SwipeRefreshLayout's private mListener; calling it acts as a
        // finished swipe and ties the test to that field name.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        WeatherScreen.await(() -> text(weather, R.id.textViewCity).startsWith("Berlin, DE"));
        assertEquals("Weather: Snow", text(weather, R.id.textViewDescription));
    }

    @Test
    public void anUnknownCityGivesTheLocalizedErrorToast() throws Exception {
        // No row is named Atlantis, so the server answers 404 and a toast appears instead of a
        // city.
        stored().edit().putString("city", "Atlantis").apply();
        Weather weather = start();
        assertEquals("The weather for this city could not be loaded.", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(weather, R.id.textViewCity));

        // The language changes without a restart, and the next error toast is expected in German.
        stored().edit().putString("language", "German").apply();
        toolbar(weather).getMenu().performIdentifierAction(R.id.action_refresh, 0);
        // Two toasts in all: one from start(), one from this refresh.
        WeatherScreen.await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Das Wetter für diese Stadt konnte nicht geladen werden.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aResponseWithoutAFieldShowsTheExceptionMessage() throws Exception {
        // The Zugspitze row has no wind speed, so the server leaves "speed" out of the wind object
        // and reading it fails with the message the toast shows.
        stored().edit().putString("city", "Zugspitze").apply();
        Weather weather = start();

        assertEquals("No value for speed", ShadowToast.getTextOfLatestToast());
        // What came before the missing field is shown and stored, what comes after it is not.
        assertEquals("Humidity: 60 %", text(weather, R.id.textViewHumidity));
        assertEquals("", text(weather, R.id.textViewWind));
        assertEquals(null, stored().getString("description", null));
    }

    @Test
    public void aboutShowsTheLocalizedTitleAndTheAppNameWithItsVersion() throws Exception {
        Weather weather = start();
        // Each pass sets the language before opening About; the message is the localized app name
        // followed by the version.
        for (String[] expected : new String[][] {{"English", "About", "Weather 1.0"}, {"Deutsch", "Über", "Wetter 1.0"}}) {
            stored().edit().putString("language", expected[0]).apply();
            toolbar(weather).getMenu().performIdentifierAction(R.id.action_about, 0);
            Dialog about = ShadowDialog.getLatestDialog();
            assertTrue(about.isShowing());
            assertEquals(expected[1], ((TextView) about.findViewById(R.id.alertTitle)).getText().toString());
            assertEquals(expected[2], ((TextView) about.findViewById(android.R.id.message)).getText().toString());
            about.dismiss();
        }
    }

    @Test
    public void aLoadedInterstitialIsShownBeforeEachMenuActionAndANewOneRequestedAfterItCloses() throws Exception {
        Weather weather = start();
        // At start one interstitial is loaded and shown, its close at once requests the next one,
        // and the banner comes last.
        assertEquals(Arrays.asList("interstitial loaded", "interstitial shown", "interstitial loaded", "banner requested"),
                adLog());
        for (int item : new int[] {R.id.action_refresh, R.id.action_settings, R.id.action_about}) {
            ShadowLog.clear();
            toolbar(weather).getMenu().performIdentifierAction(item, 0);
            // Each menu action shows the waiting interstitial; its close triggers one new load, so
            // each action gives exactly two messages.
            assertEquals(Arrays.asList("interstitial shown", "interstitial loaded"), adLog());
        }
    }

    @Test
    public void destroyingTheScreenEndsItsAdLoop() throws Exception {
        // Loops from earlier tests' screens may still run, so the count is compared with its value
        // before this screen was set up.
        long before = adLoops();
        ActivityController<Weather> controller = Robolectric.buildActivity(Weather.class).setup();
        WeatherScreen.await(() -> adLoops() == before + 1);
        controller.destroy();
        WeatherScreen.await(() -> adLoops() == before);
    }

    /** The threads that run an AsyncAdTask's loop, this test's and those of earlier tests' screens. */
    private static long adLoops() {
        // A thread counts while any frame on its stack belongs to the Weather.AsyncAdTask class
        // itself; classes nested in it have other names and don't count.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().equals(Weather.AsyncAdTask.class.getName()))).count();
    }

    private static List<String> adLog() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads")) {
            // The interstitial logs its unit id after "for"; cutting that part keeps the expected
            // lists free of the id.
            messages.add(item.msg.replace(" for your-interstitial-ad-unit-id", ""));
        }
        return messages;
    }
}

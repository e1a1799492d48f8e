/*
 * Drives the settings screen under Robolectric and checks three results of each choice: the
 * summary it gets, the value stored in the "WeatherApp" preferences under the app's own key
 * (city_name to city, country_list to country, degree_list to metricsDegree, speed_list to
 * metricsSpeed, language_list to language), and, for the language, that the open screen is
 * relabelled at once and again on a reopen. Every test goes through choose(), and every screen is
 * built with setup(), so it is created, started and resumed.
 */
package com.lorlaria.tim.weatherapp.Weather;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.lorlaria.tim.weatherapp.Weather.WeatherScreen.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsWeatherTest {

    /** Chooses a value as a person does: a tap on the preference, then on the value in its dialog. */
    private static Preference choose(SettingsWeather settings, String key, String value) {
        Preference preference = settings.findPreference(key);
        // The preference's order is used as its list position, which holds only while the screen
        // is a flat list in declaration order.
        settings.getPreferenceScreen().onItemClick(settings.getListView(), null, preference.getOrder(), 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (preference instanceof ListPreference) {
            // The value must be one of the list's values as they are now; after the switch to
            // German the English entry's value is "Englisch", so the test picks English by that
            // word.
            shadowOf(dialog).clickOnItem(((ListPreference) preference).findIndexOfValue(value));
        } else {
            ((EditTextPreference) preference).getEditText().setText(value);
            // The positive button commits the typed text, an empty text included; the screen is
            // then expected to keep the old city.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // A tap on a list item posts this to the dialog's window, where Robolectric leaves it.
        dialog.dismiss();
        // Idling the main looper runs the work the choice posted, so the summary and stored value
        // are in place when the caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return preference;
    }

    private static SettingsWeather open() {
        return Robolectric.buildActivity(SettingsWeather.class).setup().get();
    }

    @Test
    public void choicesAreStoredAndShownTheLanguageRelabelsAndUpReturns() throws Exception {
        // The screen is opened from the weather screen's settings menu item, and the intent it
        // starts is reused to build the settings activity.
        Weather weather = WeatherScreen.start();
        WeatherScreen.toolbar(weather).getMenu().performIdentifierAction(R.id.action_settings, 0);
        Intent intent = shadowOf(weather).getNextStartedActivity();
        SettingsWeather settings = Robolectric.buildActivity(SettingsWeather.class, intent).setup().get();

        assertTrue(settings.getSupportActionBar().isShowing());
        assertEquals("Weather", settings.getSupportActionBar().getTitle());
        // Five rows, one per key this test chooses.
        assertEquals(5, settings.getListView().getAdapter().getCount());

        assertEquals("Berlin", choose(settings, "city_name", "Berlin").getSummary());
        assertEquals("Austria", choose(settings, "country_list", "AT").getSummary());
        assertEquals("Fahrenheit", choose(settings, "degree_list", "Fahrenheit").getSummary());
        assertEquals("mp/h", choose(settings, "speed_list", "mp/h").getSummary());
        assertEquals("Berlin", stored().getString("city", null));
        assertEquals("AT", stored().getString("country", null));
        assertEquals("Fahrenheit", stored().getString("metricsDegree", null));
        assertEquals("mp/h", stored().getString("metricsSpeed", null));

        // The stored value is "German" while the summary reads "Deutsch", already in the new
        // language; the title, the city label and the list's own entries switch to German too.
        assertEquals("Deutsch", choose(settings, "language_list", "German").getSummary());
        assertEquals("German", stored().getString("language", null));
        assertEquals("Wetter", settings.getSupportActionBar().getTitle());
        assertEquals("Stadt", settings.findPreference("city_name").getTitle());
        assertEquals("Englisch", ((ListPreference) settings.findPreference("language_list")).getEntries()[0]);

        // The German list stores "Englisch" for English, and the screen is still expected to turn
        // back to English, so both spellings have to work as a language.
        assertEquals("English", choose(settings, "language_list", "Englisch").getSummary());
        assertEquals("Englisch", stored().getString("language", null));
        assertEquals("Weather", settings.getSupportActionBar().getTitle());
        assertEquals("City", settings.findPreference("city_name").getTitle());

        // Clicks every ImageButton child of the toolbar, where the Up arrow sits, and expects the
        // activity to finish.
        Toolbar bar = settings.findViewById(R.id.action_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                bar.getChildAt(i).performClick();
            }
        }
        assertTrue(settings.isFinishing());
    }

    @Test
    public void firstOpenStoresTheDefaultsAndAReopenKeepsTheChosenLanguage() {
        // Opened with nothing stored, so the screen itself writes the defaults; the city field
        // shows Regensburg, but no stored city is checked.
        SettingsWeather settings = open();
        assertEquals("DE", stored().getString("country", null));
        assertEquals("Celsius", stored().getString("metricsDegree", null));
        assertEquals("km/h", stored().getString("metricsSpeed", null));
        assertEquals("English", stored().getString("language", null));
        assertEquals("Germany", settings.findPreference("country_list").getSummary());
        assertEquals("Regensburg", ((EditTextPreference) settings.findPreference("city_name")).getText());

        // On the reopen the list's value is expected to be "Deutsch" although "German" was stored,
        // and the title and labels come up in German.
        choose(settings, "language_list", "German");
        SettingsWeather reopened = open();
        assertEquals("Wetter", reopened.getSupportActionBar().getTitle());
        assertEquals("Sprache", reopened.findPreference("language_list").getTitle());
        assertEquals("Deutsch", ((ListPreference) reopened.findPreference("language_list")).getValue());
    }

    @Test
    public void anEmptyCityIsNeitherStoredNorShown() {
        SettingsWeather settings = open();
        choose(settings, "city_name", "Berlin");
        // The empty text is committed through the dialog, yet both the summary and the stored city
        // stay Berlin.
        assertEquals("Berlin", choose(settings, "city_name", "").getSummary());
        assertEquals("Berlin", stored().getString("city", null));
    }
}

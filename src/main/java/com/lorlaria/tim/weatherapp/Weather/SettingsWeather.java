/*
 * Runs the weather app's settings screen for city, country, temperature unit, speed unit and
 * language. It copies each changed value into the private "WeatherApp" preferences file under its
 * own key: city, country, metricsDegree, metricsSpeed or language. onCreate inflates the screen
 * and attaches one shared change listener to each preference. It then calls that listener once
 * with the value already held in the default preferences. After that it loads the widgets from the
 * "WeatherApp" file and applies German or English titles. The widget fields are only assigned
 * after this binding, so listener code that touches them checks for null first.
 */
package com.lorlaria.tim.weatherapp.Weather;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

public class SettingsWeather extends AppCompatPreferenceActivity {


    /**
     * Stays null until onCreate looks the widgets up, which happens after the first listener
     * calls.
     */
    private EditTextPreference cityName;
    private ListPreference countryList, degreeList, speedList, languageList;

    private boolean isXLargeTablet(Context context) {
        // Masks out the screen-size bits of the layout and compares them by order, so only the
        // extra-large size passes.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    private boolean isSimplePreferences(Context context) {
        // True when running below Honeycomb or on any screen smaller than extra-large.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB|| !isXLargeTablet(context);
    }

    //listener that writes the changed setting to the preferences and shows it as the summary
    private Preference.OnPreferenceChangeListener preferenceValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // The value is never null on the first call, because bindPreferenceSummaryToValue
            // passes an empty string when nothing is stored.
            String stringValue = value.toString();
            //if the preference is a list preference/spinner write its data to the sharedPreferences
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // Returns -1 when the value is not one of the entry values. An example is the
                // empty string from a first launch, and in that case the summary below is cleared
                // to null.
                int prefIndex = listPreference.findIndexOfValue(stringValue);
                if (listPreference.getKey().equals("country_list")) {
                    //write the data to the sharedPreferences
                    getSharedPreferences("WeatherApp", MODE_PRIVATE).edit().remove("country").putString("country", stringValue).apply();
                    preference.setSummary(prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null);
                    //when the preference is the degreeList or the speedList write the data as above
                } else if (listPreference.getKey().equals("degree_list")) {
                    getSharedPreferences("WeatherApp", MODE_PRIVATE).edit().remove("metricsDegree").putString("metricsDegree", stringValue).apply();
                    preference.setSummary(prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null);

                } else if (listPreference.getKey().equals("speed_list")) {
                    getSharedPreferences("WeatherApp", MODE_PRIVATE).edit().remove("metricsSpeed").putString("metricsSpeed", stringValue).apply();
                    preference.setSummary(prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null);
                    //when the preference is the languageList do something diffrent, because the app
                    // should change its title language
                } else if (listPreference.getKey().equals("language_list")) {
                    //write the data to the sharedPreferences
                    getSharedPreferences("WeatherApp", MODE_PRIVATE).edit().remove("language").putString("language", stringValue).apply();
                    // Both spellings are accepted because the language list shows its names in the
                    // current language. After switching to German, the stored value reads
                    // "Deutsch" rather than "German".
                    if (stringValue.equals("German")||stringValue.equals("Deutsch")) {
                        //write all prefernces in the selected language
                        getSupportActionBar().setTitle(R.string.de_app_name);
                        // During the first binding in onCreate these fields are still null, so
                        // this relabeling is skipped and done later in onCreate instead.
                        if (cityName != null) {
                            cityName.setTitle(R.string.de_city_name);
                            cityName.setDialogTitle(R.string.de_city_name);
                        }
                        if (countryList != null) {
                            countryList.setTitle(R.string.de_country_prompt);
                            countryList.setDialogTitle(R.string.de_country_prompt);
                        }
                        if (degreeList != null) {
                            degreeList.setTitle(R.string.de_degree_prompt);
                            degreeList.setDialogTitle(R.string.de_degree_prompt);
                        }
                        if (speedList != null) {
                            speedList.setTitle(R.string.de_speed_prompt);
                            speedList.setDialogTitle(R.string.de_speed_prompt);
                        }
                        if (languageList != null) {
                            languageList.setTitle(R.string.de_language_prompt);
                            languageList.setDialogTitle(R.string.de_language_prompt);
                            // Entries and entry values come from the same array, so the text the
                            // user sees is also the value that gets stored.
                            languageList.setEntries(getResources().getStringArray(R.array.de_language_array));
                            languageList.setEntryValues(getResources().getStringArray(R.array.de_language_array));
                            languageList.setDefaultValue("Deutsch");
                            // The value is reset to the new language's own name, so reopening the
                            // list highlights the matching entry in the swapped array.
                            languageList.setValue("Deutsch");
                            languageList.setSummary("Deutsch");
                        }
                    } else {
                        //write all prefernces in the selected language
                        getSupportActionBar().setTitle(R.string.en_app_name);
                        if (cityName != null) {
                            cityName.setTitle(R.string.en_city_name);
                            cityName.setDialogTitle(R.string.en_city_name);
                        }
                        if (countryList != null) {
                            countryList.setTitle(R.string.en_country_prompt);
                            countryList.setDialogTitle(R.string.en_country_prompt);
                        }
                        if (degreeList != null) {
                            degreeList.setTitle(R.string.en_degree_prompt);
                            degreeList.setDialogTitle(R.string.en_degree_prompt);
                        }
                        if (speedList != null) {
                            speedList.setTitle(R.string.en_speed_prompt);
                            speedList.setDialogTitle(R.string.en_speed_prompt);
                        }
                        if (languageList != null) {
                            languageList.setTitle(R.string.en_language_prompt);
                            languageList.setDialogTitle(R.string.en_language_prompt);
                            languageList.setEntries(getResources().getStringArray(R.array.en_language_array));
                            languageList.setEntryValues(getResources().getStringArray(R.array.en_language_array));
                            languageList.setDefaultValue("English");
                            languageList.setValue("English");
                            languageList.setSummary("English");
                        }
                    }
                    preference.setSummary(prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null);
                }
                //if the preference is a edit text preference/displays the location
            } else if (preference instanceof EditTextPreference) {
                EditTextPreference editTextPreference = (EditTextPreference) preference;
                if (editTextPreference.getKey().equals("city_name")) {
                    // An empty city is ignored here. The previous city stays in the "WeatherApp"
                    // file and the summary keeps its old text.
                    if (!stringValue.equals("")) {
                        getSharedPreferences("WeatherApp", MODE_PRIVATE).edit().remove("city").putString("city", stringValue).apply();
                        preference.setSummary(stringValue);
                    }     }   }
            // Returning true accepts every change, so the preference also saves its value in its
            // own default storage. This includes an empty city and unhandled keys. The language
            // list is refused, as it has already set its value in the new language above.
            return preference != languageList; }
    };

    /**
     * The direct call brings the summary and the "WeatherApp" copy in line with the stored value
     * at start. Its return value is discarded, so no value is refused here.
     */
    private void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(preferenceValueListener);
        // Trigger the listener immediately with the preference's
        // current value.
        preferenceValueListener.onPreferenceChange(preference,PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
    }

    // initiate all the stuff from above
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The action bar may be missing, so only the Up arrow is guarded. The titles set later
        // assume it exists.
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The preferences must be inflated before findPreference can return them for binding.
        addPreferencesFromResource(R.xml.settings_weather);
        // Bind the summaries of the EditText/List preferences
        // to their values. When their values change, their summaries are
        // updated to reflect the new value.
        bindPreferenceSummaryToValue(findPreference("city_name"));
        bindPreferenceSummaryToValue(findPreference("country_list"));
        bindPreferenceSummaryToValue(findPreference("degree_list"));
        bindPreferenceSummaryToValue(findPreference("speed_list"));
        bindPreferenceSummaryToValue(findPreference("language_list"));

        // These are assigned after binding, so the listener calls above ran with null fields.
        cityName = (EditTextPreference) findPreference("city_name");
        countryList = (ListPreference) findPreference("country_list");
        degreeList = (ListPreference) findPreference("degree_list");
        speedList = (ListPreference) findPreference("speed_list");
        languageList = (ListPreference) findPreference("language_list");
        // Shows the city from the "WeatherApp" file, or Regensburg when none is stored there.
        cityName.setText(getSharedPreferences("WeatherApp", MODE_PRIVATE).getString("city", "Regensburg"));
        // This only gives a default for the list. It does not change a value the list has already
        // loaded.
        countryList.setDefaultValue(getSharedPreferences("WeatherApp", MODE_PRIVATE).getString("country", "DE"));
        degreeList.setDefaultValue(getSharedPreferences("WeatherApp", MODE_PRIVATE).getString("metricsDegree", "Celsius"));
        speedList.setDefaultValue(getSharedPreferences("WeatherApp", MODE_PRIVATE).getString("metricsSpeed", "km/h"));
        // A stored "German" or "Deutsch" selects the German titles. Any other value, including a
        // missing one that defaults to "English", falls through to English.
        if (getSharedPreferences("WeatherApp", MODE_PRIVATE).getString("language", "English").equals("German")||getSharedPreferences("WeatherApp", MODE_PRIVATE).getString("language", "English").equals("Deutsch")) {
            actionBar.setTitle(R.string.de_app_name);
            cityName.setTitle(R.string.de_city_name);
            cityName.setDialogTitle(R.string.de_city_name);
            countryList.setTitle(R.string.de_country_prompt);
            countryList.setDialogTitle(R.string.de_country_prompt);
            degreeList.setTitle(R.string.de_degree_prompt);
            degreeList.setDialogTitle(R.string.de_degree_prompt);
            speedList.setTitle(R.string.de_speed_prompt);
            speedList.setDialogTitle(R.string.de_speed_prompt);
            languageList.setTitle(R.string.de_language_prompt);
            languageList.setDialogTitle(R.string.de_language_prompt);
            // The list's labels and values are swapped to German names, so the listener receives
            // "Deutsch" or "Englisch"-style values from this array. That is why it checks for both
            // spellings.
            languageList.setEntries(getResources().getStringArray(R.array.de_language_array));
            languageList.setEntryValues(getResources().getStringArray(R.array.de_language_array));
            languageList.setDefaultValue("Deutsch");
            languageList.setValue("Deutsch");
            languageList.setSummary("Deutsch");
        }
        else {
            actionBar.setTitle(R.string.en_app_name);
            cityName.setTitle(R.string.en_city_name);
            cityName.setDialogTitle(R.string.en_city_name);
            countryList.setTitle(R.string.en_country_prompt);
            countryList.setDialogTitle(R.string.en_country_prompt);
            degreeList.setTitle(R.string.en_degree_prompt);
            degreeList.setDialogTitle(R.string.en_degree_prompt);
            speedList.setTitle(R.string.en_speed_prompt);
            speedList.setDialogTitle(R.string.en_speed_prompt);
            languageList.setTitle(R.string.en_language_prompt);
            languageList.setDialogTitle(R.string.en_language_prompt);
            languageList.setEntries(getResources().getStringArray(R.array.en_language_array));
            languageList.setEntryValues(getResources().getStringArray(R.array.en_language_array));
            languageList.setDefaultValue("English");
            languageList.setValue("English");
            languageList.setSummary("English");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up/Home item is handled here. Every other item goes to the superclass.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up acts like the back button, so it closes this screen and returns to the one
                // that opened it.
                super.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // show two panes only on extra large screens
    @Override
    public boolean onIsMultiPane() {
        // On its own, isXLargeTablet(this) ignores the API level. Combining it with the second
        // check means two panes need both an extra-large screen and Honeycomb or later. For
        // example, an extra-large screen below Honeycomb gets a single pane.
        return isXLargeTablet(this) && !isSimplePreferences(this);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only the exact PreferenceFragment class name is accepted. The name of a subclass would
        // be rejected.
        return PreferenceFragment.class.getName().equals(fragmentName);
    }
}

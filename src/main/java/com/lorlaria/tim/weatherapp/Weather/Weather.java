/*
 * Shows the current weather for one stored city. The data comes from the OpenWeatherMap
 * current-weather endpoint and is drawn into text views and a status image, in German or English
 * according to the stored language setting. AsyncJsonTask calls getJSON in the background, keeps
 * the parsed object in the shared json field and posts renderWeather to the UI thread.
 * renderWeather formats each value, writes it into a view and saves the same text in the
 * "WeatherApp" preferences. It saves sunrise and sunset first, because getDescriptionFromWheaterId
 * reads them back to choose a day or night picture. Fetches start from onCreate, a swipe or the
 * refresh item, alongside a banner, an interstitial and a once-a-minute ad loop.
 */
package com.lorlaria.tim.weatherapp.Weather;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;
import java.util.Random;

import org.json.JSONObject;

/**
 * The activity holds one set of views, looked up once in onCreate. It also holds one json field
 * that AsyncJsonTask writes and renderWeather reads. The other shared state is the "WeatherApp"
 * preferences file. It holds the inputs (city, language, metricsDegree, metricsSpeed) and also
 * every formatted output that renderWeather produces, so the file doubles as a record of the last
 * successful render.
 */
public class Weather extends AppCompatActivity {

    /**
     * Kept so that renderWeather can retitle the refresh, settings and about items after a fetch.
     * It stays null until onCreateOptionsMenu has run. A fetch can finish before that, which is
     * why renderWeather checks it for null before touching the items.
     */
    private Menu menu;
    /**
     * Assigned in onCreate before the first AsyncJsonTask starts, so renderWeather can write into
     * them. The city view is special: renderWeather first sets it to "name, country" and then
     * appends the temperature and pressure on extra lines.
     */
    private TextView cityField, lastUpdateField, temperatureField, descriptionField, pressureField,
            humidityField, sunriseField, sunsetField, windSpeedField;
    /**
     * Its refresh listener, set in onCreate, starts a new fetch and hides the spinner again right
     * away.
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Receives the drawable named by the image part of the DescriptionImagePair. When that name is
     * empty, it gets the "fail" drawable instead.
     */
    private ImageView statusField;
    /**
     * Written on AsyncJsonTask's background thread with the result of getJSON, which is either a
     * parsed object whose "cod" was 200 or null. renderWeather reads it on the UI thread, and the
     * task posts renderWeather only after it has seen a non-null value.
     */
    private JSONObject json;
    /**
     * An interstitial built in onCreate. After each close, its listener loads a new ad. Every show
     * site checks isLoaded before calling show, so nothing is shown while a load is still pending.
     */
    private InterstitialAd ad;
    /**
     * A banner that gets a single AdRequest in onCreate. Nothing else in the activity touches it
     * afterwards.
     */
    private AdView adView;
    /** The running AsyncAdTask, cancelled in onDestroy. */
    private AsyncTask<Long, Integer, Long> adTask;

    /**
     * Gibt einen zufälligen API-Key für die openweathermap API aus.
     * @return Der API-Key
     */
    private String getRandomApiKey() {
        // A new generator is created on every call, so each request draws its key on its own,
        // without any state carried over from the previous pick.
        Random rand = new Random();
        // nextInt(20) returns 0 to 19, so adding 1 gives 1 to 20, each with the same chance. For
        // example, a draw of 0 selects api_key_1 and a draw of 19 selects api_key_20.
        int randomNum = rand.nextInt(20) + 1;
        // Each number from 1 to 20 maps to exactly one string resource. The key is read from
        // resources on every call, not cached.
        switch (randomNum) {
            case 1:
                return getResources().getString(R.string.api_key_1);
            case 2:
                return getResources().getString(R.string.api_key_2);
            case 3:
                return getResources().getString(R.string.api_key_3);
            case 4:
                return getResources().getString(R.string.api_key_4);
            case 5:
                return getResources().getString(R.string.api_key_5);
            case 6:
                return getResources().getString(R.string.api_key_6);
            case 7:
                return getResources().getString(R.string.api_key_7);
            case 8:
                return getResources().getString(R.string.api_key_8);
            case 9:
                return getResources().getString(R.string.api_key_9);
            case 10:
                return getResources().getString(R.string.api_key_10);
            case 11:
                return getResources().getString(R.string.api_key_11);
            case 12:
                return getResources().getString(R.string.api_key_12);
            case 13:
                return getResources().getString(R.string.api_key_13);
            case 14:
                return getResources().getString(R.string.api_key_14);
            case 15:
                return getResources().getString(R.string.api_key_15);
            case 16:
                return getResources().getString(R.string.api_key_16);
            case 17:
                return getResources().getString(R.string.api_key_17);
            case 18:
                return getResources().getString(R.string.api_key_18);
            case 19:
                return getResources().getString(R.string.api_key_19);
            case 20:
                return getResources().getString(R.string.api_key_20);
            default:
                return getResources().getString(R.string.api_key_1);

        }
    }

    /**
     * Gibt ein JSONObject für den angegebenen Stadtnamen aus.
     * @param city Der Stadtname für den ein JSONObject ausgegeben werden soll
     * @return Das JSONObject für den übergebenen Stadtnamen
     */
    private JSONObject getJSON(String city){
        // Everything that can fail here ends in the catch below and returns null: the URL, the
        // connection, an HTTP error status (getInputStream throws for those), unreadable or
        // non-JSON text, or a missing "cod" field. Callers therefore only ever see a successful
        // parsed object or null.
        try {
            // The city is URL-encoded as UTF-8 so that spaces and umlauts survive in the query,
            // e.g. "Bad Tölz" becomes "Bad+T%C3%B6lz". units=metric makes temp arrive in Celsius,
            // and wind speed in m/s, which the conversions in renderWeather rely on. Each call may
            // pick a different key.
            URL url = new URL("http://api.openweathermap.org/data/2.5/weather?q=" + URLEncoder.encode(city, "UTF-8") + "&units=metric&APPID=" + getRandomApiKey());
            // openConnection only prepares the request. The network exchange happens when
            // getInputStream is called inside the try-with-resources below.
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            // Starts with room for 4096 characters and grows on its own if the response is longer.
            StringBuilder json = new StringBuilder(4096);
            // The reader is closed and the connection released also when reading fails.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                String tmp;
                // readLine drops the line ends, so each line is appended with "\n". JSON treats
                // that newline as whitespace, so parsing is unaffected.
                while ((tmp = reader.readLine()) != null)
                    json.append(tmp).append("\n");
            } finally {
                connection.disconnect();
            }

            // The whole body must be one JSON object. Any other text makes the constructor throw a
            // JSONException, which the outer catch turns into null.
            JSONObject data = new JSONObject(json.toString());

            // The service puts its own status in "cod". getInt also accepts a numeric string such
            // as "200". Any value other than 200 is treated like a failure and returns null.
            if (data.getInt("cod") != 200) {
                return null;
            }

            // Only this path returns a real object. AsyncJsonTask uses non-null as its sign to
            // post renderWeather.
            return data;
        }
        catch (Exception e) {
            // Swallows the cause. The caller cannot tell a network error from a bad city name, and
            // shows one generic error toast for both.
            return null;
        }
    }

    /**
     * Rendert die Daten des JSONObjektes in die Descriptors der Daten.
     */
    private void renderWeather() {
        // Any missing key or wrong type in the response throws a JSONException. The catch at the
        // end then shows the exception message as a toast. Views and preferences written before
        // the throw keep their new values, while later ones keep whatever they held before.
        try {
            // The condition id comes from the first element of the "weather" array. An empty array
            // throws and ends in the toast.
            JSONObject details = json.getJSONArray("weather").getJSONObject(0);
            // "main" supplies temp, pressure and humidity. "wind" supplies speed. Both are looked
            // up once and reused by both language branches.
            JSONObject main = json.getJSONObject("main");
            JSONObject wind = json.getJSONObject("wind");
            // The date and time format follows the device locale. All five time texts below
            // (sunrise, sunset and last update) use this one formatter.
            DateFormat df = DateFormat.getDateTimeInstance();

            // Overwrites the stored city with the name the service returned. Every later fetch
            // then queries that returned name rather than the text first entered. Each chained
            // remove is followed by a put of the same key, so the key ends up holding the new
            // value.
            getSharedPreferences("WeatherApp", MODE_PRIVATE).edit().remove("city").putString("city", json.getString("name")).apply();
            // The country code comes from the "sys" object, which also supplies sunrise and sunset
            // below.
            getSharedPreferences("WeatherApp", MODE_PRIVATE).edit().remove("country").putString("country", json.getJSONObject("sys").getString("country")).apply();

            // Sets the city line afresh on every render. The temperature branch below appends to
            // this text, so the appended lines never pile up across refreshes.
            cityField.setText(json.getString("name") + ", " + json.getJSONObject("sys").getString("country"));
            // The values "German" and "Deutsch" both select German. Every other value, including
            // the default "English", falls to the else branch. Both branches perform the same
            // steps in the same order and differ only in the de_ or en_ string resources. A change
            // to one branch needs the same change in the other.
            if (getSharedPreferences("WeatherApp", MODE_PRIVATE).getString("language", "English").equals("German") || getSharedPreferences("WeatherApp", MODE_PRIVATE).getString("language", "English").equals("Deutsch")) {
                // The title was set to the English name in onCreate. It switches here once the
                // language is known to be German.
                getSupportActionBar().setTitle(R.string.de_app_name);

                // On a fetch that finishes before the menu exists, the titles are skipped here.
                // onCreateOptionsMenu sets the German titles itself when it runs later.
                if (menu != null) {
                    menu.findItem(R.id.action_refresh).setTitle(getResources().getString(R.string.de_action_refresh));
                    menu.findItem(R.id.action_settings).setTitle(getResources().getString(R.string.de_action_settings));
                    menu.findItem(R.id.action_about).setTitle(getResources().getString(R.string.de_action_about));
                }

                // The raw epoch seconds are saved before the description lookup further down.
                // getDescriptionFromWheaterId reads exactly these two keys to decide between day
                // and night images, so this save must stay ahead of that call.
                getSharedPreferences("WeatherApp", MODE_PRIVATE).edit().remove("sunriseUnformatted").putLong("sunriseUnformatted", json.getJSONObject("sys").getLong("sunrise")).apply();
                // The service gives seconds, but Date takes milliseconds, hence the factor of
                // 1000: 1500000000 s becomes 1500000000000 ms. The product is a long, so realistic
                // timestamps cannot overflow.
                getSharedPreferences("WeatherApp", MODE_PRIVATE).edit().remove("sunrise").putString("sunrise", getResources().getString(R.string.de_date_sunrise) + " " +
                        df.format(new Date(json.getJSONObject("sys").getLong("sunrise") * 1000))).apply();
                // The view gets exactly the text that was just stored, so the preferences and the
                // screen match.
                sunriseField.setText(getResources().getString(R.string.de_date_sunrise) + " " +
                        df.format(new Date(json.getJSONObject("sys").getLong("sunrise") * 1000)));

                // Same pattern as sunrise. The raw seconds are saved for the day/night test, and
                // the formatted text is saved for display.
                getSharedPreferences("WeatherApp", MODE_PRIVATE).edit().remove("sunsetUnformatted").putLong("sunsetUnformatted", json.getJSONObject("sys").getLong("sunset")).apply();
                getSharedPreferences("WeatherApp", MODE_PRIVATE).edit().remove("sunset").putString("sunset", getResources().getString(R.string.de_date_sunset) + " " +
                        df.format(new Date(json.getJSONObject("sys").getLong("sunset") * 1000))).apply();
                sunsetField.setText(getResources().getString(R.string.de_date_sunset) + " " +
                        df.format(new Date(json.getJSONObject("sys").getLong("sunset") * 1000)));

                // The humidity is taken with getString, so the service's number appears
                // unformatted, followed by " %". A value of 82 gives the label, then "82 %".
                getSharedPreferences("WeatherApp", MODE_PRIVATE).edit().remove("humidity").putString("humidity", getResources().getString(R.string.de_humidity) + " " + main.getString("humidity") + " %").apply();
                humidityField.setText(getResources().getString(R.string.de_humidity) + " " + main.getString("humidity") + " %");

                // The pressure is also shown as received, followed by " hPa". The same number is
                // appended to the city line further down.
                getSharedPreferences("WeatherApp", MODE_PRIVATE).edit().remove("pressure").putString("pressure", getResources().getString(R.string.de_pressure) + " " + main.getString("pressure") + " hPa").apply();
                pressureField.setText(getResources().getString(R.string.de_pressure) + " " + main.getString("pressure") + " hPa");

                // "Celsius" is the default. Any other stored value, not only a Fahrenheit one,
                // takes the conversion branch.
                if (getSharedPreferences("WeatherApp", MODE_PRIVATE).getString("metricsDegree", "Celsius").equals("Celsius")) {
                    // The request asked for metric units, so temp is already in Celsius. "%.2f"
                    // rounds to two places with the default locale's decimal mark: 21.456 becomes
                    // "21.46", or "21,46" under a German locale.
                    getSharedPreferences("WeatherApp", MODE_PRIVATE).edit().remove("temperature").putString("temperature", getResources().getString(R.string.de_temperature) + " " +
                            String.format("%.2f", main.getDouble("temp")) + " °C").apply();
                    temperatureField.setText(getResources().getString(R.string.de_temperature) + " " +
                            String.format("%.2f", main.getDouble("temp")) + " °C");

                    // Appends the temperature and pressure on two more lines under "name,
                    // country", using the system line separator. The line takes the form
                    // "Regensburg, DE", then "21.46 °C", then "1013 hPa".
                    cityField.setText(cityField.getText() + System.getProperty("line.separator") + String.format("%.2f", main.getDouble("temp")) + " °C"
                            + System.getProperty("line.separator") + main.getString("pressure") + " hPa");
                } else {
                    // Converts Celsius to Fahrenheit as °C × 1.8 + 32. For example, 20 becomes 20
                    // × 1.8 + 32 = 68, shown as "68.00 °F".
                    getSharedPreferences("WeatherApp", MODE_PRIVATE).edit().remove("temperature").putString("temperature", getResources().getString(R.string.de_temperature) + " " +
                            String.format("%.2f", (main.getDouble("temp") * 1.8) + 32) + " °F").apply();
                    temperatureField.setText(getResources().getString(R.string.de_temperature) + " " +
                            String.format("%.2f", (main.getDouble("temp") * 1.8) + 32) + " °F");

                    // The city line gets the Fahrenheit figure, so it always shows the same unit
                    // as the temperature view.
                    cityField.setText(cityField.getText() + System.getProperty("line.separator") + String.format("%.2f", (main.getDouble("temp") * 1.8) + 32) + " °F"
                            + System.getProperty("line.separator") + main.getString("pressure") + " hPa");
                }

                // units=metric sends the wind speed in m/s: * 3.6 gives km/h, and km/h / 1.609344
                // gives mp/h.
                if (getSharedPreferences("WeatherApp", MODE_PRIVATE).getString("metricsSpeed", "km/h").equals("km/h")) {
                    // Turns m/s into km/h. For example, 5 m/s × 3.6 = 18, shown as "18.00 km/h".
                    getSharedPreferences("WeatherApp", MODE_PRIVATE).edit().remove("windSpeed").putString("windSpeed", getResources().getString(R.string.de_wind) + " " +
                            String.format("%.2f", wind.getDouble("speed") * 3.6) + " km/h").apply();
                    windSpeedField.setText(getResources().getString(R.string.de_wind) + " " +
                            String.format("%.2f", wind.getDouble("speed") * 3.6) + " km/h");
                } else {
                    // Any value other than "km/h" lands here. For example, 5 m/s × 3.6 = 18 km/h,
                    // and 18 / 1.609344 ≈ 11.18, shown as "11.18 mp/h".
                    getSharedPreferences("WeatherApp", MODE_PRIVATE).edit().remove("windSpeed").putString("windSpeed", getResources().getString(R.string.de_wind) + " " +
                            String.format("%.2f", wind.getDouble("speed") * 3.6 / 1.609344) + " mp/h").apply();
                    windSpeedField.setText(getResources().getString(R.string.de_wind) + " " +
                            String.format("%.2f", wind.getDouble("speed") * 3.6 / 1.609344) + " mp/h");
                }

                // "dt" is the time the service gives for the reading, in seconds like sunrise and
                // sunset. It is not the moment the fetch ran.
                getSharedPreferences("WeatherApp", MODE_PRIVATE).edit().remove("dateUpdated").putString("dateUpdated", getResources().getString(R.string.de_date_update) + " " +
                        df.format(new Date(json.getLong("dt") * 1000))).apply();
                lastUpdateField.setText(getResources().getString(R.string.de_date_update) + " " +
                        df.format(new Date(json.getLong("dt") * 1000)));

                // Runs after the sunrise and sunset seconds were saved above, so its day/night
                // test uses this response's times and not those of the previous fetch.
                DescriptionImagePair result = getDescriptionFromWheaterId(details.getInt("id"));
                getSharedPreferences("WeatherApp", MODE_PRIVATE).edit().remove("description").putString("description", getResources().getString(R.string.de_description) + " " +
                        result.getDescription()).apply();
                descriptionField.setText(getResources().getString(R.string.de_description) + " " +
                        result.getDescription());

                // The drawable name is saved even when it is empty. The view below shows "fail" in
                // that case.
                getSharedPreferences("WeatherApp", MODE_PRIVATE).edit().remove("image").putString("image", result.getImage()).apply();
                // getIdentifier returns 0 for a name with no matching drawable. Looking up 0
                // throws Resources.NotFoundException, which also ends in the toast in the catch.
                if (result.getImage().equals("")) {
                    statusField.setImageDrawable(ResourcesCompat.getDrawable(getResources(), getResources().getIdentifier("fail", "drawable", getPackageName()), null));
                } else {
                    statusField.setImageDrawable(ResourcesCompat.getDrawable(getResources(), getResources().getIdentifier(result.getImage(), "drawable", getPackageName()), null));
                }
            } else {
                // The English branch repeats the German steps with en_ resources, including the
                // raw-time saves ahead of the description lookup.
                getSupportActionBar().setTitle(R.string.en_app_name);

                // Same null check as the German branch. A fetch can finish before
                // onCreateOptionsMenu has stored the menu.
                if (menu != null) {
                    menu.findItem(R.id.action_refresh).setTitle(getResources().getString(R.string.en_action_refresh));
                    menu.findItem(R.id.action_settings).setTitle(getResources().getString(R.string.en_action_settings));
                    menu.findItem(R.id.action_about).setTitle(getResources().getString(R.string.en_action_about));
                }

                // These raw seconds must be stored before getDescriptionFromWheaterId runs further
                // down, for the same day/night reason as in the German branch.
                getSharedPreferences("WeatherApp", MODE_PRIVATE).edit().remove("sunriseUnformatted").putLong("sunriseUnformatted", json.getJSONObject("sys").getLong("sunrise")).apply();
                getSharedPreferences("WeatherApp", MODE_PRIVATE).edit().remove("sunrise").putString("sunrise", getResources().getString(R.string.en_date_sunrise) + " " +
                        df.format(new Date(json.getJSONObject("sys").getLong("sunrise") * 1000))).apply();
                sunriseField.setText(getResources().getString(R.string.en_date_sunrise) + " " +
                        df.format(new Date(json.getJSONObject("sys").getLong("sunrise") * 1000)));

                getSharedPreferences("WeatherApp", MODE_PRIVATE).edit().remove("sunsetUnformatted").putLong("sunsetUnformatted", json.getJSONObject("sys").getLong("sunset")).apply();
                getSharedPreferences("WeatherApp", MODE_PRIVATE).edit().remove("sunset").putString("sunset", getResources().getString(R.string.en_date_sunset) + " " +
                        df.format(new Date(json.getJSONObject("sys").getLong("sunset") * 1000))).apply();
                sunsetField.setText(getResources().getString(R.string.en_date_sunset) + " " +
                        df.format(new Date(json.getJSONObject("sys").getLong("sunset") * 1000)));

                // The humidity and pressure texts are built exactly as in the German branch. Only
                // the labels differ.
                getSharedPreferences("WeatherApp", MODE_PRIVATE).edit().remove("humidity").putString("humidity", getResources().getString(R.string.en_humidity) + " " + main.getString("humidity") + " %").apply();
                humidityField.setText(getResources().getString(R.string.en_humidity) + " " + main.getString("humidity") + " %");

                getSharedPreferences("WeatherApp", MODE_PRIVATE).edit().remove("pressure").putString("pressure", getResources().getString(R.string.en_pressure) + " " + main.getString("pressure") + " hPa").apply();
                pressureField.setText(getResources().getString(R.string.en_pressure) + " " + main.getString("pressure") + " hPa");

                // The unit choice is read again here. Both branches convert the same way: 20 °C
                // gives "68.00 °F".
                if (getSharedPreferences("WeatherApp", MODE_PRIVATE).getString("metricsDegree", "Celsius").equals("Celsius")) {
                    getSharedPreferences("WeatherApp", MODE_PRIVATE).edit().remove("temperature").putString("temperature", getResources().getString(R.string.en_temperature) + " " +
                            String.format("%.2f", main.getDouble("temp")) + " °C").apply();
                    temperatureField.setText(getResources().getString(R.string.en_temperature) + " " +
                            String.format("%.2f", main.getDouble("temp")) + " °C");

                    // Appends the temperature and pressure to the "name, country" text set at the
                    // start of this call.
                    cityField.setText(cityField.getText() + System.getProperty("line.separator") + String.format("%.2f", main.getDouble("temp")) + " °C"
                            + System.getProperty("line.separator") + main.getString("pressure") + " hPa");
                } else {
                    getSharedPreferences("WeatherApp", MODE_PRIVATE).edit().remove("temperature").putString("temperature", getResources().getString(R.string.en_temperature) + " " +
                            String.format("%.2f", (main.getDouble("temp") * 1.8) + 32) + " °F").apply();
                    temperatureField.setText(getResources().getString(R.string.en_temperature) + " " +
                            String.format("%.2f", (main.getDouble("temp") * 1.8) + 32) + " °F");

                    cityField.setText(cityField.getText() + System.getProperty("line.separator") + String.format("%.2f", (main.getDouble("temp") * 1.8) + 32) + " °F"
                            + System.getProperty("line.separator") + main.getString("pressure") + " hPa");
                }

                // Wind uses the same factors: × 3.6 for km/h, then ÷ 1.609344 for mp/h.
                if (getSharedPreferences("WeatherApp", MODE_PRIVATE).getString("metricsSpeed", "km/h").equals("km/h")) {
                    getSharedPreferences("WeatherApp", MODE_PRIVATE).edit().remove("windSpeed").putString("windSpeed", getResources().getString(R.string.en_wind) + " " +
                            String.format("%.2f", wind.getDouble("speed") * 3.6) + " km/h").apply();
                    windSpeedField.setText(getResources().getString(R.string.en_wind) + " " +
                            String.format("%.2f", wind.getDouble("speed") * 3.6) + " km/h");
                } else {
                    getSharedPreferences("WeatherApp", MODE_PRIVATE).edit().remove("windSpeed").putString("windSpeed", getResources().getString(R.string.en_wind) + " " +
                            String.format("%.2f", wind.getDouble("speed") * 3.6 / 1.609344) + " mp/h").apply();
                    windSpeedField.setText(getResources().getString(R.string.en_wind) + " " +
                            String.format("%.2f", wind.getDouble("speed") * 3.6 / 1.609344) + " mp/h");
                }

                // The update time is formatted from "dt" seconds × 1000, like the other times.
                getSharedPreferences("WeatherApp", MODE_PRIVATE).edit().remove("dateUpdated").putString("dateUpdated", getResources().getString(R.string.en_date_update) + " " +
                        df.format(new Date(json.getLong("dt") * 1000))).apply();
                lastUpdateField.setText(getResources().getString(R.string.en_date_update) + " " +
                        df.format(new Date(json.getLong("dt") * 1000)));

                // The description language follows the same preference that chose this branch, so
                // the label and the description text match.
                DescriptionImagePair result = getDescriptionFromWheaterId(details.getInt("id"));
                getSharedPreferences("WeatherApp", MODE_PRIVATE).edit().remove("description").putString("description", getResources().getString(R.string.en_description) + " " +
                        result.getDescription()).apply();
                descriptionField.setText(getResources().getString(R.string.en_description) + " " +
                        result.getDescription());

                getSharedPreferences("WeatherApp", MODE_PRIVATE).edit().remove("image").putString("image", result.getImage()).apply();
                // An empty image name shows "fail", as in the German branch.
                if (result.getImage().equals("")) {
                    statusField.setImageDrawable(ResourcesCompat.getDrawable(getResources(), getResources().getIdentifier("fail", "drawable", getPackageName()), null));
                } else {
                    statusField.setImageDrawable(ResourcesCompat.getDrawable(getResources(), getResources().getIdentifier(result.getImage(), "drawable", getPackageName()), null));
                }
            }
        } catch (Exception ex) {
            // The message is copied into a final local so that the anonymous Runnable can read it.
            final String exception = ex.getMessage();
            // renderWeather is normally already on the UI thread, posted there by AsyncJsonTask.
            // In that case runOnUiThread runs the Runnable at once. Called from any other thread,
            // it would queue the toast to the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(), exception, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Gibt zu einer Wetter-ID eine Beschreibung und ein Status-Image zurück.
     * @param id Die Wetter-ID
     * @return Eine Beschreibung und das Status-Image für die angegebene Wetter-ID
     * als DescriptionImagePair.
     */
    private DescriptionImagePair getDescriptionFromWheaterId(int id) {
        // The result starts as the error pair. A switch with no matching case leaves it unchanged,
        // so any id without a case returns "Fehler" or "Failure" with the "fail" image.
        DescriptionImagePair result;
        // The same language test as in renderWeather. German and English each have their own pair
        // of day and night tables.
        if (getSharedPreferences("WeatherApp", MODE_PRIVATE).getString("language", "English").equals("German") || getSharedPreferences("WeatherApp", MODE_PRIVATE).getString("language", "English").equals("Deutsch")) {
            // The default for ids that no case below matches.
            result = new DescriptionImagePair("Fehler", "fail");
            // Compares the device's current time with the stored sunrise and sunset seconds,
            // converted to milliseconds. renderWeather saves both keys just before calling this,
            // so the window is the one for the city just fetched.
            Date now = new Date();
            Date sunrise = new Date(getSharedPreferences("WeatherApp", MODE_PRIVATE).getLong("sunriseUnformatted", Long.MIN_VALUE) * 1000);
            Date sunset = new Date(getSharedPreferences("WeatherApp", MODE_PRIVATE).getLong("sunsetUnformatted", Long.MAX_VALUE) * 1000);
            // Day means strictly after sunrise and strictly before sunset. A time exactly at
            // either bound counts as night. For example, with sunrise at 06:00 and sunset at
            // 20:00, 12:00 picks the "...day" images and 22:00 picks the "...night" ones.
            if(now.after(sunrise) && now.before(sunset)) {
                // The day table, grouped by the hundreds digit of the id. 2xx gives storm, 3xx and
                // 5xx give showers, 6xx gives snow, 7xx gives haze, fog or dust, 800 gives clear,
                // 801 to 804 give clouds, and 9xx gives extreme weather or wind. Several ids share
                // one German text.
                switch (id) {
                    case 200:
                        result = new DescriptionImagePair("Gewitter mit leichtem Regen", "stormday");
                        break;
                    case 201:
                        result = new DescriptionImagePair("Gewitter mit Regen", "stormday");
                        break;
                    case 202:
                        result = new DescriptionImagePair("Gewitter mit starkem Regen", "stormday");
                        break;
                    case 210:
                        result = new DescriptionImagePair("Leichtes Gewitter", "stormday");
                        break;
                    case 211:
                        result = new DescriptionImagePair("Gewitter", "stormday");
                        break;
                    case 212:
                        result = new DescriptionImagePair("Starkes Gewitter", "stormday");
                        break;
                    case 221:
                        result = new DescriptionImagePair("Heftiges Gewitter", "stormday");
                        break;
                    case 230:
                        result = new DescriptionImagePair("Gewitter mit leichtem Nieselregen", "stormday");
                        break;
                    case 231:
                        result = new DescriptionImagePair("Gewitter mit Nieselregen", "stormday");
                        break;
                    case 232:
                        result = new DescriptionImagePair("Gewitter mit starkem Nieselregen", "stormday");
                        break;
                    // The drizzle ids (3xx) split between "showersday" and "showersscatteredday"
                    // by intensity. 313 and 321 both read "Regen" but get different images.
                    case 300:
                        result = new DescriptionImagePair("Leichter Nieselregen", "showersday");
                        break;
                    case 301:
                        result = new DescriptionImagePair("Nieselregen", "showersscatteredday");
                        break;
                    case 302:
                        result = new DescriptionImagePair("Heftiger Nieselregen", "showersscatteredday");
                        break;
                    case 310:
                        result = new DescriptionImagePair("Leichter Nieselregen", "showersday");
                        break;
                    case 311:
                        result = new DescriptionImagePair("Nieselregen", "showersday");
                        break;
                    case 312:
                        result = new DescriptionImagePair("Heftiger Nieselregen", "showersscatteredday");
                        break;
                    case 313:
                        result = new DescriptionImagePair("Regen", "showersday");
                        break;
                    case 314:
                        result = new DescriptionImagePair("Starker Regen", "showersscatteredday");
                        break;
                    case 321:
                        result = new DescriptionImagePair("Regen", "showersscatteredday");
                        break;
                    case 500:
                        result = new DescriptionImagePair("Leichter Regen", "showersday");
                        break;
                    case 501:
                        result = new DescriptionImagePair("Regen", "showersday");
                        break;
                    case 502:
                        result = new DescriptionImagePair("Starker Regen", "showersscatteredday");
                        break;
                    case 503:
                        result = new DescriptionImagePair("Sehr starker Regen", "showersscatteredday");
                        break;
                    case 504:
                        result = new DescriptionImagePair("Sehr starker Regen", "showersscatteredday");
                        break;
                    // 511 reuses the mixed "snowrain" image, as the 61x sleet ids do.
                    case 511:
                        result = new DescriptionImagePair("Schneeregen", "snowrain");
                        break;
                    case 520:
                        result = new DescriptionImagePair("Leichter Regen", "showersday");
                        break;
                    case 521:
                        result = new DescriptionImagePair("Regen", "showersday");
                        break;
                    case 522:
                        result = new DescriptionImagePair("Starker Regen", "showersscatteredday");
                        break;
                    case 531:
                        result = new DescriptionImagePair("Starker Regen", "showersscatteredday");
                        break;
                    // The snow ids use "snow" for the light and shower cases, and the scattered
                    // image only for 601 and 602.
                    case 600:
                        result = new DescriptionImagePair("Leichter Schneefall", "snow");
                        break;
                    case 601:
                        result = new DescriptionImagePair("Schneefall", "snowscatteredday");
                        break;
                    case 602:
                        result = new DescriptionImagePair("Starker Schneefall", "snowscatteredday");
                        break;
                    case 611:
                        result = new DescriptionImagePair("Schneeregen", "snowrain");
                        break;
                    case 612:
                        result = new DescriptionImagePair("Schneeregen", "snowrain");
                        break;
                    case 615:
                        result = new DescriptionImagePair("Leichter Schneeregen", "snowrain");
                        break;
                    case 616:
                        result = new DescriptionImagePair("Schneeregen", "snowrain");
                        break;
                    case 620:
                        result = new DescriptionImagePair("Leichter Schneeregen", "snow");
                        break;
                    case 621:
                        result = new DescriptionImagePair("Schneeregen", "snow");
                        break;
                    case 622:
                        result = new DescriptionImagePair("Starker Schneeregen", "snow");
                        break;
                    // 7xx ids map to "manyclouds", "fewcloudsday" or "tornado". Only 721 has a
                    // day/night pair.
                    case 701:
                        result = new DescriptionImagePair("Nebel", "manyclouds");
                        break;
                    case 711:
                        result = new DescriptionImagePair("Rauch", "manyclouds");
                        break;
                    case 721:
                        result = new DescriptionImagePair("Dunst", "fewcloudsday");
                        break;
                    case 731:
                        result = new DescriptionImagePair("Sand, Staubwirbel", "tornado");
                        break;
                    case 741:
                        result = new DescriptionImagePair("Nebel", "manyclouds");
                        break;
                    case 751:
                        result = new DescriptionImagePair("Sand", "tornado");
                        break;
                    case 761:
                        result = new DescriptionImagePair("Staub", "manyclouds");
                        break;
                    case 762:
                        result = new DescriptionImagePair("Vulkanasche", "tornado");
                        break;
                    case 771:
                        result = new DescriptionImagePair("Sturm", "tornado");
                        break;
                    case 781:
                        result = new DescriptionImagePair("Tornado", "tornado");
                        break;
                    case 800:
                        result = new DescriptionImagePair("Klar", "clearday");
                        break;
                    // 801 to 804 share one German text and one image in this table. The English
                    // table gives each id its own text.
                    case 801:
                        result = new DescriptionImagePair("Wenig Wolken", "fewcloudsday");
                        break;
                    case 802:
                        result = new DescriptionImagePair("Wenig Wolken", "fewcloudsday");
                        break;
                    case 803:
                        result = new DescriptionImagePair("Wenig Wolken", "fewcloudsday");
                        break;
                    case 804:
                        result = new DescriptionImagePair("Wenig Wolken", "fewcloudsday");
                        break;
                    // The 9xx ids cover extreme weather and wind strengths. Storm-like ids use
                    // "tornado", calm and light-wind ids use the clear image, 903 uses "frozen"
                    // and 906 uses "hail".
                    case 900:
                        result = new DescriptionImagePair("Tornado", "tornado");
                        break;
                    case 901:
                        result = new DescriptionImagePair("Tropensturm", "tornado");
                        break;
                    case 902:
                        result = new DescriptionImagePair("Hurrikan", "tornado");
                        break;
                    case 903:
                        result = new DescriptionImagePair("Kalt", "frozen");
                        break;
                    case 904:
                        result = new DescriptionImagePair("Heiß", "clearday");
                        break;
                    case 905:
                        result = new DescriptionImagePair("Windig", "tornado");
                        break;
                    case 906:
                        result = new DescriptionImagePair("Hagel", "hail");
                        break;
                    case 951:
                        result = new DescriptionImagePair("Warm", "clearday");
                        break;
                    case 952:
                        result = new DescriptionImagePair("Leichter Wind", "clearday");
                        break;
                    case 953:
                        result = new DescriptionImagePair("Leichter Wind", "clearday");
                        break;
                    case 954:
                        result = new DescriptionImagePair("Normaler Wind", "clearday");
                        break;
                    case 955:
                        result = new DescriptionImagePair("Normaler Wind", "clearday");
                        break;
                    case 956:
                        result = new DescriptionImagePair("Starker Wind", "tornado");
                        break;
                    case 957:
                        result = new DescriptionImagePair("Starker Wind", "tornado");
                        break;
                    case 958:
                        result = new DescriptionImagePair("Sturm", "tornado");
                        break;
                    case 959:
                        result = new DescriptionImagePair("Starker Sturm", "tornado");
                        break;
                    case 960:
                        result = new DescriptionImagePair("Sturm", "tornado");
                        break;
                    case 961:
                        result = new DescriptionImagePair("Heftiger Sturm", "tornado");
                        break;
                    case 962:
                        result = new DescriptionImagePair("Hurrikan", "tornado");
                        break;
                }
            } else {
                // The night table has the same ids and texts as the day table. Only images with a
                // day/night pair change to the "...night" name. "snow", "snowrain", "manyclouds",
                // "tornado", "frozen" and "hail" are identical in both.
                switch (id) {
                    case 200:
                        result = new DescriptionImagePair("Gewitter mit leichtem Regen", "stormnight");
                        break;
                    case 201:
                        result = new DescriptionImagePair("Gewitter mit Regen", "stormnight");
                        break;
                    case 202:
                        result = new DescriptionImagePair("Gewitter mit starkem Regen", "stormnight");
                        break;
                    case 210:
                        result = new DescriptionImagePair("Leichtes Gewitter", "stormnight");
                        break;
                    case 211:
                        result = new DescriptionImagePair("Gewitter", "stormnight");
                        break;
                    case 212:
                        result = new DescriptionImagePair("Starkes Gewitter", "stormnight");
                        break;
                    case 221:
                        result = new DescriptionImagePair("Heftiges Gewitter", "stormnight");
                        break;
                    case 230:
                        result = new DescriptionImagePair("Gewitter mit leichtem Nieselregen", "stormnight");
                        break;
                    case 231:
                        result = new DescriptionImagePair("Gewitter mit Nieselregen", "stormnight");
                        break;
                    case 232:
                        result = new DescriptionImagePair("Gewitter mit starkem Nieselregen", "stormnight");
                        break;
                    case 300:
                        result = new DescriptionImagePair("Leichter Nieselregen", "showersnight");
                        break;
                    case 301:
                        result = new DescriptionImagePair("Nieselregen", "showersscatterednight");
                        break;
                    case 302:
                        result = new DescriptionImagePair("Heftiger Nieselregen", "showersscatterednight");
                        break;
                    case 310:
                        result = new DescriptionImagePair("Leichter Nieselregen", "showersnight");
                        break;
                    case 311:
                        result = new DescriptionImagePair("Nieselregen", "showersnight");
                        break;
                    case 312:
                        result = new DescriptionImagePair("Heftiger Nieselregen", "showersscatterednight");
                        break;
                    case 313:
                        result = new DescriptionImagePair("Regen", "showersnight");
                        break;
                    case 314:
                        result = new DescriptionImagePair("Starker Regen", "showersscatterednight");
                        break;
                    case 321:
                        result = new DescriptionImagePair("Regen", "showersscatterednight");
                        break;
                    case 500:
                        result = new DescriptionImagePair("Leichter Regen", "showersnight");
                        break;
                    case 501:
                        result = new DescriptionImagePair("Regen", "showersnight");
                        break;
                    case 502:
                        result = new DescriptionImagePair("Starker Regen", "showersscatterednight");
                        break;
                    case 503:
                        result = new DescriptionImagePair("Sehr starker Regen", "showersscatterednight");
                        break;
                    case 504:
                        result = new DescriptionImagePair("Sehr starker Regen", "showersscatterednight");
                        break;
                    case 511:
                        result = new DescriptionImagePair("Schneeregen", "snowrain");
                        break;
                    case 520:
                        result = new DescriptionImagePair("Leichter Regen", "showersnight");
                        break;
                    case 521:
                        result = new DescriptionImagePair("Regen", "showersnight");
                        break;
                    case 522:
                        result = new DescriptionImagePair("Starker Regen", "showersscatterednight");
                        break;
                    case 531:
                        result = new DescriptionImagePair("Starker Regen", "showersscatterednight");
                        break;
                    // 600 keeps the plain "snow" image at night too. Only 601 and 602 switch to
                    // the scattered night image.
                    case 600:
                        result = new DescriptionImagePair("Leichter Schneefall", "snow");
                        break;
                    case 601:
                        result = new DescriptionImagePair("Schneefall", "snowscatterednight");
                        break;
                    case 602:
                        result = new DescriptionImagePair("Starker Schneefall", "snowscatterednight");
                        break;
                    case 611:
                        result = new DescriptionImagePair("Schneeregen", "snowrain");
                        break;
                    case 612:
                        result = new DescriptionImagePair("Schneeregen", "snowrain");
                        break;
                    case 615:
                        result = new DescriptionImagePair("Leichter Schneeregen", "snowrain");
                        break;
                    case 616:
                        result = new DescriptionImagePair("Schneeregen", "snowrain");
                        break;
                    case 620:
                        result = new DescriptionImagePair("Leichter Schneeregen", "snow");
                        break;
                    case 621:
                        result = new DescriptionImagePair("Schneeregen", "snow");
                        break;
                    case 622:
                        result = new DescriptionImagePair("Starker Schneeregen", "snow");
                        break;
                    case 701:
                        result = new DescriptionImagePair("Nebel", "manyclouds");
                        break;
                    case 711:
                        result = new DescriptionImagePair("Rauch", "manyclouds");
                        break;
                    case 721:
                        result = new DescriptionImagePair("Dunst", "fewcloudsnight");
                        break;
                    case 731:
                        result = new DescriptionImagePair("Sand, Staubwirbel", "tornado");
                        break;
                    case 741:
                        result = new DescriptionImagePair("Nebel", "manyclouds");
                        break;
                    case 751:
                        result = new DescriptionImagePair("Sand", "tornado");
                        break;
                    case 761:
                        result = new DescriptionImagePair("Staub", "manyclouds");
                        break;
                    case 762:
                        result = new DescriptionImagePair("Vulkanasche", "tornado");
                        break;
                    case 771:
                        result = new DescriptionImagePair("Sturm", "tornado");
                        break;
                    case 781:
                        result = new DescriptionImagePair("Tornado", "tornado");
                        break;
                    // The clear and cloudy ids switch to "clearnight" and "fewcloudsnight" here.
                    // These are the ids most affected by the day/night test.
                    case 800:
                        result = new DescriptionImagePair("Klar", "clearnight");
                        break;
                    case 801:
                        result = new DescriptionImagePair("Wenig Wolken", "fewcloudsnight");
                        break;
                    case 802:
                        result = new DescriptionImagePair("Wenig Wolken", "fewcloudsnight");
                        break;
                    case 803:
                        result = new DescriptionImagePair("Wenig Wolken", "fewcloudsnight");
                        break;
                    case 804:
                        result = new DescriptionImagePair("Wenig Wolken", "fewcloudsnight");
                        break;
                    case 900:
                        result = new DescriptionImagePair("Tornado", "tornado");
                        break;
                    case 901:
                        result = new DescriptionImagePair("Tropensturm", "tornado");
                        break;
                    case 902:
                        result = new DescriptionImagePair("Hurrikan", "tornado");
                        break;
                    case 903:
                        result = new DescriptionImagePair("Kalt", "frozen");
                        break;
                    case 904:
                        result = new DescriptionImagePair("Heiß", "clearnight");
                        break;
                    case 905:
                        result = new DescriptionImagePair("Windig", "tornado");
                        break;
                    case 906:
                        result = new DescriptionImagePair("Hagel", "hail");
                        break;
                    // The calm and light-wind ids (951 to 955) follow the clear image, so at night
                    // they show "clearnight".
                    case 951:
                        result = new DescriptionImagePair("Warm", "clearnight");
                        break;
                    case 952:
                        result = new DescriptionImagePair("Leichter Wind", "clearnight");
                        break;
                    case 953:
                        result = new DescriptionImagePair("Leichter Wind", "clearnight");
                        break;
                    case 954:
                        result = new DescriptionImagePair("Normaler Wind", "clearnight");
                        break;
                    case 955:
                        result = new DescriptionImagePair("Normaler Wind", "clearnight");
                        break;
                    case 956:
                        result = new DescriptionImagePair("Starker Wind", "tornado");
                        break;
                    case 957:
                        result = new DescriptionImagePair("Starker Wind", "tornado");
                        break;
                    case 958:
                        result = new DescriptionImagePair("Sturm", "tornado");
                        break;
                    case 959:
                        result = new DescriptionImagePair("Starker Sturm", "tornado");
                        break;
                    case 960:
                        result = new DescriptionImagePair("Sturm", "tornado");
                        break;
                    case 961:
                        result = new DescriptionImagePair("Heftiger Sturm", "tornado");
                        break;
                    case 962:
                        result = new DescriptionImagePair("Hurrikan", "tornado");
                        break;
                }
            }
        } else {
            // The English default, used for any id without a case, in place of the German
            // "Fehler".
            result = new DescriptionImagePair("Failure", "fail");
            Date now = new Date();
            // The same window as in the German path, read from the same preference keys that
            // renderWeather saves.
            Date sunrise = new Date(getSharedPreferences("WeatherApp", MODE_PRIVATE).getLong("sunriseUnformatted", Long.MIN_VALUE) * 1000);
            Date sunset = new Date(getSharedPreferences("WeatherApp", MODE_PRIVATE).getLong("sunsetUnformatted", Long.MAX_VALUE) * 1000);
            // The same strict bounds: exactly at sunrise or sunset counts as night.
            if(now.after(sunrise) && now.before(sunset)) {
                // The English day table gives most ids a distinct text, for example 801 to 804 as
                // few, scattered, broken and overcast clouds. The image choice per id matches the
                // German day table.
                switch (id) {
                    case 200:
                        result = new DescriptionImagePair("Thunderstorm with light rain", "stormday");
                        break;
                    case 201:
                        result = new DescriptionImagePair("Thunderstorm with rain", "stormday");
                        break;
                    case 202:
                        result = new DescriptionImagePair("Thunderstorm with heavy rain", "stormday");
                        break;
                    case 210:
                        result = new DescriptionImagePair("Light thunderstorm", "stormday");
                        break;
                    case 211:
                        result = new DescriptionImagePair("Thunderstorm", "stormday");
                        break;
                    case 212:
                        result = new DescriptionImagePair("Heavy thunderstorm", "stormday");
                        break;
                    case 221:
                        result = new DescriptionImagePair("Ragged thunderstorm", "stormday");
                        break;
                    case 230:
                        result = new DescriptionImagePair("Thunderstorm with light drizzle", "stormday");
                        break;
                    case 231:
                        result = new DescriptionImagePair("Thunderstorm with drizzle", "stormday");
                        break;
                    case 232:
                        result = new DescriptionImagePair("Thunderstorm with heavy drizzle", "stormday");
                        break;
                    case 300:
                        result = new DescriptionImagePair("Light intensity drizzle", "showersday");
                        break;
                    case 301:
                        result = new DescriptionImagePair("Drizzle", "showersscatteredday");
                        break;
                    case 302:
                        result = new DescriptionImagePair("Heavy intensity drizzle", "showersscatteredday");
                        break;
                    case 310:
                        result = new DescriptionImagePair("Light intensity drizzle rain", "showersday");
                        break;
                    case 311:
                        result = new DescriptionImagePair("Drizzle rain", "showersday");
                        break;
                    case 312:
                        result = new DescriptionImagePair("Heavy intensity drizzle rain", "showersscatteredday");
                        break;
                    case 313:
                        result = new DescriptionImagePair("Shower rain and drizzle", "showersday");
                        break;
                    case 314:
                        result = new DescriptionImagePair("Heavy shower rain and drizzle", "showersscatteredday");
                        break;
                    case 321:
                        result = new DescriptionImagePair("Shower drizzle", "showersscatteredday");
                        break;
                    case 500:
                        result = new DescriptionImagePair("Light rain", "showersday");
                        break;
                    case 501:
                        result = new DescriptionImagePair("Moderate rain", "showersday");
                        break;
                    case 502:
                        result = new DescriptionImagePair("Heavy intensity rain", "showersscatteredday");
                        break;
                    case 503:
                        result = new DescriptionImagePair("Very heavy rain", "showersscatteredday");
                        break;
                    case 504:
                        result = new DescriptionImagePair("Extreme rain", "showersscatteredday");
                        break;
                    case 511:
                        result = new DescriptionImagePair("Freezing rain", "snowrain");
                        break;
                    case 520:
                        result = new DescriptionImagePair("Light intensity shower rain", "showersday");
                        break;
                    case 521:
                        result = new DescriptionImagePair("Shower rain", "showersday");
                        break;
                    case 522:
                        result = new DescriptionImagePair("Heavy intensity shower rain", "showersscatteredday");
                        break;
                    case 531:
                        result = new DescriptionImagePair("Ragged shower rain", "showersscatteredday");
                        break;
                    case 600:
                        result = new DescriptionImagePair("Light snow", "snow");
                        break;
                    case 601:
                        result = new DescriptionImagePair("Snow", "snowscatteredday");
                        break;
                    case 602:
                        result = new DescriptionImagePair("Heavy snow", "snowscatteredday");
                        break;
                    case 611:
                        result = new DescriptionImagePair("Sleet", "snowrain");
                        break;
                    case 612:
                        result = new DescriptionImagePair("Shower sleet", "snowrain");
                        break;
                    case 615:
                        result = new DescriptionImagePair("Light rain and snow", "snowrain");
                        break;
                    case 616:
                        result = new DescriptionImagePair("Rain and snow", "snowrain");
                        break;
                    case 620:
                        result = new DescriptionImagePair("Light shower snow", "snow");
                        break;
                    case 621:
                        result = new DescriptionImagePair("Shower snow", "snow");
                        break;
                    case 622:
                        result = new DescriptionImagePair("Heavy shower snow", "snow");
                        break;
                    case 701:
                        result = new DescriptionImagePair("Mist", "manyclouds");
                        break;
                    case 711:
                        result = new DescriptionImagePair("Smoke", "manyclouds");
                        break;
                    case 721:
                        result = new DescriptionImagePair("Haze", "fewcloudsday");
                        break;
                    case 731:
                        result = new DescriptionImagePair("Sand, dust whirls", "tornado");
                        break;
                    case 741:
                        result = new DescriptionImagePair("Fog", "manyclouds");
                        break;
                    case 751:
                        result = new DescriptionImagePair("Sand", "tornado");
                        break;
                    case 761:
                        result = new DescriptionImagePair("Dust", "manyclouds");
                        break;
                    case 762:
                        result = new DescriptionImagePair("Volcanic ash", "tornado");
                        break;
                    case 771:
                        result = new DescriptionImagePair("Squalls", "tornado");
                        break;
                    case 781:
                        result = new DescriptionImagePair("Tornado", "tornado");
                        break;
                    case 800:
                        result = new DescriptionImagePair("Clear sky", "clearday");
                        break;
                    case 801:
                        result = new DescriptionImagePair("Few clouds", "fewcloudsday");
                        break;
                    case 802:
                        result = new DescriptionImagePair("Scattered clouds", "fewcloudsday");
                        break;
                    case 803:
                        result = new DescriptionImagePair("Broken clouds", "fewcloudsday");
                        break;
                    case 804:
                        result = new DescriptionImagePair("Overcast clouds", "fewcloudsday");
                        break;
                    case 900:
                        result = new DescriptionImagePair("Tornado", "tornado");
                        break;
                    case 901:
                        result = new DescriptionImagePair("Tropical storm", "tornado");
                        break;
                    case 902:
                        result = new DescriptionImagePair("Hurricane", "tornado");
                        break;
                    case 903:
                        result = new DescriptionImagePair("Cold", "frozen");
                        break;
                    case 904:
                        result = new DescriptionImagePair("Hot", "clearday");
                        break;
                    case 905:
                        result = new DescriptionImagePair("Windy", "tornado");
                        break;
                    case 906:
                        result = new DescriptionImagePair("Hail", "hail");
                        break;
                    case 951:
                        result = new DescriptionImagePair("Calm", "clearday");
                        break;
                    case 952:
                        result = new DescriptionImagePair("Light breeze", "clearday");
                        break;
                    case 953:
                        result = new DescriptionImagePair("Gentle breeze", "clearday");
                        break;
                    case 954:
                        result = new DescriptionImagePair("Moderate breeze", "clearday");
                        break;
                    case 955:
                        result = new DescriptionImagePair("Fresh breeze", "clearday");
                        break;
                    case 956:
                        result = new DescriptionImagePair("Strong breeze", "tornado");
                        break;
                    case 957:
                        result = new DescriptionImagePair("High wind, near gale", "tornado");
                        break;
                    case 958:
                        result = new DescriptionImagePair("Gale", "tornado");
                        break;
                    case 959:
                        result = new DescriptionImagePair("Severe gale", "tornado");
                        break;
                    case 960:
                        result = new DescriptionImagePair("Storm", "tornado");
                        break;
                    case 961:
                        result = new DescriptionImagePair("Violent storm", "tornado");
                        break;
                    case 962:
                        result = new DescriptionImagePair("Hurricane", "tornado");
                        break;
                }
            } else {
                // The English night table mirrors the English day table, with the same night-image
                // substitutions as the German night table.
                switch (id) {
                    case 200:
                        result = new DescriptionImagePair("Thunderstorm with light rain", "stormnight");
                        break;
                    case 201:
                        result = new DescriptionImagePair("Thunderstorm with rain", "stormnight");
                        break;
                    case 202:
                        result = new DescriptionImagePair("Thunderstorm with heavy rain", "stormnight");
                        break;
                    case 210:
                        result = new DescriptionImagePair("Light thunderstorm", "stormnight");
                        break;
                    case 211:
                        result = new DescriptionImagePair("Thunderstorm", "stormnight");
                        break;
                    case 212:
                        result = new DescriptionImagePair("Heavy thunderstorm", "stormnight");
                        break;
                    case 221:
                        result = new DescriptionImagePair("Ragged thunderstorm", "stormnight");
                        break;
                    case 230:
                        result = new DescriptionImagePair("Thunderstorm with light drizzle", "stormnight");
                        break;
                    case 231:
                        result = new DescriptionImagePair("Thunderstorm with drizzle", "stormnight");
                        break;
                    case 232:
                        result = new DescriptionImagePair("Thunderstorm with heavy drizzle", "stormnight");
                        break;
                    case 300:
                        result = new DescriptionImagePair("Light intensity drizzle", "showersnight");
                        break;
                    case 301:
                        result = new DescriptionImagePair("Drizzle", "showersscatterednight");
                        break;
                    case 302:
                        result = new DescriptionImagePair("Heavy intensity drizzle", "showersscatterednight");
                        break;
                    case 310:
                        result = new DescriptionImagePair("Light intensity drizzle rain", "showersnight");
                        break;
                    case 311:
                        result = new DescriptionImagePair("Drizzle rain", "showersnight");
                        break;
                    case 312:
                        result = new DescriptionImagePair("Heavy intensity drizzle rain", "showersscatterednight");
                        break;
                    case 313:
                        result = new DescriptionImagePair("Shower rain and drizzle", "showersnight");
                        break;
                    case 314:
                        result = new DescriptionImagePair("Heavy shower rain and drizzle", "showersscatterednight");
                        break;
                    case 321:
                        result = new DescriptionImagePair("Shower drizzle", "showersscatterednight");
                        break;
                    case 500:
                        result = new DescriptionImagePair("Light rain", "showersnight");
                        break;
                    case 501:
                        result = new DescriptionImagePair("Moderate rain", "showersnight");
                        break;
                    case 502:
                        result = new DescriptionImagePair("Heavy intensity rain", "showersscatterednight");
                        break;
                    case 503:
                        result = new DescriptionImagePair("Very heavy rain", "showersscatterednight");
                        break;
                    case 504:
                        result = new DescriptionImagePair("Extreme rain", "showersscatterednight");
                        break;
                    case 511:
                        result = new DescriptionImagePair("Freezing rain", "snowrain");
                        break;
                    case 520:
                        result = new DescriptionImagePair("Light intensity shower rain", "showersnight");
                        break;
                    case 521:
                        result = new DescriptionImagePair("Shower rain", "showersnight");
                        break;
                    case 522:
                        result = new DescriptionImagePair("Heavy intensity shower rain", "showersscatterednight");
                        break;
                    case 531:
                        result = new DescriptionImagePair("Ragged shower rain", "showersscatterednight");
                        break;
                    case 600:
                        result = new DescriptionImagePair("Light snow", "snow");
                        break;
                    case 601:
                        result = new DescriptionImagePair("Snow", "snowscatterednight");
                        break;
                    case 602:
                        result = new DescriptionImagePair("Heavy snow", "snowscatterednight");
                        break;
                    case 611:
                        result = new DescriptionImagePair("Sleet", "snowrain");
                        break;
                    case 612:
                        result = new DescriptionImagePair("Shower sleet", "snowrain");
                        break;
                    case 615:
                        result = new DescriptionImagePair("Light rain and snow", "snowrain");
                        break;
                    case 616:
                        result = new DescriptionImagePair("Rain and snow", "snowrain");
                        break;
                    case 620:
                        result = new DescriptionImagePair("Light shower snow", "snow");
                        break;
                    case 621:
                        result = new DescriptionImagePair("Shower snow", "snow");
                        break;
                    case 622:
                        result = new DescriptionImagePair("Heavy shower snow", "snow");
                        break;
                    case 701:
                        result = new DescriptionImagePair("Mist", "manyclouds");
                        break;
                    case 711:
                        result = new DescriptionImagePair("Smoke", "manyclouds");
                        break;
                    case 721:
                        result = new DescriptionImagePair("Haze", "fewcloudsnight");
                        break;
                    case 731:
                        result = new DescriptionImagePair("Sand, dust whirls", "tornado");
                        break;
                    case 741:
                        result = new DescriptionImagePair("Fog", "manyclouds");
                        break;
                    case 751:
                        result = new DescriptionImagePair("Sand", "tornado");
                        break;
                    case 761:
                        result = new DescriptionImagePair("Dust", "manyclouds");
                        break;
                    case 762:
                        result = new DescriptionImagePair("Volcanic ash", "tornado");
                        break;
                    case 771:
                        result = new DescriptionImagePair("Squalls", "tornado");
                        break;
                    case 781:
                        result = new DescriptionImagePair("Tornado", "tornado");
                        break;
                    case 800:
                        result = new DescriptionImagePair("Clear sky", "clearnight");
                        break;
                    case 801:
                        result = new DescriptionImagePair("Few clouds", "fewcloudsnight");
                        break;
                    case 802:
                        result = new DescriptionImagePair("Scattered clouds", "fewcloudsnight");
                        break;
                    case 803:
                        result = new DescriptionImagePair("Broken clouds", "fewcloudsnight");
                        break;
                    case 804:
                        result = new DescriptionImagePair("Overcast clouds", "fewcloudsnight");
                        break;
                    case 900:
                        result = new DescriptionImagePair("Tornado", "tornado");
                        break;
                    case 901:
                        result = new DescriptionImagePair("Tropical storm", "tornado");
                        break;
                    case 902:
                        result = new DescriptionImagePair("Hurricane", "tornado");
                        break;
                    case 903:
                        result = new DescriptionImagePair("Cold", "frozen");
                        break;
                    case 904:
                        result = new DescriptionImagePair("Hot", "clearnight");
                        break;
                    case 905:
                        result = new DescriptionImagePair("Windy", "tornado");
                        break;
                    case 906:
                        result = new DescriptionImagePair("Hail", "hail");
                        break;
                    case 951:
                        result = new DescriptionImagePair("Calm", "clearnight");
                        break;
                    case 952:
                        result = new DescriptionImagePair("Light breeze", "clearnight");
                        break;
                    case 953:
                        result = new DescriptionImagePair("Gentle breeze", "clearnight");
                        break;
                    case 954:
                        result = new DescriptionImagePair("Moderate breeze", "clearnight");
                        break;
                    case 955:
                        result = new DescriptionImagePair("Fresh breeze", "clearnight");
                        break;
                    case 956:
                        result = new DescriptionImagePair("Strong breeze", "tornado");
                        break;
                    case 957:
                        result = new DescriptionImagePair("High wind, near gale", "tornado");
                        break;
                    case 958:
                        result = new DescriptionImagePair("Gale", "tornado");
                        break;
                    case 959:
                        result = new DescriptionImagePair("Severe gale", "tornado");
                        break;
                    case 960:
                        result = new DescriptionImagePair("Storm", "tornado");
                        break;
                    case 961:
                        result = new DescriptionImagePair("Violent storm", "tornado");
                        break;
                    case 962:
                        result = new DescriptionImagePair("Hurricane", "tornado");
                        break;
                }
            }
        }

        // Always non-null: either the default error pair or the pair from a matching case.
        return result;
    }

    /*
     *   -----------------------------{Override-Bereich}-----------------------------
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup skips the remaining steps and shows its message as a toast.
        // The activity stays open with whatever part of the setup had finished.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_weather);

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            // Starts with the English title. onCreateOptionsMenu and renderWeather switch it to
            // German when the language preference asks for it.
            getSupportActionBar().setTitle(R.string.en_app_name);

            // Every view that renderWeather writes to is assigned here, before the first fetch is
            // started further down.
            cityField = findViewById(R.id.textViewCity);
            lastUpdateField = findViewById(R.id.textViewLastUpdate);
            temperatureField = findViewById(R.id.textViewDegrees);
            descriptionField = findViewById(R.id.textViewDescription);
            pressureField = findViewById(R.id.textViewPressure);
            humidityField = findViewById(R.id.textViewHumidity);
            sunriseField = findViewById(R.id.textViewSunrise);
            sunsetField = findViewById(R.id.textViewSunset);
            windSpeedField = findViewById(R.id.textViewWind);
            statusField = findViewById(R.id.imageViewStatus);

            swipeRefreshLayout = findViewById(R.id.swipe_container);
            // A swipe-down triggers a refresh.
            swipeRefreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            // The work is posted 50 ms later through a Handler created on the UI
                            // thread, so it runs on the main looper.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The interstitial is shown only if one has already finished
                                    // loading. The fetch below starts either way.
                                    if(ad.isLoaded()) {
                                        ad.show();
                                    }
                                    // Each swipe creates a new task. An AsyncTask instance can run
                                    // only once, so reusing one would throw.
                                    new AsyncJsonTask().execute();
                                    // Hides the spinner as soon as the fetch is queued, not when
                                    // it ends. The new data simply appears in the views later.
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                            }, 50);
                        }
                    }
            );

            // The interstitial is built with the application context and the ad unit id from
            // resources.
            ad = new InterstitialAd(getApplicationContext());
            ad.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));
            // After the user closes an interstitial, a new one is loaded, so the next show site
            // has an ad ready.
            ad.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    requestNewInterstitial();
                }
            });
            // Starts the first load. Loading runs asynchronously, so isLoaded usually turns true
            // only later.
            requestNewInterstitial();

            // Shows an ad only if one is already loaded at this point. Otherwise the swipe, the
            // menu items and AsyncAdTask are the places that show it.
            if(ad.isLoaded()) {
                ad.show();
            }

            // The banner gets its own request, separate from the interstitial.
            adView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            // First fetch for the stored city, or Regensburg when none is stored. AsyncAdTask then
            // tries to show the interstitial once a minute, on the pool, as its endless loop would
            // otherwise hold the serial queue that every later fetch waits in.
            new AsyncJsonTask().execute();
            adTask = new AsyncAdTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception ex) {
            // Shown on the UI thread, since onCreate runs there.
            Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Ends the ad loop, which would otherwise keep this activity and its thread alive.
        if (adTask != null) {
            // cancel(true) interrupts the task's thread, which breaks the sleep in AsyncAdTask and
            // ends its loop.
            adTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu is kept in the field so that renderWeather can later retitle its
        // items.
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.menu_weather, menu);
        this.menu = menu;

        // The same German/English test as elsewhere. Both the title and the three item titles
        // switch together.
        if (getSharedPreferences("WeatherApp", MODE_PRIVATE).getString("language", "English").equals("German") || getSharedPreferences("WeatherApp", MODE_PRIVATE).getString("language", "English").equals("Deutsch")) {
            getSupportActionBar().setTitle(R.string.de_app_name);

            menu.findItem(R.id.action_refresh).setTitle(getResources().getString(R.string.de_action_refresh));
            menu.findItem(R.id.action_settings).setTitle(getResources().getString(R.string.de_action_settings));
            menu.findItem(R.id.action_about).setTitle(getResources().getString(R.string.de_action_about));
        } else {
            getSupportActionBar().setTitle(R.string.en_app_name);

            menu.findItem(R.id.action_refresh).setTitle(getResources().getString(R.string.en_action_refresh));
            menu.findItem(R.id.action_settings).setTitle(getResources().getString(R.string.en_action_settings));
            menu.findItem(R.id.action_about).setTitle(getResources().getString(R.string.en_action_about));
        }

        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item first shows a loaded interstitial, then does its own action.
        switch (item.getItemId()) {
            case R.id.action_settings:
                if(ad.isLoaded()) {
                    ad.show();
                }
                // Opens the settings screen, with this activity staying underneath.
                startActivity(new Intent(this, SettingsWeather.class));
                return true;
            case R.id.action_refresh:
                if(ad.isLoaded()) {
                    ad.show();
                }
                // A new task on each tap. On the default serial executor, a tap during a running
                // fetch waits for that fetch to end.
                new AsyncJsonTask().execute();
                return true;
            case R.id.action_about:
                if(ad.isLoaded()) {
                    ad.show();
                }
                if (getSharedPreferences("WeatherApp", MODE_PRIVATE).getString("language", "English").equals("German") || getSharedPreferences("WeatherApp", MODE_PRIVATE).getString("language", "English").equals("Deutsch")) {
                    // The about dialog uses the DialogStyle theme. Its message is the app name
                    // followed by the version string, in the chosen language.
                    new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogStyle))
                            .setTitle(getResources().getString(R.string.de_action_about))
                            .setMessage(getResources().getString(R.string.de_app_name) + " " + getResources().getString(R.string.version))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                // The listener is empty. Pressing the positive button still
                                // dismisses the dialog by default.
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                    // The break leaves the switch and reaches the super call at the end, instead
                    // of returning true as the other items do.
                    break;
                } else {
                    new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogStyle))
                            .setTitle(getResources().getString(R.string.en_action_about))
                            .setMessage(getResources().getString(R.string.en_app_name) + " " + getResources().getString(R.string.version))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                    break;
                }
        }
        // Handles the about item after its break, and any item without a case, by passing it to
        // the base class.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fordert eine neues Anzeigen-Request an.
     */
    private void requestNewInterstitial() {
        // Each call builds a fresh request. It is called once in onCreate and after every close of
        // an interstitial.
        AdRequest adRequest = new AdRequest.Builder().build();
        ad.loadAd(adRequest);
    }

    /*
     *   -----------------------------{Subklassen}-----------------------------
     */

    public class AsyncJsonTask extends AsyncTask<Long, Integer, Long> {

        /**
         * Runs off the UI thread. It reads the city, fetches, and then hands either an error toast
         * or renderWeather to the UI thread.
         */
        @Override
        protected Long doInBackground(Long... params) {
            try {
                // The city comes from the preferences, which renderWeather overwrites with the
                // returned name after each successful fetch.
                json = getJSON(getSharedPreferences("WeatherApp", MODE_PRIVATE).getString("city", "Regensburg"));
                // A null result covers every failure inside getJSON, so one localized error text
                // is shown for all of them.
                if (json == null) {
                    if (getSharedPreferences("WeatherApp", MODE_PRIVATE).getString("language", "English").equals("German") || getSharedPreferences("WeatherApp", MODE_PRIVATE).getString("language", "English").equals("Deutsch")) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.de_error_json), Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.en_error_json), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } else {
                    // The views may only be updated on the UI thread. renderWeather therefore runs
                    // there and reads the json field written just above.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            renderWeather();
                        }
                    });
                }
                // 1L is returned whether the fetch succeeded or an error toast was posted. Only an
                // exception in this method gives 0L.
                return 1L;
            } catch (Exception ex) {
                // This runs on the background thread, unlike the toasts above, which are posted
                // through runOnUiThread.
                Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                return 0L;
            }
        }
    }

    /**
     * Every 60 s it posts a request to show the interstitial if one is loaded, until onDestroy
     * cancels it and so interrupts its sleep.
     */
    public class AsyncAdTask extends AsyncTask<Long, Integer, Long> {

        /**
         * Started on the thread pool in onCreate. It runs until it is interrupted.
         */
        @Override
        protected Long doInBackground(Long... params) {
            // Each pass sleeps first, so the first ad attempt comes a minute after start and not
            // at once.
            while (true) {
                try {
                    // 1min
                    Thread.sleep(60000);

                    // The ad calls are made on the UI thread. An ad is shown only if one has
                    // finished loading, so a minute with no ad ready shows nothing.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if(ad.isLoaded()) {
                                ad.show();
                            }
                        }
                    });
                } catch (InterruptedException ex) {
                    // The interrupt from cancel(true) in onDestroy lands here and ends the loop
                    // with 0L.
                    return 0L;
                } catch (Exception ex) {
                    // Any other exception is shown as a toast, and the loop then carries on to the
                    // next sleep.
                    final String exception = ex.getMessage();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), exception, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }
}

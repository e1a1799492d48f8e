/*
 * Builds one printable block: the action bar title with the toolbar's menu titles in brackets, one
 * line for each of nine text views, the status image's drawable name (null if none is set) and the
 * latest toast's text. Nothing is asserted apart from the wait inside WeatherScreen.launch(),
 * which fails after ten seconds with neither a city nor a toast.
 */
package com.lorlaria.tim.weatherapp.Weather;

import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric, as the README's start command asks, with the weather API
 * stand-in, and prints what the weather screen shows once the first fetch is done.
 */
@RunWith(RobolectricTestRunner.class)
public class StartWeather {

    @Test
    public void start() throws Exception {
        // launch(), not start(), so AsyncTask keeps its own executors, as in the app.
        Weather weather = WeatherScreen.launch();
        Menu menu = WeatherScreen.toolbar(weather).getMenu();
        StringBuilder screen = new StringBuilder("\n" + weather.getSupportActionBar().getTitle() + "  [menu:");
        for (int i = 0; i < menu.size(); i++) {
            screen.append(' ').append(menu.getItem(i).getTitle());
        }
        screen.append("]\n");
        for (int id : new int[] {R.id.textViewCity, R.id.textViewDescription, R.id.textViewDegrees, R.id.textViewPressure,
                R.id.textViewHumidity, R.id.textViewWind, R.id.textViewSunrise, R.id.textViewSunset, R.id.textViewLastUpdate}) {
            screen.append(WeatherScreen.text(weather, id)).append('\n');
        }
        screen.append("Status image: ").append(WeatherScreen.image(weather)).append('\n');
        screen.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        System.out.println(screen);
    }
}

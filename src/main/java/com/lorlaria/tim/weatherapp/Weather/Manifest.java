/*
 * Holds one permission name string as a nested static constant.
 */
package com.lorlaria.tim.weatherapp.Weather;

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "com.example.weatherapp.Weather.permission.C2D_MESSAGE";
}
}

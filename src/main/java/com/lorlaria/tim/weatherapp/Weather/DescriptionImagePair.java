/*
 * An immutable pair from the weather-id lookup: the label text for the screen and the drawable
 * name that the tests compare with the status image.
 */
package com.lorlaria.tim.weatherapp.Weather;

/**
 * Holds the text shown for a weather id and the name of the drawable that goes with it.
 */
public class DescriptionImagePair {

    private final String description;
    private final String image;

    public DescriptionImagePair(String description, String image) {
        this.description = description;
        this.image = image;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }
}

package com.brivafen.chaskapp.dataModel;

import java.util.List;

/**
 * What a search asks for: the wanted gender (1 male, 2 female, 3 anyone), the age range, the
 * languages, and optionally where the searcher is.
 */
public class Search {

    private int gender;
    private int ageMin;
    private int ageMax;
    private List<String> languages;
    private Double locationLatitude;
    private Double locationLongitude;

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setAgeMin(int ageMin) {
        this.ageMin = ageMin;
    }

    public void setAgeMax(int ageMax) {
        this.ageMax = ageMax;
    }

    public void setLanguages(List<String> languages) {
        this.languages = languages;
    }

    public void setLocationLatitude(double locationLatitude) {
        this.locationLatitude = locationLatitude;
    }

    public void setLocationLongitude(double locationLongitude) {
        this.locationLongitude = locationLongitude;
    }
}

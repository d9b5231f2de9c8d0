/*
 * Holds the seven subscribe-form values as plain strings, each with a getter and setter; unlike
 * SearchGenreModel, the getters return exactly what was set, so null or untrimmed values pass
 * through unchanged.
 */
package com.welnera.radioworld.models;

/**
 * What the subscribe form collects, sent by SubscribeUsTask.
 */
public class SubscribeUsModel {

    private String name;
    private String email;
    /**
     * Free text; no set of allowed values is checked here.
     */
    private String gender;
    /**
     * Kept as a string; no date format is parsed or enforced here.
     */
    private String dob;
    private String city;
    private String country;
    private String language;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}

/*
 * Adds a phone country code to ValueOption and flattens all three strings into a Parcel.
 */
package com.elrorel.base;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A country as the server lists it: the name shown to the user, its option value and its phone
 * country code. Parcelable, so a list of countries can travel in fragment arguments.
 */
public class Country extends ValueOption implements Parcelable {
    String country_code;

    public Country(String valueShow, String valueOption, String country_code) {
        super(valueShow, valueOption);
        this.country_code = country_code;
    }

    /**
     * country_code stays null.
     */
    public Country() {

    }

    /**
     * Reads the strings in the order writeToParcel writes them: show value, option value, code.
     * Changing one order without the other mixes the fields up.
     */
    protected Country(Parcel in) {
        valueShow = in.readString();
        valueOption = in.readString();
        country_code = in.readString();
    }

    public String getCountry_code() {
        return country_code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(valueShow);
        dest.writeString(valueOption);
        dest.writeString(country_code);
    }

    /**
     * Android uses this to rebuild countries from a Parcel, singly or as arrays.
     */
    public static final Creator<Country> CREATOR = new Creator<Country>() {
        @Override
        public Country createFromParcel(Parcel in) {
            return new Country(in);
        }

        @Override
        public Country[] newArray(int size) {
            return new Country[size];
        }
    };
}

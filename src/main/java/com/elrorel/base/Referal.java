/*
 * Holds a referral row as plain strings and copies all eight fields through a Parcel, whichever
 * constructor made the object.
 */
package com.elrorel.base;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the referral screen. A referred friend uses the five-argument constructor (name,
 * email, mobile, status and reward points); a reward value row uses the three-argument one
 * (currency name, currency value and the points it takes). Parcelable, so the reward rows can be
 * passed to CheckPointsFragment in its arguments.
 */
public class Referal implements Parcelable {
    /**
     * Friend-row fields; they stay null in a reward row.
     */
    String frnd_name, frnd_email, frnd_mobile, status, rwards_point;
    /**
     * Reward-row fields, null in a friend row. rewards_point here and rwards_point above are two
     * separate fields, each with its own getter.
     */
    String curr_name, curr_value, rewards_point;

    public Referal(String frnd_name, String frnd_email, String frnd_mobile, String status, String rwards_point) {
        this.frnd_name = frnd_name;
        this.frnd_email = frnd_email;
        this.frnd_mobile = frnd_mobile;
        this.status = status;
        this.rwards_point = rwards_point;
    }

    public Referal(String curr_name, String curr_value, String rewards_point) {
        this.curr_name = curr_name;
        this.curr_value = curr_value;
        this.rewards_point = rewards_point;
    }

    /**
     * Reads the eight strings back in writeToParcel's order. The fields a row's kind leaves null
     * go through as null, so both kinds survive the round trip.
     */
    protected Referal(Parcel in) {
        frnd_name = in.readString();
        frnd_email = in.readString();
        frnd_mobile = in.readString();
        status = in.readString();
        rwards_point = in.readString();
        curr_name = in.readString();
        curr_value = in.readString();
        rewards_point = in.readString();
    }

    public String getFrnd_name() {
        return frnd_name;
    }

    public String getFrnd_email() {
        return frnd_email;
    }

    public String getFrnd_mobile() {
        return frnd_mobile;
    }

    /**
     * Returns a referred friend's points; getRewards_point gives the points of a reward row.
     */
    public String getRwards_point() {
        return rwards_point;
    }

    public String getCurr_name() {
        return curr_name;
    }

    public String getCurr_value() {
        return curr_value;
    }

    public String getRewards_point() {
        return rewards_point;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here is the contract with the Parcel constructor: friend fields first, then reward
     * fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(frnd_name);
        dest.writeString(frnd_email);
        dest.writeString(frnd_mobile);
        dest.writeString(status);
        dest.writeString(rwards_point);
        dest.writeString(curr_name);
        dest.writeString(curr_value);
        dest.writeString(rewards_point);
    }

    /**
     * Lets Android rebuild rows from a Parcel, singly or as arrays.
     */
    public static final Creator<Referal> CREATOR = new Creator<Referal>() {
        @Override
        public Referal createFromParcel(Parcel in) {
            return new Referal(in);
        }

        @Override
        public Referal[] newArray(int size) {
            return new Referal[size];
        }
    };
}

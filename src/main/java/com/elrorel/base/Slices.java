/*
 * Keeps payment slices and delivery slices in one type made of plain strings, and sends all eight
 * fields through a Parcel whichever constructor built the object.
 */
package com.elrorel.base;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One slice of an order. A payment slice uses the six-argument constructor (id, order id, amount,
 * payment source, date, description); a delivery slice uses the five-argument one (id, order id,
 * delivery date, description, status). Parcelable, so a list of slices can be passed to
 * SlicesInfoFragment in its arguments.
 */
public class Slices implements Parcelable {
    /**
     * Both constructors fill id, order_id and description; only the payment constructor fills
     * amount, payment_source and date.
     */
    String id, order_id, amount, payment_source, date, description;
    /**
     * Filled only by the delivery constructor; null in a payment slice.
     */
    String delivery_date, status;

    public Slices(String id, String order_id, String amount, String payment_source, String date, String description) {
        this.id = id;
        this.order_id = order_id;
        this.amount = amount;
        this.payment_source = payment_source;
        this.date = date;
        this.description = description;
    }

    /**
     * Told apart from the payment constructor only by its five arguments. The third argument here
     * is the delivery date, not an amount.
     */
    public Slices(String id, String order_id, String delivery_date, String description, String status) {
        this.id = id;
        this.order_id = order_id;
        this.delivery_date = delivery_date;
        this.description = description;
        this.status = status;
    }

    /**
     * Reads the eight strings back in writeToParcel's order, so fields that a slice's kind never
     * set come back null.
     */
    protected Slices(Parcel in) {
        id = in.readString();
        order_id = in.readString();
        amount = in.readString();
        payment_source = in.readString();
        date = in.readString();
        description = in.readString();
        delivery_date = in.readString();
        status = in.readString();
    }

    public String getAmount() {
        return amount;
    }

    public String getPayment_source() {
        return payment_source;
    }

    public String getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    public String getDelivery_date() {
        return delivery_date;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes every field, null ones included, so one Parcel layout serves both kinds.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(order_id);
        dest.writeString(amount);
        dest.writeString(payment_source);
        dest.writeString(date);
        dest.writeString(description);
        dest.writeString(delivery_date);
        dest.writeString(status);
    }

    /**
     * Lets Android rebuild slices from a Parcel, singly or as arrays.
     */
    public static final Creator<Slices> CREATOR = new Creator<Slices>() {
        @Override
        public Slices createFromParcel(Parcel in) {
            return new Slices(in);
        }

        @Override
        public Slices[] newArray(int size) {
            return new Slices[size];
        }
    };
}

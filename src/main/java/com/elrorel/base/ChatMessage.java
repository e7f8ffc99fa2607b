/*
 * Holds one chat message as the server sends it and turns its timestamp string into both a
 * java.util.Date and a Joda DateTime. Both parses use the pattern "yyyy-MM-dd HH:mm:ss", so the
 * string must be a date, a space, then a 24-hour time with seconds.
 */
package com.elrorel.base;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ChatMessage {
    String name;
    int admin;
    String senderId;
    String message;
    String attachment;
    String dateString;
    /**
     * Starts as the construction time and keeps that value if the SimpleDateFormat parse below
     * fails.
     */
    Date date=new Date();
    String receiver;
    String extra;
    DateTime dateTime;
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    DateTimeFormatter dateTimeFormatter= DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    public ChatMessage(String name,int admin,String senderId,String message,String attachment,String dateString,String receiver,String extra){
        this.name=name;
        this.admin=admin;
        this.senderId=senderId;
        this.message=message;
        this.attachment=attachment;
        this.dateString=dateString;
        this.receiver=receiver;
        this.extra=extra;
        try {
            // A ParseException here is only logged, so date falls back to its initial value.
            date = dateFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Unlike the parse above, Joda throws IllegalArgumentException on a string that does not
        // match the pattern, and nothing catches it, so the constructor itself fails.
        dateTime = dateTimeFormatter.parseDateTime(dateString);

    }

    public String getMessage() {
        return message;
    }
    public String getAttachment() {
        return attachment;
    }
    public int getAdmin() {
        return admin;
    }
    public DateTime getDateTime() {
        return dateTime;
    }
}

// Stand-in for the material calendar library's EventDay (its only served build is on AndroidX,
// which this android.support app can't mix): a day and the drawable that marks it.
package com.applandeo.materialcalendarview;

import android.graphics.drawable.Drawable;

import java.util.Calendar;

/**
 * Lacks the real class's day-only and image-resource constructors.
 */
public class EventDay {

    private final Calendar calendar;
    final Drawable drawable;

    public EventDay(Calendar day, Drawable drawable) {
        this.calendar = day;
        this.drawable = drawable;
    }

    public Calendar getCalendar() {
        return calendar;
    }
}

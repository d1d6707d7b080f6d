// Stand-in for the material calendar library's CalendarView (its only served build is on AndroidX,
// which this android.support app can't mix): a month grid with previous and next month buttons;
// a day that has events shows the event's drawable under its number, and a tapped day goes to the
// listener at local midnight.
package com.applandeo.materialcalendarview;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.applandeo.materialcalendarview.listeners.OnDayClickListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalendarView extends LinearLayout {

    private final Calendar month = Calendar.getInstance();
    private final TextView title;
    private final LinearLayout grid;
    private List<EventDay> events = new ArrayList<>();
    private OnDayClickListener onDayClickListener;

    /**
     * Only this two-argument constructor exists, and it reads none of the XML attributes the real
     * CalendarView takes, such as calendar type or header colours.
     */
    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        month.set(Calendar.DAY_OF_MONTH, 1);
        LinearLayout header = new LinearLayout(context);
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        header.addView(monthButton("<", -1));
        header.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(monthButton(">", 1));
        addView(header);
        grid = new LinearLayout(context);
        grid.setOrientation(VERTICAL);
        addView(grid);
        showMonth();
    }

    public void setEvents(List<EventDay> events) {
        this.events = events;
        showMonth();
    }

    public List<EventDay> getEvents() {
        return events;
    }

    public void setOnDayClickListener(OnDayClickListener listener) {
        onDayClickListener = listener;
    }

    private Button monthButton(String label, final int step) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setOnClickListener(v -> {
            month.add(Calendar.MONTH, step);
            showMonth();
        });
        return button;
    }

    private void showMonth() {
        title.setText(DateFormat.format("MMMM yyyy", month));
        grid.removeAllViews();
        int blanks = (month.get(Calendar.DAY_OF_WEEK) - month.getFirstDayOfWeek() + 7) % 7;
        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        LinearLayout week = null;
        for (int cell = 0; cell < blanks + days; cell++) {
            if (cell % 7 == 0) {
                week = new LinearLayout(getContext());
                grid.addView(week);
            }
            TextView dayView = new TextView(getContext());
            dayView.setGravity(Gravity.CENTER);
            if (cell >= blanks) {
                bindDay(dayView, cell - blanks + 1);
            }
            week.addView(dayView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        while (week != null && week.getChildCount() < 7) {
            week.addView(new TextView(getContext()), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    private void bindDay(TextView dayView, int dayOfMonth) {
        final Calendar day = Calendar.getInstance();
        day.clear();
        day.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH), dayOfMonth);
        dayView.setText(String.valueOf(dayOfMonth));
        EventDay marked = null;
        for (EventDay event : events) {
            Calendar at = event.getCalendar();
            if (at.get(Calendar.YEAR) == day.get(Calendar.YEAR)
                    && at.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)) {
                marked = event;
            }
        }
        if (marked != null) {
            dayView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, marked.drawable);
        }
        final EventDay tapped = new EventDay(day, marked == null ? null : marked.drawable);
        dayView.setOnClickListener(v -> {
            if (onDayClickListener != null) {
                onDayClickListener.onDayClick(tapped);
            }
        });
    }
}

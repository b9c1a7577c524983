package datetime;

import java.util.Calendar;

/**
 * Stand-in for the date-time library that DataPicker's listener names (not served): a moment in
 * time as a Calendar.
 */
public class DateTime {

    private final Calendar calendar;

    public DateTime(Calendar calendar) {
        this.calendar = calendar;
    }

    public Calendar getCalendar() {
        return calendar;
    }
}

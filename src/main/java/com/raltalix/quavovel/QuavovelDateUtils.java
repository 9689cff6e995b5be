/*
 * Parses and formats dates in either the device time zone or the current event's zone taken from
 * ApplicationData. Each method builds a new formatter per call, and the event zone is applied only
 * while an event is loaded; otherwise the device zone is used.
 */
package com.raltalix.quavovel;

import android.content.Context;
import android.text.format.DateFormat;

import com.raltalix.quavovel.domain.models.ApplicationData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@SuppressWarnings("unused")
public final class QuavovelDateUtils {
    /**
     * The given zone id is applied only when an event is loaded; without one, the string is read
     * in the device zone. An id that TimeZone does not know falls back to GMT.
     */
    public static Date parseDateString(String dateString, String format, String evtTimeZoneId) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(format);
            if (ApplicationData.evento() != null) {
                TimeZone evtTimezone = TimeZone.getTimeZone(evtTimeZoneId);
                dateFormat.setTimeZone(evtTimezone);
            }
            return dateFormat.parse(dateString);
        } catch (ParseException e) {
            // Unparseable input yields a sentinel date at Long.MIN_VALUE rather than null, so
            // callers must test for that value.
            return new Date(Long.MIN_VALUE);
        }
    }

    public static Date parseDateString(String dateString, String format) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(format);
            if (ApplicationData.evento() != null) {
                String evtTimeZoneId = ApplicationData.evento().getTimeZoneIANADefault();
                TimeZone evtTimezone = TimeZone.getTimeZone(evtTimeZoneId);
                dateFormat.setTimeZone(evtTimezone);
            }
            return dateFormat.parse(dateString);
        } catch (ParseException e) {
            return new Date(Long.MIN_VALUE);
        }
    }

    /**
     * With local true the device zone is always used; with local false the event's zone is used
     * when an event is loaded, else the device zone. The pattern follows the device's 12/24-hour
     * setting.
     */
    public static String formatTime(Context ctx, Date date, boolean local) {
        SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getTimeFormat(ctx);
        TimeZone sourceTz = TimeZone.getDefault(); // default device time zone
        TimeZone targetTz = null;

        // default device time zone or BTZ
        String trgtTzId = sourceTz.getID();
        if (!local && ApplicationData.evento() != null) {
           trgtTzId = ApplicationData.evento().getTimeZoneIANADefault();
        }
        targetTz = TimeZone.getTimeZone(trgtTzId);

        sdf.setTimeZone(targetTz);
        return sdf.format(date);
    }

    public static String formatDate(Context ctx, Date date, boolean local) {
        SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateFormat(ctx);
        TimeZone sourceTz = TimeZone.getDefault(); // device time zone
        TimeZone targetTz = null;

        // default device time zone or BTZ
        String trgtTzId = sourceTz.getID();
        if (!local && ApplicationData.evento() != null) {
            trgtTzId = ApplicationData.evento().getTimeZoneIANADefault();
        }
        targetTz = TimeZone.getTimeZone(trgtTzId);

        sdf.setTimeZone(targetTz);
        return sdf.format(date);
    }

    /**
     * Both parts use the same zone choice and the device's short formats, joined by one space.
     */
    public static String formatDateTime(Context ctx, Date date, boolean local) {
        String day = formatDate(ctx, date, local);
        String time = formatTime(ctx, date, local);
        return day + " " + time;
    }

    public static boolean isDeviceInEventTimeZone() {
        TimeZone locTimeZone = TimeZone.getDefault();
        TimeZone eventTimeZone = null;

        if (ApplicationData.evento() != null) {
            String eventoTimeZone = ApplicationData.evento().getTimeZoneIANADefault();
            eventTimeZone = TimeZone.getTimeZone(eventoTimeZone);
        }

        if (eventTimeZone == null){
            return false;
        }

        // Zones are compared by their long display names, ignoring case, so two different ids
        // sharing a name count as a match; with no event loaded the answer is false.
        String locTimeZoneDisplayName = locTimeZone.getDisplayName();
        String eventoTimeZoneDisplayName = eventTimeZone.getDisplayName();

        return eventoTimeZoneDisplayName.equalsIgnoreCase(locTimeZoneDisplayName);
    }

    public static String getEvtTimeZoneDisplayName(Date date) {
        TimeZone eventTimeZone;

        eventTimeZone = TimeZone.getDefault(); // default device time zone
        if (ApplicationData.evento() != null) {
            String eventoTimeZone = ApplicationData.evento().getTimeZoneIANADefault();
            eventTimeZone = TimeZone.getTimeZone(eventoTimeZone);
        }

        // The short name follows daylight saving on the given date, so one zone can give CET in
        // winter and CEST in summer.
        return eventTimeZone.getDisplayName(eventTimeZone.inDaylightTime(date), TimeZone.SHORT);
    }

}

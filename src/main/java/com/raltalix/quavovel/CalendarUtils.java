/*
 * Writes, finds and removes events in the device calendar through the CalendarContract provider.
 * pushAppointmentsToCalender picks a target calendar with findCalendarioScrivibile, inserts the
 * event there and returns the new row id. findEventInCalendarByStartDate finds an event by exact
 * start and title, giving the id that deleteCalendarEntry needs. No state is kept between calls.
 */
package com.raltalix.quavovel;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.Date;
import java.util.TimeZone;

/**
 * Appuntamenti nel calendario del dispositivo (CalendarContract). Nessun metodo lancia eccezioni:
 * senza permessi o senza calendario restituiscono un valore <= 0.
 */
public final class CalendarUtils {

    private CalendarUtils() {
    }

    /**
     * Inserisce l'evento nel calendario scrivibile principale (o nel primo) e ne restituisce l'id,
     * -1 se non riesce. needReminder e needMailService non sono usati (i chiamanti passano false).
     */
    public static long pushAppointmentsToCalender(Context ctx, String title, String description, String location,
                                                  int status, long startMillis, long endMillis,
                                                  boolean needReminder, boolean needMailService) {
        // The catch also covers a SecurityException raised by the provider when calendar
        // permission is missing.
        try {
            ContentResolver cr = ctx.getContentResolver();
            long idCalendario = findCalendarioScrivibile(cr);
            if (idCalendario <= 0)
                return -1;

            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.CALENDAR_ID, idCalendario);
            values.put(CalendarContract.Events.TITLE, title);
            values.put(CalendarContract.Events.DESCRIPTION, description);
            values.put(CalendarContract.Events.EVENT_LOCATION, location);
            values.put(CalendarContract.Events.DTSTART, startMillis);
            values.put(CalendarContract.Events.DTEND, endMillis);
            // The provider requires a timezone on inserted events. startMillis and endMillis stay
            // epoch milliseconds whatever zone is stored.
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            // status is stored as given, for example Events.STATUS_CONFIRMED, with no range check.
            values.put(CalendarContract.Events.STATUS, status);

            Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
            // parseId reads the last path segment of the returned URI, so ".../events/42" gives
            // 42.
            return uri != null ? ContentUris.parseId(uri) : -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * L'id di un evento del calendario che inizia esattamente a start con il titolo title, -1 se non c'e'.
     */
    public static long findEventInCalendarByStartDate(Context ctx, Date start, String title) {
        if (start == null)
            return -1;
        Cursor c = null;
        try {
            // The start time is bound as text and must equal DTSTART to the millisecond. DELETED =
            // 0 skips rows only marked as deleted.
            c = ctx.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                    new String[]{CalendarContract.Events._ID},
                    CalendarContract.Events.DTSTART + " = ? AND " + CalendarContract.Events.TITLE + " = ? AND " + CalendarContract.Events.DELETED + " = 0",
                    new String[]{String.valueOf(start.getTime()), title}, null);
            // With several matches, the id of the first row is returned. No sort order is given,
            // so which row comes first is up to the provider.
            if (c != null && c.moveToFirst())
                return c.getLong(0);
        } catch (Exception e) {
            // senza permesso READ_CALENDAR: nessun evento
        } finally {
            if (c != null)
                c.close();
        }
        return -1;
    }

    public static void deleteCalendarEntry(Context ctx, long eventId) {
        try {
            // An id that matches no event deletes nothing. The returned row count is ignored.
            ctx.getContentResolver().delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the id of the first calendar flagged primary, otherwise the first writable one,
     * otherwise -1. For rows (3, 0), (7, 1) it returns 7; for rows (3, 0), (5, 0) it returns 3.
     */
    private static long findCalendarioScrivibile(ContentResolver cr) {
        long primo = -1;
        // The query sits outside a try, so its exceptions reach the catch in
        // pushAppointmentsToCalender.
        Cursor c = cr.query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.IS_PRIMARY},
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= ?",
                new String[]{String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)}, null);
        if (c == null)
            return -1;
        try {
            while (c.moveToNext()) {
                if (c.getInt(1) == 1)
                    return c.getLong(0);
                if (primo < 0)
                    primo = c.getLong(0);
            }
        } finally {
            // Also runs on the early return inside the loop, so the cursor is closed on every
            // path.
            c.close();
        }
        return primo;
    }
}

/*
 * Tests CalendarUtils against a fake device calendar: a content provider backed by an in-memory
 * SQLite database. Each provider call picks its table from the first path segment of the URI. The
 * first test registers the provider under the calendar authority, inserts an event, then looks it
 * up by start date and deletes it. The second test registers no provider and expects every call to
 * report no result, that is a value of zero or less.
 */
package com.raltalix.quavovel;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Each test gets its own Robolectric application, so the provider set up in the first test is not
 * registered during the second.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarUtilsTest {

    /** The device's calendar provider, on an in-memory database. */
    public static class CalendarioDispositivo extends ContentProvider {
        /**
         * Package-private so the test can read the events table with raw SQL and bypass the
         * provider; it stays null until onCreate runs.
         */
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // Passing null to create gives an in-memory database, so each provider instance starts
            // with only the rows inserted below.
            db = SQLiteDatabase.create(null);
            // The fake stores only these calendar columns, so a query that names any other column
            // fails in SQLite.
            db.execSQL("CREATE TABLE calendars (" + Calendars._ID + " INTEGER PRIMARY KEY, "
                    + Calendars.CALENDAR_ACCESS_LEVEL + " INTEGER, " + Calendars.IS_PRIMARY + " INTEGER)");
            // With AUTOINCREMENT the first inserted id is 1, which the check id > 0 relies on;
            // DELETED defaults to 0, so inserted rows count as not deleted.
            db.execSQL("CREATE TABLE events (" + Events._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Events.CALENDAR_ID + " INTEGER, " + Events.TITLE + " TEXT, " + Events.DESCRIPTION + " TEXT, "
                    + Events.EVENT_LOCATION + " TEXT, " + Events.DTSTART + " INTEGER, " + Events.DTEND + " INTEGER, "
                    + Events.EVENT_TIMEZONE + " TEXT, " + Events.STATUS + " INTEGER, " + Events.DELETED + " INTEGER DEFAULT 0)");
            // a read-only calendar, a writable one and the writable primary one
            db.execSQL("INSERT INTO calendars VALUES (1, " + Calendars.CAL_ACCESS_READ + ", 0), (2, "
                    + Calendars.CAL_ACCESS_OWNER + ", 0), (3, " + Calendars.CAL_ACCESS_OWNER + ", 1)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // db.insert returns the new row id, or -1 on failure, and that value is appended to
            // the URI, for example .../events/1.
            return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // The selection is ignored; only the row whose _id equals the last path segment is
            // removed, so .../events/7 deletes row 7.
            return db.delete(uri.getPathSegments().get(0), Events._ID + " = ?", new String[]{uri.getLastPathSegment()});
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates change nothing and report zero rows.
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Test
    public void sessionGoesIntoThePrimaryCalendarAndIsFoundByStartAndDeleted() {
        // "com.android.calendar" is the authority of the CalendarContract URIs, so the app's
        // resolver calls land in this provider.
        CalendarioDispositivo cal = Robolectric.setupContentProvider(CalendarioDispositivo.class, "com.android.calendar");
        Context ctx = RuntimeEnvironment.getApplication();
        Date inizio = new Date(1530000000000L);

        // The event ends five minutes after it starts: 5 * 60000 = 300000 ms.
        long id = CalendarUtils.pushAppointmentsToCalender(ctx, "Keynote", "Apertura", "", 1,
                inizio.getTime(), inizio.getTime() + 5 * 60000L, false, false);
        assertTrue(id > 0);
        Cursor c = cal.db.rawQuery("SELECT calendar_id, title, eventStatus FROM events WHERE _id = " + id, null);
        assertTrue(c.moveToFirst());
        // Calendar 3 is the writable primary one; the read-only calendar 1 and the writable
        // non-primary calendar 2 are passed over.
        assertEquals(3, c.getLong(0));
        assertEquals("Keynote", c.getString(1));
        // Status 1 is Events.STATUS_CONFIRMED.
        assertEquals(1, c.getInt(2));
        c.close();

        assertEquals(id, CalendarUtils.findEventInCalendarByStartDate(ctx, inizio, "Keynote"));
        // The search needs the exact start time: one second later finds nothing.
        assertTrue(CalendarUtils.findEventInCalendarByStartDate(ctx, new Date(inizio.getTime() + 1000), "Keynote") <= 0);
        CalendarUtils.deleteCalendarEntry(ctx, id);
        assertTrue(CalendarUtils.findEventInCalendarByStartDate(ctx, inizio, "Keynote") <= 0);
    }

    @Test
    public void withoutADeviceCalendarNothingIsAddedOrFound() {
        Context ctx = RuntimeEnvironment.getApplication();
        // With no provider, both adding and finding return zero or less, and so does a search with
        // a null date.
        assertTrue(CalendarUtils.pushAppointmentsToCalender(ctx, "Keynote", "", "", 1, 1000L, 2000L, false, false) <= 0);
        assertTrue(CalendarUtils.findEventInCalendarByStartDate(ctx, new Date(1000L), "Keynote") <= 0);
        assertTrue(CalendarUtils.findEventInCalendarByStartDate(ctx, null, "Keynote") <= 0);
    }
}

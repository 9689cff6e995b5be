/*
 * Keeps the current event's models in an SQLite file through OrmLite DAOs that are fetched by
 * class. Each read goes through readDao, which gives a DAO only when the class carries
 * DatabaseTable and its table exists. Each write goes through writeDao, which creates the table
 * first. An upgrade drops the listed tables before it notifies the registered handlers, and
 * creation notifies them too.
 */
package com.raltalix.quavovel.application;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.CarriedOutCheckIn;
import com.raltalix.quavovel.domain.models.EvtUserExtra;
import com.raltalix.quavovel.domain.models.EvtUserProfile;
import com.raltalix.quavovel.domain.models.EvtUserProfileField;
import com.raltalix.quavovel.domain.models.ParametriEvtUser;
import com.raltalix.quavovel.domain.models.PendingCheckIn;
import com.raltalix.quavovel.domain.models.ScambioBiglietti;
import com.raltalix.quavovel.utils.ClassUtils;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Local database of the event (one file per event), over the models annotated with
 * DatabaseTable. Reads of a missing table give nothing and writes create it first, also after
 * dropAllTables. Classes that are not tables are never stored.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Raising this value makes onUpgrade drop every table in TABLES, and later writes then
     * recreate each one empty.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Only these classes are dropped by dropAllTables and onUpgrade, so an annotated model left
     * out of this list keeps its rows.
     */
    private static final Class<?>[] TABLES = { CarriedOutCheckIn.class, PendingCheckIn.class, EvtUserExtra.class,
            EvtUserProfile.class, EvtUserProfileField.class, ParametriEvtUser.class, ScambioBiglietti.class };

    public interface EventHandler {
        void onDbCreate();

        void onDbUpgrade(int oldVersion, int newVersion);
    }

    /**
     * It is copy-on-write, so a handler can be added while onCreate or onUpgrade is looping over
     * the list, without a ConcurrentModificationException.
     */
    private final List<EventHandler> handlers = new CopyOnWriteArrayList<EventHandler>();

    public DatabaseHelper(Context ctx) {
        // The file name is fixed when the helper is built, e.g. event 42 gives "quavovel_42.db",
        // and a later event change does not move this helper to another file.
        super(ctx, "quavovel_" + ApplicationData.ID_EVENTO() + ".db", null, DATABASE_VERSION);
    }

    public void registerHandler(EventHandler h) {
        handlers.add(h);
    }

    /**
     * Tables are created by the first write: DomainService.load downloads a type while its table
     * is missing.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource cs) {
        for (EventHandler h : handlers)
            h.onDbCreate();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource cs, int oldVersion, int newVersion) {
        // The tables are dropped before the handlers run, so the handlers see an empty schema, and
        // each table returns on its next write.
        dropTables(cs);
        for (EventHandler h : handlers)
            h.onDbUpgrade(oldVersion, newVersion);
    }

    public void dropAllTables() {
        dropTables(getConnectionSource());
    }

    private void dropTables(ConnectionSource cs) {
        for (Class<?> c : TABLES) {
            try {
                // The true flag ignores errors for a table that is already missing, and other
                // failures are only logged, so the remaining classes are still dropped.
                TableUtils.dropTable(cs, c, true);
            } catch (SQLException e) {
                Log.e("DatabaseHelper", "drop " + c.getSimpleName(), e);
            }
        }
    }

    private static boolean isTable(Class<?> c) {
        // A null class counts as not a table, so getDao is never reached with null.
        return c != null && c.isAnnotationPresent(DatabaseTable.class);
    }

    /** The DAO of an existing table, or null when the class is not a table or its table is missing. */
    private <T> Dao<T, Object> readDao(Class<T> c) throws SQLException {
        if (!isTable(c))
            return null;
        Dao<T, Object> dao = getDao(c);
        return dao.isTableExists() ? dao : null;
    }

    /** The DAO of a table, created first when missing; null when the class is not a table. */
    private <T> Dao<T, Object> writeDao(Class<T> c) throws SQLException {
        if (!isTable(c))
            return null;
        // Creating the table before the DAO is returned is what lets add and addAll work after
        // dropAllTables.
        TableUtils.createTableIfNotExists(getConnectionSource(), c);
        return getDao(c);
    }

    public <T> boolean tableExists(Class<T> c) throws SQLException {
        return readDao(c) != null;
    }

    public <T> void deleteAll(Class<T> c) throws SQLException {
        // writeDao creates a missing table only so it can be cleared, so after this call the table
        // exists and is empty.
        if (writeDao(c) != null)
            TableUtils.clearTable(getConnectionSource(), c);
    }

    public <T> void addAll(Class<T> c, Collection<T> items) throws SQLException {
        Dao<T, Object> dao = writeDao(c);
        if (dao != null)
            for (T item : items)
                dao.create(item);
    }

    public <T> List<T> getAll(Class<T> c) throws SQLException {
        Dao<T, Object> dao = readDao(c);
        // A missing table gives a new empty list, so callers can iterate without a null check.
        return dao != null ? dao.queryForAll() : new ArrayList<T>();
    }

    /**
     * Rows whose fields equal all the given values. Keys are the Java field names of the model,
     * mapped here to their columns.
     */
    public <T> List<T> find(Class<T> c, Map<String, Object> params) throws SQLException {
        Dao<T, Object> dao = readDao(c);
        if (dao == null)
            return new ArrayList<T>();
        Map<String, Object> columns = new HashMap<String, Object>();
        for (Map.Entry<String, Object> e : params.entrySet())
            columns.put(columnName(c, e.getKey()), e.getValue());
        return dao.queryForFieldValuesArgs(columns);
    }

    public <T> T findFirst(Class<T> c, Map<String, Object> params) throws SQLException {
        List<T> res = find(c, params);
        // Only the first row in query order is returned, and any further matches are dropped.
        return res.isEmpty() ? null : res.get(0);
    }

    private static String columnName(Class<?> c, String fieldName) {
        Field f = ClassUtils.getField(c, fieldName);
        DatabaseField df = f != null ? f.getAnnotation(DatabaseField.class) : null;
        return df != null && df.columnName().length() > 0 ? df.columnName() : fieldName;
    }

    public <T> void deleteAllItems(Class<T> c, List<T> items) throws SQLException {
        Dao<T, Object> dao = readDao(c);
        if (dao != null)
            dao.delete(items);
    }

    @SuppressWarnings("unchecked")
    public <T> void add(T item) throws SQLException {
        Dao<T, Object> dao = writeDao((Class<T>) item.getClass());
        if (dao != null)
            dao.create(item);
    }

    @SuppressWarnings("unchecked")
    public <T> void update(T item) throws SQLException {
        // Update and delete use readDao, so on a missing table they do nothing and do not create
        // it.
        Dao<T, Object> dao = readDao((Class<T>) item.getClass());
        if (dao != null)
            dao.update(item);
    }

    @SuppressWarnings("unchecked")
    public <T> void delete(T item) throws SQLException {
        Dao<T, Object> dao = readDao((Class<T>) item.getClass());
        if (dao != null)
            dao.delete(item);
    }

    public <T> long getCount(Class<T> c) {
        try {
            Dao<T, Object> dao = readDao(c);
            // A count that fails is logged and returned as zero, which is the same answer as an
            // empty or missing table.
            return dao != null ? dao.countOf() : 0;
        } catch (SQLException e) {
            Log.e("DatabaseHelper", "count " + c.getSimpleName(), e);
            return 0;
        }
    }
}

/*
 * Exercises DatabaseHelper on Robolectric's application context, with a fresh helper built in
 * setUp and closed in tearDown so no test sees another's connection. Rows are stored with add or
 * addAll and looked up with maps whose keys are the models' field names, every condition of which
 * has to match. Update, delete and count are checked on those rows. The tests also cover the
 * helper once dropAllTables has removed every table, the ids the database assigns, and a class
 * with no table that accepts writes yet reads back empty.
 */
package com.raltalix.quavovel.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.raltalix.quavovel.domain.models.EvtGalleryItem;
import com.raltalix.quavovel.domain.models.EvtUserProfileField;
import com.raltalix.quavovel.domain.models.ParametriEvtUser;
import com.raltalix.quavovel.domain.models.ScambioBiglietti;
import com.raltalix.quavovel.domain.services.ParametriEvtUserService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

/**
 * The local database the domain services rest on: lookups by the models' field names, the state
 * after logout, and the classes that are not tables.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /**
     * Built from the Robolectric application before each test and closed after it, so tests never
     * share it.
     */
    private DatabaseHelper db;

    @Before
    public void setUp() {
        db = new DatabaseHelper(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        db.close();
    }

    @Test
    public void serviceLoadStoresTheExportForLaterLookups() throws Exception {
        // The domain service's load below downloads from the server when its table is missing, so
        // the server has to be running first.
        StandInServer.start();
        // The cast succeeds only because the application implements IQuavovelContext, which hands
        // out both the domain services and the helper they store into.
        IQuavovelContext app = (IQuavovelContext) RuntimeEnvironment.getApplication();

        // the table is missing, so load downloads the export and stores it
        assertFalse(app.getDomainService(ParametriEvtUserService.class).load().isEmpty());
        // The lookup uses the field name Key; getting the SETTORE row with id 901 shows that load
        // wrote to the same database this helper reads.
        ParametriEvtUser p = app.getDbHelper().findFirst(ParametriEvtUser.class,
                Collections.<String, Object>singletonMap("Key", "SETTORE"));
        assertEquals(901, p.getId());
    }

    /**
     * Builds an unsaved contact with an explicit id, so later lookups can be checked by Id.
     */
    private static ScambioBiglietti contatto(long id, long idLetto, String nota) {
        ScambioBiglietti s = new ScambioBiglietti();
        s.setId(id);
        s.setIdUtenteLetto(idLetto);
        s.setNota(nota);
        return s;
    }

    @Test
    public void rowsAreFoundByFieldNamesAndAllConditionsMustHold() throws Exception {
        db.add(contatto(1, 1002, "stand B"));
        db.add(contatto(2, 1003, ""));
        Map<String, Object> params = new HashMap<String, Object>();
        // The key is the model's field name and the value a Long; with only this condition the
        // second row, whose read user is 1003, is the one found.
        params.put("IdUtenteLetto", 1003L);

        ScambioBiglietti found = db.findFirst(ScambioBiglietti.class, params);
        assertEquals(2, found.getId());
        found.setNota("richiamare");
        db.update(found);
        // With Id=2 added, both conditions hold for row 2, and the new note has to come back from
        // a fresh query, proving update reached the table.
        params.put("Id", 2L);
        assertEquals("richiamare", db.find(ScambioBiglietti.class, params).get(0).getNota());
        // Id=1 together with IdUtenteLetto=1003 matches no row, because every condition must hold,
        // so findFirst gives null instead of throwing.
        params.put("Id", 1L);
        assertNull(db.findFirst(ScambioBiglietti.class, params));

        // Deleting row 2 leaves only row 1, so the count drops from 2 to 1.
        db.delete(found);
        assertEquals(1, db.getCount(ScambioBiglietti.class));
    }

    @Test
    public void afterLogoutTablesAreGoneReadsAreEmptyAndWritesRecreateThem() throws Exception {
        db.add(contatto(1, 1002, "x"));
        assertTrue(db.tableExists(ScambioBiglietti.class));

        // After the drop the helper reports no table, and find and getCount return an empty list
        // and 0 instead of failing on the missing table.
        db.dropAllTables();
        // DomainService.load downloads again when the table is missing
        assertFalse(db.tableExists(ScambioBiglietti.class));
        assertTrue(db.find(ScambioBiglietti.class, Collections.<String, Object>singletonMap("Id", 1L)).isEmpty());
        assertEquals(0, db.getCount(ScambioBiglietti.class));

        // deleteAll on a missing table must not fail; addAll then creates the table again, so the
        // one row added is read back.
        db.deleteAll(ScambioBiglietti.class);
        db.addAll(ScambioBiglietti.class, Arrays.asList(contatto(3, 1004, "")));
        assertEquals(1, db.getAll(ScambioBiglietti.class).size());
    }

    @Test
    public void generatedIdsAreAssignedAndNonTableClassesAreNeverStored() throws Exception {
        EvtUserProfileField a = new EvtUserProfileField();
        a.setEvtUserProfileName("DGV_PROFILE_MYUSER");
        EvtUserProfileField b = new EvtUserProfileField();
        b.setEvtUserProfileName("DGV_PROFILE_MYUSER");
        // Neither field has an id set, so the database has to assign one to each, and the two must
        // differ.
        db.addAll(EvtUserProfileField.class, Arrays.asList(a, b));
        List<EvtUserProfileField> fields = db.find(EvtUserProfileField.class,
                Collections.<String, Object>singletonMap("evtUserProfileName", "DGV_PROFILE_MYUSER"));
        assertEquals(2, fields.size());
        assertNotEquals(fields.get(0).getId(), fields.get(1).getId());
        // deleteAllItems removes exactly the rows passed in, here both, leaving a count of 0.
        db.deleteAllItems(EvtUserProfileField.class, fields);
        assertEquals(0, db.getCount(EvtUserProfileField.class));

        // gallery items are only downloaded: no table, nothing kept
        db.addAll(EvtGalleryItem.class, Arrays.asList(new EvtGalleryItem()));
        assertFalse(db.tableExists(EvtGalleryItem.class));
        assertTrue(db.getAll(EvtGalleryItem.class).isEmpty());
    }
}

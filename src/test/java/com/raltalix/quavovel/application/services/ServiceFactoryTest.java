/*
 * Runs calls against a server started once for the class, after setUp logs in through IoUtils so
 * that each test begins with an auth cookie in Preferences. Direct Retrofit calls are read
 * synchronously with execute, while QuavovelQuery calls go through run, which waits for the
 * callback by idling the main looper. The tests check the status and error of the login envelope,
 * the password expiry read from a user reply, a query's row maps, and that a server error reaches
 * onError with its message.
 */
package com.raltalix.quavovel.application.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.raltalix.quavovel.Preferences;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.domain.models.QuavovelQuery;
import com.raltalix.quavovel.domain.models.QuavovelQueryResult;
import com.raltalix.quavovel.gateways.EvtUserGateway;
import com.raltalix.quavovel.synchro.IoUtils;
import com.raltalix.quavovel.ui.components.QuavovelQueryCallback;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;

import retrofit2.Response;
import standin.StandInServer;

/**
 * Replies of the app's server read through ServiceFactory into ServiceResponse: the login
 * envelope and cookie, a query's rows, and an error envelope, delivered on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceFactoryTest {

    private Context ctx;

    /**
     * Static and run once, so every test in the class talks to the same running server.
     */
    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // Logging in before each test is what stores the cookie that
        // loginEnvelopeIsReadAndItsCookieKept finds non-empty.
        IoUtils.login(ctx);
    }

    /** Runs the query and idles the main looper until its callback has run. */
    private Object run(QuavovelQuery q) throws Exception {
        // A one-element array lets the anonymous callback hand back either the result or the
        // exception, whichever arrives.
        final Object[] res = new Object[1];
        q.executeInBackground(new QuavovelQueryCallback() {
            @Override
            public void onComplete(QuavovelQueryResult result) {
                // Fails the test if the result is delivered anywhere but on the main thread.
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                res[0] = result;
            }

            @Override
            public void onError(Exception e) {
                res[0] = e;
            }
        });
        // Polls up to 500 times with a 20 ms sleep, about ten seconds in all, idling the main
        // looper each pass so posted callbacks can run; it stops as soon as either callback has
        // filled res.
        for (int i = 0; i < 500 && res[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no reply", res[0]);
        return res[0];
    }

    @Test
    public void loginEnvelopeIsReadAndItsCookieKept() throws Exception {
        assertFalse(Preferences.instance(ctx).authCookie().isEmpty());

        // A wrong password still yields a parsed body, with status ko and a non-empty error,
        // rather than an HTTP failure.
        Response<ServiceResponse<String>> ko = ServiceFactory.getService().login("android", "wrong").execute();
        assertEquals("ko", ko.body().status);
        assertFalse(ko.body().error.isEmpty());
    }

    @Test
    public void userReplyKeepsItsTransientPasswordExpiry() throws Exception {
        // read by LoginActivity to force the password change
        EvtUser u = EvtUserGateway.instance(ctx).login("giulia.neri", "Giulia2017", "device-test");
        assertEquals(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse("2018-01-01T00:00:00"), u.getDataScadenzaPassword());
    }

    @Test
    public void queryRowsComeAsMapsWithDoubleNumbers() throws Exception {
        QuavovelQuery q = new QuavovelQuery();
        q.setFields("count(*) as count");
        q.setTable("my_agenda_view");
        q.setWhere("id_object = 0 and id_evt_user = 0");

        // count(*) over a filter that matches nothing still returns one row, and numbers in a row
        // arrive as Double, so the count is read as 0.0.
        QuavovelQueryResult rows = (QuavovelQueryResult) run(q);
        assertEquals(1, rows.size());
        assertEquals(0.0, (Double) rows.get(0).get("count"), 0);
    }

    @Test
    public void errorEnvelopeReachesOnErrorWithTheServersMessage() throws Exception {
        QuavovelQuery q = new QuavovelQuery();
        q.setFields("count(*) as count");
        q.setTable("no_such_table");

        // The server's error envelope surfaces as an Exception passed to onError, and its message
        // names the missing table.
        Object res = run(q);
        assertTrue(res instanceof Exception);
        assertTrue(((Exception) res).getMessage().contains("no_such_table"));
    }
}

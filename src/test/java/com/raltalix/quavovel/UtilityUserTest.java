/*
 * Checks Utility's helpers for the current user: preference storage, push channel names, text
 * placeholder substitution and the personal QR bitmap. They run on the Robolectric Application.
 * setUp resets static ApplicationData to event 542 with no groups and no user, so each test starts
 * logged out. The QR test decodes the bitmap with ZXing to prove its content rather than trusting
 * its size.
 */
package com.raltalix.quavovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.Evento;
import com.raltalix.quavovel.domain.models.EvtUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

/**
 * Rules Utility keeps about the current user: stored preferences, push channels, text variables
 * and the personal QR badge.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilityUserTest {

    /**
     * The Robolectric application context each Utility call needs for preferences and resources.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ApplicationData.ID_EVENTO(542);
        ApplicationData.GROUPS(null, false);
        ApplicationData.USER_FULL(null);
    }

    @Test
    public void userPreferencesReadWhatPreferencesWrote() {
        // A value written through Preferences.authCookie is read back by the key "AUTH_COOKIE", so
        // both must use the same store and key.
        Preferences.instance(app).authCookie("ASP.NET_SessionId=abc; path=/");
        assertEquals("ASP.NET_SessionId=abc; path=/", Utility.loadUserPreference(app, "AUTH_COOKIE"));

        // A key never written returns the given default, here "".
        assertEquals("", Utility.loadUserPreference(app, "__PRIMO_LOGIN__7", ""));
        Utility.saveUserPreference(app, "__PRIMO_LOGIN__7", "PL");
        assertEquals("PL", Utility.loadUserPreference(app, "__PRIMO_LOGIN__7", ""));
    }

    @Test
    public void pushChannelsAreTheEventAndEachRealGroup() {
        // From "12, 0,12,,40", spaces are trimmed, 0 and the empty entry are dropped and the
        // repeated 12 appears once, in order, after the event's own channel.
        ApplicationData.GROUPS("12, 0,12,,40", false);
        assertEquals(Arrays.asList("evento_542", "evento_542_gruppo_12", "evento_542_gruppo_40"),
                Utility.buildPushChannel(app));

        // Event id 0 yields no channels at all, not even the event one.
        ApplicationData.ID_EVENTO(0);
        assertEquals(Collections.emptyList(), Utility.buildPushChannel(app));
    }

    @Test
    public void userVariablesComeFromTheGivenUserAndTheEvent() {
        ApplicationData.setEvento(new Gson().fromJson("{\"Id\":542,\"Denominazione\":\"Opc 2018\"}", Evento.class));
        EvtUser scanned = new EvtUser();
        scanned.setNome("Anna");
        // The "$1" in the surname checks that substitution is literal and is not read as a regex
        // group reference.
        scanned.setCognome("Bi$1");
        String text = "Ciao [[[name]]] [[[surname]]], benvenuta a [[[event_name]]]";

        assertEquals("Ciao Anna Bi$1, benvenuta a Opc 2018", Utility.replaceUserVars(app, scanned, text));
        // A null user leaves name and surname empty but still fills the event name, and null text
        // gives "".
        assertEquals("Ciao  , benvenuta a Opc 2018", Utility.replaceUserVars(app, null, text));
        assertEquals("", Utility.replaceUserVars(app, scanned, null));
    }

    @Test
    public void myQrCodeEncodesTheBadgeCodeOfTheLoggedUser() throws Exception {
        // With no logged user there is no badge, so the result is null.
        assertNull(Utility.generateMyQrCode(app));

        ApplicationData.USER_FULL(new Gson().fromJson("{\"Id\":42,\"QrCode\":\"GOAPP_CHECKIN_USR_42\"}", EvtUser.class));
        Bitmap bmp = Utility.generateMyQrCode(app);
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        // The pixels are decoded back with ZXing to prove the bitmap encodes the user's QrCode
        // field exactly.
        String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText();
        assertEquals("GOAPP_CHECKIN_USR_42", read);
        // The bitmap must be square and non-empty.
        assertTrue(w > 0 && w == h);
    }
}

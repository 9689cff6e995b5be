package com.raltalix.quavovel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.linkedin.platform.LISessionManager;
import com.raltalix.quavovel.Avvio;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.IQuavovelContext;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.EvtUserProfile;
import com.raltalix.quavovel.domain.services.EvtUserProfileService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import standin.StandInServer;

/**
 * The account jobs (J04-J09) from the launcher, through the screens a user taps, on the server
 * stand-in's data; then the mistakes their screens check for.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private Avvio avvio;

    @Before
    public void prepara() {
        // the server forgets what earlier tests sent (Avvio clears the app's session)
        StandInServer.reset();
        // A fresh Avvio for each test, so no screen or session carries over.
        avvio = new Avvio();
    }

    @After
    public void pulisci() {
        // Clears the picture property and both social accounts, so a later test sees no account
        // and no prepared picture.
        System.clearProperty("stubs.capture.picture");
        LoginManager.impostaAccount(null, null, null, null, null, null, null, null, null);
        LISessionManager.impostaAccount(null, null, null, null, null);
    }

    /**
     * J04: the "Events" module of the private workshop, while the server gives no data, ends its wait
     * with the error; then it asks its password, and the app restarts on it.
     */
    @Test
    public void cambioEvento() throws Exception {
        avvio.avvia(HomeActivity.class);
        avvio.tocca("Events");
        // A data directory holding only server.properties leaves the server with no event data, so
        // the event download fails.
        File vuota = Files.createTempDirectory("dati").toFile();
        Files.copy(new File("stubs/server/data/server.properties").toPath(), new File(vuota, "server.properties").toPath());
        System.setProperty("stubs.server.data", vuota.getPath());
        // The reset comes after the property is set, so the server takes the empty directory.
        StandInServer.reset();
        try {
            avvio.tocca("Workshop OPC 2018");
        } finally {
            System.clearProperty("stubs.server.data");
            StandInServer.reset();
        }
        assertEquals(avvio.top().getString(R.string.download_error), ShadowToast.getTextOfLatestToast());
        // After the error, the wait dialog must be closed and not left on screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The failed switch must leave the current event in place.
        assertEquals(542, ApplicationData.ID_EVENTO());

        // With the data back, the same tap now asks for the event password.
        avvio.tocca("Workshop OPC 2018");
        Activity a = avvio.conferma(password("ws2018"));
        // A restart can pass through more than one SplashActivity, so follow until another screen
        // is reached.
        while (a instanceof SplashActivity)
            a = avvio.segui();

        assertEquals(543, ApplicationData.ID_EVENTO());
        assertEquals("Workshop OPC 2018", ApplicationData.evento().getDenominazione());
        // the workshop requires a login
        assertTrue(String.valueOf(a), a instanceof LoginActivity || a instanceof SigninActivity);
    }

    /** J05: drawer "Accedi", the platform account, user, password and "Ricordami": Home with the user. */
    @Test
    public void login() throws Exception {
        avvio.avvia(HomeActivity.class);
        avvio.menu();
        avvio.tocca("Accedi");
        avvio.tocca("Accedi con le tue credenziali");
        ((CheckBox) avvio.top().findViewById(R.id.cbRemember)).setChecked(true);
        Activity a = avvio.credenziali("laura.verdi", "Laura2018!");
        while (a instanceof SplashActivity)
            a = avvio.segui();

        assertTrue(String.valueOf(a), a instanceof HomeActivity);
        assertEquals(1001, ApplicationData.ID_USER());
        assertEquals("Ospedale San Carlo", ApplicationData.USER_FULL().getAzienda());
        // The user's groups are stored under "__GROUPS__" at login. This user's list is "1".
        assertEquals("1", Utility.loadUserPreference(a, "__GROUPS__", ""));
        avvio.menu();
        // The open drawer must now show the user's full name and the Esci entry.
        Avvio.vista(a, "Laura Verdi");
        Avvio.vista(a, "Esci");
    }

    /** J06: the sign-in chooser's QR badge: the camera reads it, the server gives its user, the profile opens. */
    @Test
    public void accessoConQrCode() throws Exception {
        // The camera will read this badge code. The server answers with user 1002, the last number
        // in the code.
        Avvio.badge("GOAPP_CHECKIN_USR_542_1002");
        // Camera and storage permissions are granted beforehand, so no permission request
        // interrupts the flow.
        Avvio.consenti(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        avvio.avvia(HomeActivity.class);
        avvio.menu();
        avvio.tocca("Accedi");
        Activity a = avvio.tocca("Accedi con QR Code");
        while (a instanceof SplashActivity)
            a = avvio.segui();

        assertTrue(String.valueOf(a), a instanceof ProfileActivity);
        assertEquals(1002, ApplicationData.ID_USER());
        assertEquals("Marco Rossi", ((TextView) a.findViewById(R.id.tvProfileName)).getText().toString());
    }

    /** J06, skip from a module that needs a login: the module opens after the download, its wait gone. */
    @Test
    public void saltaAccesso() throws Exception {
        avvio.avvia(HomeActivity.class);
        avvio.tocca("My QR code");
        // the last choice, below the others
        ListView scelte = (ListView) avvio.top().findViewById(R.id.lvOptions);
        // Scrolls to the last choice and lets the list lay out, so the tap below finds that row.
        scelte.setSelection(scelte.getCount() - 1);
        avvio.attendi();
        avvio.tocca("Entra senza registrarti");
        // Confirming opens the module directly, without a login.
        Activity a = avvio.conferma(ShadowDialog.getLatestDialog());
        assertTrue(String.valueOf(a), a instanceof MyQrActivity);
        // No ProgressDialog may still be showing once the module is open.
        for (Dialog d : ShadowDialog.getShownDialogs())
            assertFalse(d instanceof ProgressDialog && d.isShowing());
    }

    /**
     * J06, the social accounts: Facebook's profile registers a user on the server; after the
     * profile's "Esci", LinkedIn's does the same.
     */
    @Test
    public void accessoSocial() throws Exception {
        // The company passed here must reach the profile's Company field.
        LoginManager.impostaAccount("7001", "fede.bianchi@example.com", "Federica", "Bianchi", null, null, null, "Acme", "CTO");
        LISessionManager.impostaAccount("luca.neri@example.com", "Luca", "Neri", null, "https://www.linkedin.com/in/lucaneri");
        avvio.avvia(HomeActivity.class);
        avvio.menu();
        avvio.tocca("Accedi");
        Activity a = avvio.tocca("Accedi con Facebook");
        assertTrue(String.valueOf(a), a instanceof ProfileActivity);
        // With a social login, the account's e-mail becomes the user name.
        assertEquals("fede.bianchi@example.com", ApplicationData.USER());
        assertEquals("Acme", campo(a, "Company").getText().toString());

        // Logs out from the profile first, so the LinkedIn login below starts without a user.
        avvio.tocca(a.findViewById(R.id.btnLogout));
        a = avvio.conferma(ShadowDialog.getLatestDialog());
        while (a instanceof SplashActivity)
            a = avvio.segui();
        assertNull(ApplicationData.USER_FULL());

        avvio.menu();
        avvio.tocca("Accedi");
        a = avvio.tocca("Accedi con LinkedIn");
        assertTrue(String.valueOf(a), a instanceof ProfileActivity);
        assertEquals("luca.neri@example.com", ApplicationData.USER());
        // The LinkedIn profile URL is kept on the user.
        assertEquals("https://www.linkedin.com/in/lucaneri", ApplicationData.USER_FULL().getLinkedin());
        assertEquals("Luca Neri", ((TextView) a.findViewById(R.id.tvProfileName)).getText().toString());
    }

    /**
     * J07: the login screen's recover-password page; then, logged in, the profile's password change:
     * the server takes the new password and gives a new expiry.
     */
    @Test
    public void cambioPassword() throws Exception {
        avvio.avvia(HomeActivity.class);
        avvio.tocca("My profile");
        avvio.tocca("Accedi con le tue credenziali");
        Activity a = avvio.tocca("Password dimenticata?");
        assertTrue(String.valueOf(a), a instanceof HtmlActivity);
        // HtmlActivity receives the recovery page in its "url" extra.
        assertEquals("https://cms.eventportal.example/recoverypassword/recovery.request.aspx", a.getIntent().getStringExtra("url"));
        a.onBackPressed();
        // Back closes the web page; segui returns to the login screen.
        avvio.segui();

        a = avvio.credenziali("laura.verdi", "Laura2018!");
        // The login returns to its target, the profile, which holds the password change button.
        a = avvio.tocca(a.findViewById(R.id.btnCambioPwd));
        assertTrue(String.valueOf(a), a instanceof CambioPasswordActivity);
        Avvio.scrivi(a, R.id.edOldPassword, "Laura2018!");
        Avvio.scrivi(a, R.id.edNewPassword, "Laura2019!");
        Avvio.scrivi(a, R.id.edConfirmPassword, "Laura2019!");
        a = avvio.tocca(a.findViewById(R.id.btnConferma));

        assertEquals("Password modificata", ShadowToast.getTextOfLatestToast());
        assertEquals("Laura2019!", ApplicationData.PASSWORD());
        // The new expiry, given by the server, must lie in the future.
        assertTrue(ApplicationData.USER_SCAD_PWD().after(new Date()));
        assertTrue(String.valueOf(a), a instanceof ProfileActivity);
    }

    /** J08: the own profile from its Home module (login first), one field and the picture changed and saved. */
    @Test
    public void profilo() throws Exception {
        Avvio.consenti(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        avvio.avvia(HomeActivity.class);
        avvio.tocca("My profile");
        // accedi logs in and returns the module that asked for the login.
        Activity p = avvio.accedi("laura.verdi", "Laura2018!");
        assertTrue(String.valueOf(p), p instanceof ProfileActivity);
        assertEquals("Laura Verdi", ((TextView) p.findViewById(R.id.tvProfileName)).getText().toString());
        assertEquals("Prevenzione cardiovascolare", campo(p, "Interests").getText().toString());
        campo(p, "Role").setText("Primario");
        // a picture from the gallery, squared in the editor, goes to S3
        avvio.tocca(p.findViewById(R.id.btnChangePicture));
        // The neutral button of the picture dialog picks the gallery.
        avvio.tocca(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL));
        // Delivers the gallery's answer: an image file from the test data.
        shadowOf(p).receiveResult(avvio.fuori(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("stubs/server/data/files/img/oggetti/sala.png"))));
        assertTrue(avvio.segui() instanceof PictureEditorActivity);
        avvio.tocca("Conferma");
        Activity a = avvio.tocca(p.findViewById(R.id.btnConferma));

        // the user as the server saved it; the login's target, the profile, opens again with it
        assertEquals("Primario", ApplicationData.USER_FULL().getRuolo());
        // a != p: the profile opens again as a new instance after the save.
        assertTrue(String.valueOf(a), a instanceof ProfileActivity && a != p);
        assertEquals("Primario", campo(a, "Role").getText().toString());
        // The S3 key is built from the user id 1001 followed by "_picture_profile.jpg".
        assertEquals("https://s3-eu-west-1.amazonaws.com/event-uploads/Foto/UserProfiles/1001_picture_profile.jpg",
                ApplicationData.USER_FULL().getPictureUrl());
        // The upload must really write the file under stubs.s3.dir.
        assertTrue(new File(System.getProperty("stubs.s3.dir"), "event-uploads/Foto/UserProfiles/1001_picture_profile.jpg").isFile());
    }

    /** Issue 9: a profile read back from the database keeps its fields. */
    @Test
    public void profiloDalDatabaseConICampi() throws Exception {
        EvtUserProfileService s = ((IQuavovelContext) RuntimeEnvironment.getApplication()).getDomainService(EvtUserProfileService.class);
        s.load();
        List<EvtUserProfile> letti = s.find(Collections.<String, Object>singletonMap("Name", "DGV_PROFILE_MYUSER"));
        // All 13 fields must come back from the database, not only the profile row.
        assertEquals(13, letti.get(0).fields().size());
    }

    /** J08 (and J06 "Nuovo utente"): registration; a required field left empty is asked for first. */
    @Test
    public void registrazione() throws Exception {
        avvio.avvia(HomeActivity.class);
        avvio.menu();
        avvio.tocca("Accedi");
        Activity p = avvio.tocca("Nuovo utente");
        campo(p, "Username*").setText("nadia.conti");
        campo(p, "Password*").setText("Nadia2018!");
        campo(p, "First name*").setText("Nadia");
        campo(p, "Last name*").setText("Conti");
        campo(p, "E-mail*").setText("nadia.conti@example.com");
        avvio.tocca(p.findViewById(R.id.btnConferma));
        // Sector is the required field still empty, so the save stops there.
        assertEquals("Campo obbligatorio", testoDialogo());

        // The editor of the Sector row is the row's second child. Its second child opens a
        // chooser, where tapping "Ricerca" sets the sector.
        ViewGroup settore = (ViewGroup) ((ViewGroup) Avvio.vista(p, "Sector*").getParent()).getChildAt(1);
        avvio.tocca(settore.getChildAt(1));
        avvio.tocca(Avvio.vista(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Ricerca"));
        // a username already in use: the server refuses it and the form stays
        campo(p, "Username*").setText("laura.verdi");
        // The refused save returns the same activity, with the form still open.
        assertEquals(p, avvio.tocca(p.findViewById(R.id.btnConferma)));
        assertEquals("Salvataggio non riuscito", testoDialogo());
        // A refused registration must not log anyone in.
        assertFalse(ApplicationData.LOGGED);
        campo(p, "Username*").setText("nadia.conti");
        Activity a = avvio.tocca(p.findViewById(R.id.btnConferma));
        while (a instanceof SplashActivity)
            a = avvio.segui();

        assertTrue(String.valueOf(a), a instanceof HomeActivity);
        assertTrue(ApplicationData.LOGGED);
        assertEquals("nadia.conti", ApplicationData.USER_FULL().getUser());
        assertTrue(ApplicationData.ID_USER() > 2001);
    }

    /** J09: drawer "Esci", confirmed: the app restarts without the user. */
    @Test
    public void logout() throws Exception {
        avvio.avvia(HomeActivity.class);
        avvio.tocca("My profile");
        avvio.accedi("marco.rossi", "Marco2018!");
        avvio.menu();
        avvio.tocca("Esci");
        Activity a = avvio.conferma(ShadowDialog.getLatestDialog());
        while (a instanceof SplashActivity)
            a = avvio.segui();

        assertTrue(String.valueOf(a), a instanceof HomeActivity);
        assertFalse(ApplicationData.LOGGED);
        assertNull(ApplicationData.USER_FULL());
        avvio.menu();
        // After the logout the drawer offers "Accedi" again.
        Avvio.vista(a, "Accedi");
    }

    /** J04's list of events: a wrong password for the private event keeps the current one. */
    @Test
    public void passwordEventoErrata() throws Exception {
        avvio.avvia(HomeActivity.class);
        avvio.tocca("Events");
        Activity a = avvio.tocca("All events");
        assertTrue(String.valueOf(a), a instanceof EventiActivity);
        avvio.tocca("Workshop OPC 2018");
        // ws2018 opened this event in J04, so ws2017 is wrong.
        a = avvio.conferma(password("ws2017"));

        assertEquals("Password non valida", ShadowToast.getTextOfLatestToast());
        assertEquals(542, ApplicationData.ID_EVENTO());
        // After the wrong password the list stays open.
        assertTrue(String.valueOf(a), a instanceof EventiActivity);
    }

    /**
     * Login mistakes: an empty field, a wrong password; then an expired password forces the change
     * (the two new ones must match), after which the app starts again for the user.
     */
    @Test
    public void erroriDiAccesso() throws Exception {
        avvio.avvia(HomeActivity.class);
        avvio.menu();
        avvio.tocca("Accedi");
        // An empty password gives a toast instead of the server's dialog.
        Activity a = avvio.accedi("giulia.neri", "");
        assertEquals("Inserisci utente e password", ShadowToast.getTextOfLatestToast());

        // A wrong password gives the dialog and keeps the login screen.
        a = avvio.credenziali("giulia.neri", "Giulia2018");
        assertTrue(String.valueOf(a), a instanceof LoginActivity);
        assertEquals("Login non riuscito: utente o password errati", testoDialogo());
        assertFalse(ApplicationData.LOGGED);

        // This password is right but expired, so the password change screen opens with tvScaduta
        // shown.
        a = avvio.credenziali("giulia.neri", "Giulia2017");
        assertTrue(String.valueOf(a), a instanceof CambioPasswordActivity);
        assertTrue(a.findViewById(R.id.tvScaduta).isShown());
        Avvio.scrivi(a, R.id.edOldPassword, "Giulia2017");
        Avvio.scrivi(a, R.id.edNewPassword, "Giulia2018");
        // The new and confirmed passwords differ, so the change is refused.
        Avvio.scrivi(a, R.id.edConfirmPassword, "Giulia2019");
        avvio.tocca(a.findViewById(R.id.btnConferma));
        assertEquals("Le due password non coincidono", ShadowToast.getTextOfLatestToast());

        // Only the confirmation is corrected; the old and new passwords stay as typed.
        Avvio.scrivi(a, R.id.edConfirmPassword, "Giulia2018");
        a = avvio.tocca(a.findViewById(R.id.btnConferma));
        while (a instanceof SplashActivity)
            a = avvio.segui();
        assertTrue(String.valueOf(a), a instanceof HomeActivity);
        assertTrue(ApplicationData.USER_SCAD_PWD().after(new Date()));
        assertEquals(1003, ApplicationData.ID_USER());
    }

    // ---------------------------------------------------------------- helpers

    /** The event password dialog, with pass typed in. */
    private static AlertDialog password(String pass) {
        // Expects the latest dialog to be the event password dialog, with its first EditText as
        // the password field.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        Avvio.trova(d.getWindow().getDecorView(), EditText.class).setText(pass);
        return d;
    }

    /** The editor of the profile field labelled etichetta. */
    private static EditText campo(Activity a, String etichetta) {
        // The label and its editor share a row, and the editor is the row's second child. A change
        // to the row layout breaks this lookup.
        ViewGroup riga = (ViewGroup) Avvio.vista(a, etichetta).getParent();
        return Avvio.trova(riga.getChildAt(1), EditText.class);
    }

    private static String testoDialogo() {
        Dialog d = ShadowDialog.getLatestDialog();
        // An AlertDialog shows its message in android.R.id.message.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }
}

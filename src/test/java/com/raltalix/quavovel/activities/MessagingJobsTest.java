package com.raltalix.quavovel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvezo.pushnotifications.dto.PushParams;
import com.onesignal.OneSignal;
import com.raltalix.quavovel.Avvio;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.repositories.ChatMessageRepository;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

/**
 * Messages and networking (J17-J20), each from the launcher as the user runs it, on the server
 * stand-in's data (reloaded before each test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessagingJobsTest {

    private static final String PUSH_API = "http://export.eventhub.example/push/";

    private Avvio avvio;

    @Before
    public void setUp() {
        avvio = new Avvio();
        // Tests delete message 5001 and contact 1002 and send chat messages. Resetting the
        // server's data keeps one test's changes out of the next.
        StandInServer.reset();
    }

    /** J17: list, open (read), delete by swipe; a push received in the app, one opened from outside. */
    @Test
    public void messaggiPush() throws Exception {
        avvio.avvia(HomeActivity.class);
        avvio.menu();
        MessaggiActivity messaggi = (MessaggiActivity) avvio.tocca("Messaggi");
        assertTrue(righe(messaggi, R.id.lvMessaggi).contains("Welcome to OPC 2018"));

        MessaggioActivity messaggio = (MessaggioActivity) avvio.tocca("Welcome to OPC 2018");
        assertEquals("Welcome to OPC 2018", testo(messaggio, R.id.tvTitolo));
        assertTrue(testo(messaggio, R.id.tvTesto).contains("The congress opens tomorrow at 8.30"));
        // Opening the message sets its read date on the server.
        assertTrue(messaggioServer("5001").has("readDate"));

        avvio.tocca(messaggio.findViewById(R.id.back_button));
        assertSame(messaggi, avvio.top());
        View riga = riga(messaggi, R.id.lvMessaggi, "Welcome to OPC 2018");
        // The swipe uncovers the row's delete button, which asks for confirmation.
        scorri(riga);
        avvio.tocca(riga.findViewById(R.id.btn_delete));
        avvio.conferma(ShadowDialog.getLatestDialog());
        assertFalse(righe(messaggi, R.id.lvMessaggi).contains("Welcome to OPC 2018"));
        // For a message deleted for this reader, the server answers with an empty object.
        assertEquals(0, messaggioServer("5001").length());

        // a push while the list is shown: the list reloads with it
        String id = inviaPush("Shuttle", "The shuttle leaves at 18.00.");
        // The last argument says whether the notification was tapped; false is a push received
        // while the app is in front.
        OneSignal.consegnaNotifica("Shuttle", "The shuttle leaves at 18.00.", new JSONObject().put("message_ID", Long.parseLong(id)), false);
        avvio.attendi();
        assertTrue(righe(messaggi, R.id.lvMessaggi).contains("Shuttle"));

        // a push with only a title and a text, received and tapped: left to the push service, the app stays on the list
        OneSignal.consegnaNotifica("Avviso", "Solo testo", null, true);
        assertSame(messaggi, avvio.segui());

        // a push opened while the app is in the background opens the message
        avvio.esci();
        id = inviaPush("Dinner", "The gala dinner starts at 20.30.");
        OneSignal.consegnaNotifica("Dinner", "The gala dinner starts at 20.30.", new JSONObject().put("message_ID", Long.parseLong(id)), true);
        messaggio = (MessaggioActivity) avvio.segui();
        assertEquals("Dinner", testo(messaggio, R.id.tvTitolo));
        // When opened from a push, the message screen has no menu button.
        assertEquals(View.GONE, messaggio.findViewById(R.id.menu_button).getVisibility());
        assertTrue(messaggioServer(id).has("readDate"));
    }

    /** J18: recent chats, participants with search, my contacts with delete by swipe; the participants list. */
    @Test
    public void networking() throws Exception {
        NetworkingActivity net = accedi();
        List<String> recenti = righe(net, R.id.lv_chat_recenti);
        assertTrue(recenti.toString(), recenti.contains("Help Desk"));
        assertTrue(recenti.toString(), recenti.indexOf("Marco Rossi") >= 0 && recenti.indexOf("Marco Rossi") < recenti.indexOf("Help Desk"));
        // the help desk's unread message as a badge on its row, one however often the rows are
        // bound again: a search (as the search box does for longer lists) and its clearing
        ListView lista = (ListView) net.findViewById(R.id.lv_chat_recenti);
        ((ArrayAdapter<?>) lista.getAdapter()).getFilter().filter("desk");
        avvio.attendi();
        ((ArrayAdapter<?>) lista.getAdapter()).getFilter().filter("");
        avvio.attendi();
        assertEquals(1, Collections.frequency(Avvio.testi(riga(net, R.id.lv_chat_recenti, "Help Desk")), "1"));
        assertEquals(0, Collections.frequency(Avvio.testi(riga(net, R.id.lv_chat_recenti, "Marco Rossi")), "1"));

        avvio.tocca("PARTECIPANTI");
        // etSearch exists on more than one page. Looking from this list's parent picks the
        // participants page's box.
        View pagina = (View) net.findViewById(R.id.lv_participants).getParent();
        EditText cerca = (EditText) pagina.findViewById(R.id.etSearch);
        assertTrue(cerca.isShown());
        cerca.setText("ross");
        avvio.attendi();
        List<String> trovati = righe(net, R.id.lv_participants);
        assertTrue(trovati.toString(), trovati.contains("Marco Rossi"));
        assertFalse(trovati.toString(), trovati.contains("Giulia Neri"));

        avvio.tocca("I MIEI CONTATTI");
        View riga = riga(net, R.id.lv_my_contacts, "Marco Rossi");
        scorri(riga);
        avvio.tocca(riga.findViewById(R.id.btn_delete));
        avvio.conferma(ShadowDialog.getLatestDialog());
        assertFalse(righe(net, R.id.lv_my_contacts).contains("Marco Rossi"));
        // 1002 is Marco Rossi's id among the server's exchanged cards.
        assertFalse(contattiServer().containsKey(1002L));

        // the participants module of Home: all participants, search, a tap opens the profile
        avvio.menu();
        avvio.tocca("Home");
        PartecipantsActivity partecipanti = (PartecipantsActivity) avvio.tocca("Attendees");
        assertEquals(11, ((ListView) partecipanti.findViewById(R.id.lv_participants)).getCount());
        cerca = (EditText) partecipanti.findViewById(R.id.etSearch);
        assertTrue(cerca.isShown());
        cerca.setText("gialli");
        // The search ignores case. Each row shows the name and a "company - role" line.
        assertEquals(Arrays.asList("Paolo Gialli", "Biotech Italia - Ricercatore"), righe(partecipanti, R.id.lv_participants));
        ViewProfileActivity profilo = (ViewProfileActivity) avvio.tocca("Paolo Gialli");
        assertEquals("Paolo Gialli", testo(profilo, R.id.tvTitolo));
    }

    /**
     * J19: a chat from the recent chats: the received message is marked read, a sent one is stored
     * on the server and in the chat's repository (issue 9: one instance, loaded, added, saved), a
     * chat push refreshes it.
     */
    @Test
    public void chat() throws Exception {
        NetworkingActivity net = accedi();
        ChatActivity chat = (ChatActivity) avvio.tocca(riga(net, R.id.lv_chat_recenti, "Help Desk"));
        assertTrue(righe(chat, R.id.lvChat).contains("Benvenuta! Per qualsiasi richiesta scrivici qui."));
        avvio.attendi();
        // The message is marked read only after the chat's background work ends, hence the wait
        // above.
        assertTrue(chatServer("5103").has("readDate"));

        ((EditText) chat.findViewById(R.id.etMessage)).setText("Dove ritiro il badge?");
        avvio.tocca(chat.findViewById(R.id.btnSend));
        assertTrue(righe(chat, R.id.lvChat).contains("Dove ritiro il badge?"));
        JSONObject inviato = ultimaChatServer();
        assertEquals(1001, inviato.getLong("IdSender"));
        assertEquals("Dove ritiro il badge?", inviato.getString("text"));
        // This is the repository of the chat with the help desk, user 1004. Loading it reads back
        // what the screen saved.
        ChatMessageRepository salvati = ChatMessageRepository.instance(1004);
        salvati.load();
        assertEquals("Dove ritiro il badge?", salvati.getData().get(salvati.getSize() - 1).getText());

        // the help desk answers: the chat push refreshes the open chat
        http("POST", PUSH_API + "SendMessage.ashx?F=P&SP=1", "{\"IdSender\":1004,\"IdRecipient\":1001,\"text\":\"Al desk 2, accanto all'ingresso.\"}");
        OneSignal.consegnaNotifica("Help Desk", "Al desk 2, accanto all'ingresso.",
                new JSONObject().put("sender_ID", 1004).put("recipient_ID", 1001), false);
        avvio.attendi();
        assertTrue(righe(chat, R.id.lvChat).contains("Al desk 2, accanto all'ingresso."));
    }

    /**
     * J19 from Home's help desk module: a chat push that comes while the chat still fetches the
     * help desk user waits for it; the chat then shows the new message.
     */
    @Test
    public void chatDalHelpDesk() throws Exception {
        avvio.avvia(HomeActivity.class);
        avvio.menu();
        avvio.tocca("Accedi");
        Activity home = avvio.accedi("laura.verdi", "Laura2018!");
        // The login may go through the splash screen more than once before reaching Home.
        while (home instanceof SplashActivity)
            home = avvio.segui();
        http("POST", PUSH_API + "SendMessage.ashx?F=P&SP=1", "{\"IdSender\":1004,\"IdRecipient\":1001,\"text\":\"Al desk 2, accanto all'ingresso.\"}");

        // the module opens the chat, whose user is not known yet; the push comes before the
        // answer of its lookup runs
        Avvio.premi(Avvio.vista(home, "Help desk"));
        // premi starts the chat intent without running it, and only create() runs here. The help
        // desk lookup is therefore still pending when the push is delivered.
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).create();
        try {
            OneSignal.consegnaNotifica("Help Desk", "Al desk 2, accanto all'ingresso.",
                    new JSONObject().put("sender_ID", 1004).put("recipient_ID", 1001), false);
            // The push handling runs before the rest of the life cycle and before the lookup's
            // answer.
            shadowOf(Looper.getMainLooper()).idle();
            chat.start().postCreate(null).resume().visible();
            avvio.attendi();
            assertTrue(righe(chat.get(), R.id.lvChat).contains("Al desk 2, accanto all'ingresso."));
        } finally {
            // The activity is destroyed even when an assertion fails, so it does not outlive the
            // test.
            chat.destroy();
        }
    }

    /** J20: a badge scanned from My contacts adds the lead and opens its profile with the notes, which are saved. */
    @Test
    public void scambioBigliettino() throws Exception {
        File foto = Avvio.badge("GOAPP_CHECKIN_USR_542_1003");
        Avvio.consenti(Manifest.permission.CAMERA);
        try {
            accedi();
            avvio.tocca("I MIEI CONTATTI");
            // the scanner (CaptureActivity) reads the badge and gives it back to the exchange screen,
            // which opens the lead's profile
            ViewProfileActivity profilo = (ViewProfileActivity) avvio.tocca("Nuovo contatto");
            assertEquals("Giulia Neri", testo(profilo, R.id.tvTitolo));
            // The lead is added at once with an empty note; contattiServer maps a missing Nota to
            // "".
            assertEquals("", contattiServer().get(1003L));

            AlertDialog note = (AlertDialog) ShadowDialog.getLatestDialog();
            EditText testoNota = Avvio.trova(note.getWindow().getDecorView(), EditText.class);
            testoNota.setText("Interessata al workshop B");
            avvio.conferma(note);
            assertEquals("Interessata al workshop B", contattiServer().get(1003L));
        } finally {
            // Removes the badge picture set up above so later scans do not read it.
            System.clearProperty("stubs.capture.picture");
            foto.delete();
        }
    }

    /** Home -> Networking, which asks to sign in: the login form with Laura's account. */
    private NetworkingActivity accedi() throws Exception {
        avvio.avvia(HomeActivity.class);
        assertTrue(avvio.tocca("Networking") instanceof SigninActivity);
        NetworkingActivity net = (NetworkingActivity) avvio.accedi("laura.verdi", "Laura2018!");
        assertEquals(1001, ApplicationData.ID_USER());
        return net;
    }

    // ------------------------------------------------------------------ server stand-in

    /** The message as the server gives it to this device's reader; empty if deleted for it. */
    private static JSONObject messaggioServer(String id) throws Exception {
        PushParams p = PushParams.instance();
        // A logged-in reader is named by user id, any other reader by the device's UDID.
        String lettore = p.getUserId() > 0 ? "&IdUtente=" + p.getUserId() : "&UDID=" + p.getUDID();
        return new JSONObject(http("GET", PUSH_API + "GetMessages.ashx?IdEvento=542&ID_P=" + id + lettore, null));
    }

    /** Laura's exchanged cards on the server: the participant she read -> her note. */
    private static Map<Long, String> contattiServer() throws Exception {
        String xml = http("GET", "http://export.eventhub.example/Export.ashx?Tipo=ScambioBiglietti&IdEvento=542&IdEvtUser=1001", null);
        Map<Long, String> contatti = new HashMap<Long, String>();
        // Each IdUtenteLetto may be followed by a Nota. The note text is taken raw, with no entity
        // decoding and no "<" inside.
        Matcher m = Pattern.compile("<IdUtenteLetto[^>]*>(\\d+)</IdUtenteLetto>\\s*(?:<Nota[^>]*>([^<]*)</Nota>)?").matcher(xml);
        while (m.find())
            contatti.put(Long.valueOf(m.group(1)), m.group(2) == null ? "" : m.group(2));
        return contatti;
    }

    /** The chat messages between Laura and the help desk on the server, oldest first. */
    private static JSONArray chatServer() throws Exception {
        return new JSONObject(http("GET", PUSH_API + "GetMessagesBetweenUsers.ashx?F=P&IdEvento=542&ID_USER1=1001&ID_USER2=1004", null))
                .getJSONArray("results");
    }

    private static JSONObject chatServer(String id) throws Exception {
        JSONArray a = chatServer();
        for (int i = 0; i < a.length(); i++) {
            if (a.getJSONObject(i).getString("objectId").equals(id))
                return a.getJSONObject(i);
        }
        throw new AssertionError("no chat message " + id);
    }

    private static JSONObject ultimaChatServer() throws Exception {
        JSONArray a = chatServer();
        // The list is oldest first, so the last entry is the newest; an empty list throws.
        return a.getJSONObject(a.length() - 1);
    }

    /** A push message sent from the server to every device of the event; its id. */
    private static String inviaPush(String titolo, String testo) throws Exception {
        JSONObject body = new JSONObject().put("subject", titolo).put("text", testo);
        return new JSONObject(http("POST", "http://export.eventhub.example/Pushes/SendPushFromApp.ashx?IdEvento=542", body.toString()))
                .getString("IdMessaggio");
    }

    private static String http(String metodo, String url, String corpo) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(metodo);
        if (corpo != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            OutputStream os = c.getOutputStream();
            os.write(corpo.getBytes("UTF-8"));
            os.close();
        }
        // getInputStream throws on an HTTP error status, so a failed call fails the test.
        InputStream is = c.getInputStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // read returns -1 at the end of the stream; with a 4096-byte buffer it never returns 0.
        for (int n; (n = is.read(buf)) > 0; )
            bos.write(buf, 0, n);
        is.close();
        return bos.toString("UTF-8");
    }

    // ------------------------------------------------------------------ screen

    private static String testo(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The texts of the shown rows of the list with that id. */
    private static List<String> righe(Activity a, int lista) {
        // Idling first lets posted adapter updates reach the list.
        shadowOf(Looper.getMainLooper()).idle();
        return Avvio.testi(a.findViewById(lista));
    }

    /** The row of the list with that id that shows testo. */
    private static View riga(Activity a, int lista, String testo) {
        ListView l = (ListView) a.findViewById(lista);
        // Only laid-out rows are children, so a row scrolled off screen is not found.
        for (int i = 0; i < l.getChildCount(); i++) {
            if (Avvio.vista(l.getChildAt(i), testo) != null)
                return l.getChildAt(i);
        }
        throw new AssertionError("no row \"" + testo + "\"");
    }

    /** Swipes the row to the left by two thirds of its width, as a finger does. */
    private static void scorri(View riga) {
        long t = SystemClock.uptimeMillis();
        // For a 300 px row, the finger goes from x 290 to 100 in ten moves 16 ms apart, and lifts
        // at 200 ms.
        float y = riga.getHeight() / 2f, x = riga.getWidth() - 10f, fine = riga.getWidth() / 3f;
        riga.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            riga.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x - (x - fine) * i / 10, y, 0));
        riga.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, fine, y, 0));
        // Half a second of looper time lets the row's slide finish.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }
}

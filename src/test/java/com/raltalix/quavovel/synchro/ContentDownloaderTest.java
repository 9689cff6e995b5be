package com.raltalix.quavovel.synchro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.raltalix.quavovel.ConfigConstants;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.Appuntamento;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.domain.models.FsEntry;
import com.raltalix.quavovel.domain.models.Funzione;
import com.raltalix.quavovel.domain.models.MyAgendaView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

/**
 * ContentDownloader.downloadAll reads event 542 from the server stand-in, as the launcher does
 * after the app's login, with a remembered user (laura.verdi, group 1) that it logs in again.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentDownloaderTest {

    @Test
    public void downloadAllFillsTheEvent() throws Exception {
        StandInServer.start();
        // The counts below assume the server's initial data, so it is reset right after it starts.
        StandInServer.reset();
        Application app = RuntimeEnvironment.getApplication();
        // If the configured event is not 542, the test fails here rather than in the counts
        // further down.
        assertEquals(542, ApplicationData.ID_EVENTO());

        // The app's own login runs before downloadAll, as the launcher does it.
        IoUtils.login(app);
        EvtUser ricordato = new EvtUser();
        ricordato.setUser("laura.verdi");
        ricordato.setPass("Laura2018!");
        // Only the remembered credentials are given: id 1001 and group "1" must come from the
        // server's re-login.
        ApplicationData.USER_FULL(ricordato);

        ContentDownloader.downloadAll(app, false, true);

        // re-login of the remembered user: id and groups from the server
        assertEquals(1001, ApplicationData.ID_USER());
        assertEquals("1", ApplicationData.GROUPS());

        // event and its parameters (Robolectric's locale gives LINGUA "EN")
        assertEquals(542, ApplicationData.evento().getId());
        assertEquals("IT,EN", ApplicationData.evento().getLanguages());
        assertEquals("OPC 2018", ConfigConstants.APP_TOPBAR_TITLE);
        assertTrue(ConfigConstants.LOGIN_WITH_PASSWORD);
        assertTrue(ConfigConstants.CREDITS);

        // home buttons: group 1 does not see the staff button; modules attached to their function
        List<Funzione> funzioni = ApplicationData.getFunzioni();
        // The 20 buttons are what is left once the staff button is hidden for group 1.
        assertEquals(20, funzioni.size());
        assertEquals("Programme", funzioni.get(0).getNome());
        assertEquals(3, funzioni.get(5).getTipiOggetto().size());
        assertEquals(0, funzioni.get(19).getTipiOggetto().size());

        // items: typed values, group-restricted ones left out, the web archive unzipped
        Map<String, Object> relatore = ApplicationData.findOggetto(3001);
        assertEquals("Andrea", relatore.get("Nome"));
        // Int64 values arrive as Long, so 202L and not 202.
        assertEquals(202L, relatore.get("IdTipoOggetto"));
        // Item 3038 is restricted to another group, so it is not stored at all.
        assertNull(ApplicationData.findOggetto(3038));
        assertTrue(new File(IoUtils.getWebArchivePath(3015)).exists());

        // programme with its speakers, documents tree of the EN language
        List<Appuntamento> agenda = ApplicationData.findAgenda(201);
        assertEquals(6, agenda.size());
        // The first speaker of appointment 402 must equal item 3001 as stored among the items.
        assertEquals(ApplicationData.findOggetto(3001), ApplicationData.findAppuntamentoInAgenda(402).getOggetti().get(0));
        List<FsEntry> radici = ApplicationData.getRepository();
        assertEquals(2, radici.size());
        assertEquals("Documents", radici.get(0).getDescrizione());
        assertEquals(4, radici.get(0).getEntries().size());

        // check-in sessions switch beacons on; beacons; the user's agenda and booking
        assertEquals(3, ApplicationData.getSessioniCheckin().size());
        assertTrue(ApplicationData.BEACON());
        assertNotNull(ApplicationData.findBeacon("f7826da6-4fa2-4e98-8024-bc5b71e0893e", 100, 1));
        boolean prenotato = false, inAgenda = false;
        for (MyAgendaView v : ApplicationData.getMyAgendaView()) {
            // Type 2 marks a booking and type 1 an agenda entry, as the two flags read them.
            prenotato |= v.getTypeMyAgenda() == 2 && v.getIdObject() == 502;
            inAgenda |= v.getTypeMyAgenda() == 1 && v.getIdObject() == 402;
        }
        assertTrue(prenotato);
        assertTrue(inAgenda);
    }
}

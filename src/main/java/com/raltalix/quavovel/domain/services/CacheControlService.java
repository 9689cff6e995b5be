/*
 * Decides, per content section, whether locally cached content can be reused by comparing stored
 * update times with those on the server. Each public check funnels into isCacheOk, which answers
 * yes for every requested section when offline and otherwise reads the remote times through
 * ContentDownloader and compares them with the local map. The results carry the remote time, and
 * aggiornaCache copies it into the local map for sections found stale, so a later check of the
 * same section passes.
 */
package com.raltalix.quavovel.domain.services;

import android.content.Context;

import com.raltalix.quavovel.domain.models.CacheControl;
import com.raltalix.quavovel.synchro.ContentDownloader;
import com.raltalix.quavovel.synchro.IoUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CacheControlService extends DomainService<CacheControl> {

    /**
     * Local update times per section, shared by every check and by aggiornaCache; null until
     * getCache loads it.
     */
    private Map<CacheControl.Sezione, Date> cache;

    /**
     * Loaded lazily once. If the read fails the field stays null and the next call tries again;
     * meanwhile an empty map is returned, which isCacheOk treats as out of date.
     */
    private Map<CacheControl.Sezione, Date> getCache() {
        if (cache == null) {
            try {
                cache = ContentDownloader.readCache(true);
            } catch (Exception exc) {
                exc.printStackTrace();
            }

        }
        // The fallback map is a fresh object on each call, so entries that aggiornaCache puts into
        // it are dropped.
        return cache != null ? cache : new HashMap<CacheControl.Sezione, Date>();
    }

    public CacheControl isCacheSplashScreenOk() throws Exception {
        return isCacheOk(CacheControl.Sezione.SplashScreen)[0];
    }

    public CacheControl isCacheSfondoOk() throws Exception {
        return isCacheOk(CacheControl.Sezione.Sfondo)[0];
    }

    public CacheControl isCacheHeaderOk() throws Exception {
        return isCacheOk(CacheControl.Sezione.Header)[0];
    }

    public CacheControl isCacheTastiOk() throws Exception {
        return isCacheOk(CacheControl.Sezione.Tasti)[0];
    }

    public CacheControl isCacheParametriOk() throws Exception {
        return isCacheOk(CacheControl.Sezione.Parametri)[0];
    }

    public CacheControl isCacheContenutiOk() throws Exception {
        return isCacheOk(CacheControl.Sezione.Contenuti)[0];
    }

    /**
     * Returns five results in argument order; the last two both describe the Font section.
     */
    public CacheControl[] isCacheEventoOk() throws Exception {
        return isCacheOk(CacheControl.Sezione.SplashScreen,
                CacheControl.Sezione.Sfondo,
                CacheControl.Sezione.Header,
                CacheControl.Sezione.Font,
                CacheControl.Sezione.Font);
    }

    public CacheControl isCacheRepositoryOk() throws Exception {
        return isCacheOk(CacheControl.Sezione.Repository)[0];
    }

    public CacheControl isCacheAgendaOk() throws Exception {
        return isCacheOk(CacheControl.Sezione.Agenda)[0];
    }

    public CacheControl isCacheSessioniCheckinOk() throws Exception {
        return isCacheOk(CacheControl.Sezione.SessioniCheckin)[0];
    }

    public CacheControl isCacheBeaconOk() throws Exception {
        return isCacheOk(CacheControl.Sezione.Beacon)[0];
    }

    public CacheControl isCacheEvtUserChatOk() throws Exception {
        return isCacheOk(CacheControl.Sezione.EvtUserChat)[0];
    }

    public CacheControl isCacheMyAgendaViewOk() throws Exception {
        return isCacheOk(CacheControl.Sezione.MyAgendaView)[0];
    }

    public CacheControl isCacheGalleryOk() throws Exception {
        return isCacheOk(CacheControl.Sezione.Gallery)[0];
    }

    public CacheControl isCacheEvtUserProfileOk() throws Exception {
        return isCacheOk(CacheControl.Sezione.EvtUserProfile)[0];
    }

    private CacheControl[] isCacheOk(CacheControl.Sezione... sezioni) throws Exception {

        ArrayList<CacheControl> result = new ArrayList<>();
        // Offline, each section is reported usable with a null time, which aggiornaCache then
        // skips.
        if (!IoUtils.isNetworkConnected()) {
            for (CacheControl.Sezione sezione : sezioni) {
                result.add(new CacheControl(true, null, sezione));
            }
        } else {

            // the local baseline first: the remote read below replaces the local copy
            Map<CacheControl.Sezione, Date> cacheLocale = getCache();
            // current remote timestamps, compared with the locally cached ones
            Map<CacheControl.Sezione, Date> cacheNow = ContentDownloader.readCache(false);

            for (CacheControl.Sezione sezione : sezioni) {

                try {

                    // Times within one second count as equal: local 12:00:00.400 against remote
                    // 12:00:01.200 differ by 800 ms, so the section is up to date. A section
                    // missing from either map throws NullPointerException, handled below.
                    boolean upToDate = (Math.abs(cacheLocale.get(sezione).getTime() - cacheNow.get(sezione).getTime()) < 1000);

                    result.add(new CacheControl(upToDate, cacheNow.get(sezione), sezione));
                } catch (Throwable exc) {
                    // A failed comparison marks the section stale with the epoch as its time,
                    // which is non-null, so aggiornaCache stores the epoch for that section.
                    result.add(new CacheControl(false, new Date(0), sezione));
                }
            }
        }

        return result.toArray(new CacheControl[result.size()]);
    }

    /**
     * True only if every section in CacheControl.Sezione can use its cache, so offline it is true.
     * Each call does one remote read.
     */
    public boolean isUpToDate() throws Exception {

        CacheControl[] cache = isCacheOk(CacheControl.Sezione.values());
        boolean res = true;
        for (CacheControl cr : cache) {
            res = res && cr.isUseCache();
        }

        return res;
    }

    /**
     * Only sections reported stale with a known time are written, and only into the in-memory map;
     * nothing in this class writes the map back to storage.
     */
    public void aggiornaCache(CacheControl[] results){
        for(CacheControl result : results){
            if(!result.isUseCache() && result.getUltimoAggiornamento() != null){
                getCache().put(result.getSezione(), result.getUltimoAggiornamento());
            }
        }
    }

    public void aggiornaCache(CacheControl result){
        if(!result.isUseCache() && result.getUltimoAggiornamento() != null){
            getCache().put(result.getSezione(), result.getUltimoAggiornamento());
        }
    }

    public CacheControlService(Context appContext) {
        super(CacheControl.class, appContext);
    }
}

/*
 * Persists and reloads profile records together with their field rows, which live in a separate
 * table and are linked only by the profile's name. The base DomainService handles the profile rows
 * themselves. Each override here calls it first and then deletes, writes or attaches the
 * EvtUserProfileField rows matched on evtUserProfileName. Cache freshness is decided by
 * CacheControlService.
 */
package com.raltalix.quavovel.domain.services;

import android.content.Context;

import com.raltalix.quavovel.application.DatabaseHelper;
import com.raltalix.quavovel.domain.models.CacheControl;
import com.raltalix.quavovel.domain.models.EvtUserProfile;
import com.raltalix.quavovel.domain.models.EvtUserProfileField;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EvtUserProfileService extends DomainService<EvtUserProfile>
{
    public EvtUserProfileService(Context appCtx)
    {
        super(EvtUserProfile.class, appCtx);
    }

    /**
     * The cache check comes from CacheControlService's profile-specific method rather than from
     * any logic in this class.
     */
    @Override
    protected CacheControl getCacheResultObject() throws Exception
    {
        return getQuavovelContext().getDomainService(CacheControlService.class).isCacheEvtUserProfileOk();
    }
    @Override
    protected void saveToDb(List<EvtUserProfile> data, boolean emptyBeforeSave) throws Exception
    {
        // Profiles are saved by the base class first. The field rows below are then replaced per
        // profile, so fields from an earlier save are removed rather than duplicated.
        super.saveToDb(data, emptyBeforeSave);

        DatabaseHelper dbHelper = getQuavovelContext().getDbHelper();
        Map<String, Object> findParams = new HashMap<>();
        for(EvtUserProfile profile : data)
        {
            // One map is reused across iterations, and its single key is overwritten each time, so
            // every query filters on the current profile only.
            findParams.put("evtUserProfileName", profile.getName());
            List<EvtUserProfileField> res = dbHelper.find(EvtUserProfileField.class, findParams);
            dbHelper.deleteAllItems(EvtUserProfileField.class, res);
            // Each field is stamped with its owner's name before insertion, because that name is
            // the only link loadFromDb and findInDb use to find the field again.
            for(EvtUserProfileField item : profile.fields())
                item.setEvtUserProfileName(profile.getName());

            dbHelper.addAll(EvtUserProfileField.class, profile.fields());
        }
    }

    @Override
    protected List<EvtUserProfile> loadFromDb(Class<EvtUserProfile> type) throws Exception
    {
        List<EvtUserProfile> data = super.loadFromDb(type);

        DatabaseHelper dbHelper = getQuavovelContext().getDbHelper();
        Map<String, Object> findParams = new HashMap<>();
        for(EvtUserProfile profile : data)
        {
            findParams.put("evtUserProfileName", profile.getName());
            List<EvtUserProfileField> res = dbHelper.find(EvtUserProfileField.class, findParams);
            profile.fields().addAll(res);
        }

        return data;
    }

    @Override
    protected List<EvtUserProfile> findInDb(Map<String, Object> findParams) throws Exception
    {
        List<EvtUserProfile> data = super.findInDb(findParams);
        DatabaseHelper dbHelper = getQuavovelContext().getDbHelper();
        Map<String, Object> findProfileParams = new HashMap<>();
        for(EvtUserProfile profile : data)
        {
            findProfileParams.put("evtUserProfileName", profile.getName());
            List<EvtUserProfileField> res = dbHelper.find(EvtUserProfileField.class, findProfileParams);
            profile.fields().addAll(res);
        }

        return data;
    }
}

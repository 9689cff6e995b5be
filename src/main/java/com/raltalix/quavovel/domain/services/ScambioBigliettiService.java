/*
 * Manages ScambioBiglietti records stored in the local database for the current user. It supplies
 * the query filter used by the base service, a membership check, and an insert that skips
 * duplicates. A background task turns the loaded records into a name-sorted list of chat users
 * from EvtUserChatsRepository.
 */
package com.raltalix.quavovel.domain.services;

import android.content.Context;

import com.raltalix.quavovel.application.DatabaseHelper;
import com.raltalix.quavovel.application.TaskCompleteHandler;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.EvtUserChat;
import com.raltalix.quavovel.domain.models.ScambioBiglietti;
import com.raltalix.quavovel.repositories.EvtUserChatsRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScambioBigliettiService extends DomainService<ScambioBiglietti>
{
    public ScambioBigliettiService(Context appCtx)
    {
        super(ScambioBiglietti.class, appCtx);
    }

    /**
     * The base service gets the current ID_USER plus the two visibility flags, which are passed as
     * the string True rather than as booleans.
     */
    @Override
    protected Map<String, Object> getQueryParams()
    {
        Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("IdEvtUser", ApplicationData.ID_USER());
        queryParams.put("Visibile", "True");
        queryParams.put("VisibleInGenericApp", "True");

        return queryParams;
    }

    public boolean alreadyAddedInContactList(long idUtenteLetto)
    {
        Map<String, Object> findParams = new HashMap<>();
        findParams.put("IdUtenteLetto", idUtenteLetto);

        // Any database error is treated as not found, so the method returns false instead of
        // throwing.
        try
        {
            ScambioBiglietti res = getQuavovelContext().getDbHelper().findFirst(ScambioBiglietti.class, findParams);
            if(res != null)
                return true;
        }
        catch (Exception e)
        {}

        return false;
    }

    public void add(ScambioBiglietti item) throws Exception
    {
        DatabaseHelper dbHelper = getQuavovelContext().getDbHelper();
        // A record counts as a duplicate only when both Id and IdUtenteLetto match an existing
        // row. A different id with the same IdUtenteLetto is still inserted.
        Map<String, Object> findParams = new HashMap<>();
        findParams.put("Id", item.getId());
        findParams.put("IdUtenteLetto", item.getIdUtenteLetto());

        List<ScambioBiglietti> items = dbHelper.find(ScambioBiglietti.class, findParams);
        if(items.isEmpty())
        {
            dbHelper.add(item);
        }
    }

    public void getEvtUserList(final TaskCompleteHandler<List<EvtUserChat>> handler)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Records whose IdUtenteLetto has no entry in EvtUserChatsRepository are
                    // dropped rather than failing the list.
                    List<ScambioBiglietti> data = load();
                    List<EvtUserChat> result = new ArrayList<>();
                    for (ScambioBiglietti mc : data)
                    {
                        EvtUserChat u = EvtUserChatsRepository.instance().findItem(mc.getIdUtenteLetto());
                        if(u != null)
                            result.add(u);
                    }

                    Collections.sort(result, new Comparator<EvtUserChat>()
                    {
                        @Override
                        public int compare(EvtUserChat left, EvtUserChat right)
                        {
                            // Comparing lower-cased full names makes the order ignore case, so
                            // anna sorts before Bruno.
                            return left.getFullName().toLowerCase().compareTo(right.getFullName().toLowerCase());
                        }
                    });

                    handler.notifySuccess(result);
                }
                catch (Exception e)
                {
                    handler.notifyError(e);
                }
                finally
                {
                    // notifyComplete follows either outcome, on the background thread.
                    handler.notifyComplete();
                }
            }
        }).start();
    }
}

/*
 * Handles the signed-in user: logging in through the gateway, looking a user up by id, toggling
 * chat availability and saving profile changes to the web service. A successful login or save
 * writes the user's identity into the static ApplicationData fields. The push setup and later
 * calls read those fields back, so they must be set before ID_USER() is used. Each blocking method
 * has a thread-based overload that runs it on a new background thread and delivers the outcome
 * through a callback on that same thread.
 */
package com.raltalix.quavovel.domain.services;

import android.content.Context;

import com.garvezo.pushnotifications.PushManager;
import com.garvezo.pushnotifications.dto.PushParams;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.TaskCompleteHandler;
import com.raltalix.quavovel.application.services.ServiceFactory;
import com.raltalix.quavovel.application.services.ServiceResponse;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.domain.models.Statistica;
import com.raltalix.quavovel.gateways.EvtUserGateway;
import com.raltalix.quavovel.gateways.MediolanumGateway;
import com.raltalix.quavovel.repositories.EvtUserRepository;
import com.raltalix.quavovel.synchro.AsyncCallback;
import com.raltalix.quavovel.synchro.IoUtils;
import com.raltalix.quavovel.ui.components.StatsManager;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class EvtUserService extends DomainService<EvtUser>
{
    public EvtUserService(Context appCtx)
    {
        super(EvtUser.class, appCtx);
    }


    public EvtUser login(final String usr, final String pwd, final String udid, boolean remember) throws Exception
    {
        // The connectivity check runs before the gateway call. ApplicationData is only written
        // after the gateway login returns, so a login that throws leaves the previous session
        // values in place.
        IoUtils.checkInternetConnection(getApplicationContext());

        EvtUser evtUser = EvtUserGateway.instance(getApplicationContext()).login(usr, pwd, udid);
        ApplicationData.LOGGED = true;
        ApplicationData.GROUPS(evtUser.getGroups(), remember);

        ApplicationData.USER(usr);
        ApplicationData.PASSWORD(pwd);
        ApplicationData.ID_USER(Long.valueOf(evtUser.getId()));
        ApplicationData.USER_SCAD_PWD(evtUser.getDataScadenzaPassword());
        ApplicationData.USER_CESS(evtUser.getDataCessazioneUtente());
        ApplicationData.USER_FULL(evtUser);

        // Push channels are configured after ID_USER is stored, because setUserId and the chat
        // channel read it back. For id 42 the chat channel becomes chat_42, and an id of 0 gets no
        // chat channel.
        List<String> pushChannel = Utility.buildPushChannel(getApplicationContext());
        PushParams.instance().setPushChannels(pushChannel).setUserId(ApplicationData.ID_USER());
        if (ApplicationData.ID_USER() != 0)
            PushParams.instance().setChatChannel("chat_" + ApplicationData.ID_USER());

        String playerId = getQuavovelContext().getPrefHelper().pushClientDeviceId();
        // Subscribing needs both a stored device id and an initialized push library; otherwise
        // this step is skipped without error.
        if (!playerId.isEmpty() && PushManager.libraryInitialized())
            PushManager.provider().subscribeChannels(playerId, pushChannel);

        Statistica stat = new Statistica(getApplicationContext(), 0, StatsManager.StatsType.USERLOGIN, 0, StatsManager.StatsType.UNKNOWN);
        StatsManager.getInstance().addStats(stat);

        // The extra tracing and background media work run only when ID_EVENTO() equals 453. Any
        // exception inside is caught and dropped, so it cannot fail the login.
        if(ApplicationData.ID_EVENTO() == 453)
        {
            try
            {
                // My Pra: traccia registrazione
                MediolanumGateway.traceRegistration(pwd);

                // My Pra: fai partire il download del media in background del wow button
                MediolanumWowButtonService ms = MediolanumWowButtonService.instance(getApplicationContext());
                ms.checkForMediaDownload();
                ms.updateWowTimestamp();
            }
            catch(Exception e)
            {}
        }

        return evtUser;
    }

    /**
     * Runs the blocking login on a new thread. notifyComplete is in finally, so it follows either
     * notifySuccess or notifyError, all on the background thread.
     */
    public void login(final String usr, final String pwd, final String udid, final boolean remember, final TaskCompleteHandler<EvtUser> handler)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    EvtUser user = login(usr, pwd, udid, remember);
                    handler.notifySuccess(user);
                }
                catch (Exception e)
                {
                    handler.notifyError(e);
                }
                finally
                {
                    handler.notifyComplete();
                }
            }
        }).start();
    }

    public void find(final long id, final AsyncCallback<EvtUser> callback)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // The id is sent as a string. The returned list replaces the repository
                    // contents and is saved before the callback runs, and the callback receives
                    // the first user, or null when nothing matched.
                    List<EvtUser> result = EvtUserGateway.instance(getApplicationContext()).get(String.valueOf(id));
                    EvtUserRepository.instance().setData(result);
                    EvtUserRepository.instance().save();
                    if(result != null && !result.isEmpty())
                        callback.notifyComplete(result.get(0));
                    else
                        callback.notifyComplete(null);
                }
                catch (Exception e)
                {
                    callback.notifyError(e);
                }
            }
        }).start();
    }

    /**
     * Throws when offline. The chat flag is only sent to the push provider and copied into the
     * cached USER_FULL when the push library is initialized and a full user is stored; otherwise
     * nothing changes, yet the method still returns true.
     */
    public boolean enableChat(boolean value) throws Exception
    {
        if(!IoUtils.isNetworkConnected())
            throw new Exception(getApplicationContext().getString(R.string.download_error));

        if(PushManager.libraryInitialized())
        {
            EvtUser u = ApplicationData.USER_FULL();
            if (u != null)
            {
                PushManager.provider().setChatStatus(u.getId(), value);
                u.setChat(value);
                ApplicationData.USER_FULL(u);
            }
        }

        return true;
    }

    public void enableChat(final boolean value, final AsyncCallback<Boolean> callback)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    enableChat(value);
                    callback.notifyComplete(value);
                }
                catch (Exception e)
                {
                    callback.notifyError(e);
                }
            }
        }).start();
    }

    public void save(final EvtUser evtUser, final TaskCompleteHandler<EvtUser> callback)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    EvtUser evtUserResult = save(evtUser);
                    callback.notifySuccess(evtUserResult);
                }
                catch (Exception e)
                {
                    callback.notifyError(e);
                }
                finally
                {
                    callback.notifyComplete();
                }
            }
        }).start();
    }

    /**
     * Runs the call synchronously on the current thread, sending the auth cookie stored in
     * preferences.
     */
    public EvtUser save(EvtUser evtUser) throws Exception
    {
        String cookie = getQuavovelContext().getPrefHelper().authCookie();
        Call<ServiceResponse<EvtUser>> call = ServiceFactory.getService().saveUser(cookie, evtUser);
        Response<ServiceResponse<EvtUser>> resp = call.execute();
        ServiceResponse<EvtUser> res = resp.body();
        // Any reply without a body whose status equals ok, ignoring case, is an error. A missing
        // body on a 500 response throws with the message HTTP 500, while a body with another
        // status throws with its error text.
        if (res == null || !"ok".equalsIgnoreCase(res.status))
            throw new Exception(res != null ? res.error : "HTTP " + resp.code());
        // A success with a null result is returned as null and leaves the session fields
        // unchanged.
        if(res.result != null)
        {
            ApplicationData.LOGGED = true;
            ApplicationData.USER(res.result.getUser());
            ApplicationData.PASSWORD(res.result.getPass());
            ApplicationData.ID_USER(Long.valueOf(res.result.getId()));
            ApplicationData.USER_FULL(res.result);
        }

        return res.result;
    }
}

/*
 * Builds an options menu from row maps and runs the action behind each tapped row. getData decides
 * which rows exist from ApplicationData state and ConfigConstants flags, OptionsAdapter draws
 * them, and the click listener maps each row's "case" integer to an action. The actions either
 * reset the shared static session state in ApplicationData and the repositories (caseLogout,
 * cambiaEvento), run downloads on a worker thread behind a ProgressDialog, or open other
 * activities. cambiaEvento calls caseLogout before clearing the event data, so both helpers act on
 * the same global state and can be called from other screens with their own Context.
 */
package com.raltalix.quavovel.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvezo.pushnotifications.PushManager;
import com.raltalix.quavovel.ConfigConstants;
import com.raltalix.quavovel.Preferences;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.IQuavovelContext;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.domain.models.FsEntry;
import com.raltalix.quavovel.repositories.EvtUserChatsRepository;
import com.raltalix.quavovel.repositories.EvtUserParticipantsRepository;
import com.raltalix.quavovel.repositories.EvtUserRecentChatsRepository;
import com.raltalix.quavovel.repositories.EvtUserRepository;
import com.raltalix.quavovel.synchro.ContentDownloader;
import com.raltalix.quavovel.synchro.IoUtils;
import com.raltalix.quavovel.synchro.ObjectContentHandler;
import com.raltalix.quavovel.ui.components.fontawesome.TextAwesome;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OptionsActivity extends DeaActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.com_raltalix_options);
		// A failure while building or binding the list is only printed, which leaves the screen
		// without rows, and the app font is still applied below.
		try {
			ListView lv = (ListView)findViewById(R.id.lvOptions);
			TextView tvTitolo = (TextView)findViewById(R.id.tvTitoloList);
			tvTitolo.setTag("@@titolo");
			List<Map<String, Object>> data = getData();
			OptionsAdapter adapter = new OptionsAdapter(data, R.layout.com_raltalix_simple_row_layout);
			lv.setAdapter(adapter);
			
			lv.setOnItemClickListener(getOnItemClickListener());
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		Utility.setAppFont((ViewGroup) findViewById(android.R.id.content).getRootView(), this);
	}
	
	
	/**
	 * Runs the action of the tapped row, chosen by its "case".
	 */
	protected AdapterView.OnItemClickListener getOnItemClickListener() {
		return new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, Object> row = (Map<String, Object>)parent.getItemAtPosition(position);
				// Every row built by getData puts an Integer under "case", and the cast and
				// unboxing here rely on that; a value with no matching branch does nothing.
				int caz = (Integer)row.get("case");
				switch(caz) {
				case 6: caseCambiaEvento(); break;
				case 9: 
					// The stored event id is reset to 0 and the event cleared before logging out
					// with leavingEvent true, so push channels are unsubscribed rather than
					// subscribed again.
					ApplicationData.ID_EVENTO(OptionsActivity.this, 0l);
					ApplicationData.setEvento(null);
					caseLogout(OptionsActivity.this,true);
					break;
				case 4: caseLogout(OptionsActivity.this,false); break;
				case 2: caseDownloadAll(); break;
				case 5: OptionsActivity.cambioPassword(OptionsActivity.this); break;
				case 3: aggiorna(); break;
					
				case 10: {
					Intent i = new Intent(OptionsActivity.this, MyQrActivity.class);
					startActivity(i);
					break;
				}
					
				case 7:
					caseProfile();
					break;
				case 8:
					caseAccedi();
					break;	
				}
				
			}
		};
	}

	
	/**
	 * Caches the row's child views in the row's tag, so recycled rows skip the findViewById
	 * lookups.
	 */
	static class ViewHolder {
		TextView tvText;
		ImageView ivImage;
		TextAwesome tvFreccia;
		TextAwesome ivFaIcon;
	}
	
	
	/**
	 * Each row's icon is chosen in this order: a font icon when "icon-fa" is present, else an
	 * image URL (String) loaded by ImageLoader, else a drawable resource id (Integer), else no
	 * icon.
	 */
	class OptionsAdapter extends ArrayAdapter<Map<String, Object>> {
		
		private int mLayout;
		private int mCellFontColor;
		
		OptionsAdapter(List<Map<String, Object>> data, int layout) {
			super(OptionsActivity.this, 0, data);
			mLayout = layout;
			
			// An empty cell font colour falls back to the general font colour.
			String cellFontColorHex = ApplicationData.evento().getCellFontColor();
			if (cellFontColorHex.isEmpty())
				cellFontColorHex = ApplicationData.evento().getFontColor();
			// Color.parseColor throws on a string it cannot parse, and that exception leaves the
			// constructor and ends in onCreate's catch, so no rows are shown.
			mCellFontColor = Color.parseColor(cellFontColorHex);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			ViewHolder holder;
			// Background and font are set only when a row is first inflated; recycled rows keep
			// what they were given then.
			if (convertView == null) {
				v = getLayoutInflater().inflate(mLayout, parent, false);
				holder = new ViewHolder();
				holder.tvText = (TextView)v.findViewById(R.id.tvSimpleDescrizione);
				holder.ivImage = (ImageView)v.findViewById(R.id.ivSimpleIcon);
				holder.tvFreccia = (TextAwesome)v.findViewById(R.id.ivFrecciaLista);
				holder.ivFaIcon = (TextAwesome)v.findViewById(R.id.ivFaIcon);
				v.setTag(holder);
				Drawable gd = ThemeSettings.Cell.getBackgroundDrawable();
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
					v.setBackground(gd);
				} else{
					v.setBackgroundDrawable(gd);
				}	
				Utility.setAppFont((ViewGroup) v.getRootView(), v.getContext());
			}
			else {
				v = convertView;
				holder = (ViewHolder)convertView.getTag();
			}
			holder.tvFreccia.setVisibility(View.GONE);
			
			Map<String, Object> item = getItem(position);
			// The concatenation turns a missing description into the text "null" instead of
			// throwing.
			holder.tvText.setText("" + item.get("descrizione"));
			Utility.setViewGroupTextColor((ViewGroup)v, mCellFontColor);
			
			Object img = item.get("icon");
			Integer iconFa = (Integer)item.get("icon-fa");
			// A row holding both "icon" and "icon-fa" shows only the font icon.
			if(iconFa!=null) {
				// setText(int) reads the value as a string resource id, which is what "icon-fa"
				// holds (R.string.fa_...).
				holder.ivFaIcon.setText(iconFa);
				holder.ivFaIcon.setVisibility(View.VISIBLE);
				holder.ivImage.setVisibility(View.GONE);
			}else {
				holder.ivFaIcon.setVisibility(View.GONE);
				holder.ivImage.setVisibility(View.VISIBLE);
				if (img instanceof String) {
					ImageLoader.getInstance().displayImage(img.toString(), holder.ivImage);
					holder.ivImage.setVisibility(View.VISIBLE);
				}
				else if (img instanceof Integer) {
					holder.ivImage.setImageResource((Integer)img);
					holder.ivImage.setVisibility(View.VISIBLE);
				}
				else {
					holder.ivImage.setVisibility(View.GONE);
				}
				// The white text set here overrides the setViewGroupTextColor above.
				if(ApplicationData.ID_EVENTO()==222l)  {
					try{
						holder.tvText.setTextColor(Color.WHITE);
						holder.tvFreccia.setTextColor(Color.WHITE);
					}catch (Exception e){

					}
				}
			}
			
			return v;
		}
		
		
	}

	
	/**
	 * Static so that other screens can open the password screen; it passes the current user name
	 * and id as the "user" and "idUser" extras.
	 */
	public static void cambioPassword(Context ctx) {
		Intent intent = new Intent(ctx, CambioPasswordActivity.class);
		intent.putExtra("user", ApplicationData.USER());
		intent.putExtra("idUser", ApplicationData.ID_USER());
		ctx.startActivity(intent);
	}
	
	
	/**
	 * Clears the IoUtils cache, then downloads everything again on a new thread; the dialog is
	 * dismissed after success or failure, because the dismiss sits outside the try.
	 */
	private void aggiorna() {
		final ProgressDialog pd = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.download_data));
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					IoUtils.clearCache();					
					ContentDownloader.downloadAll(getApplicationContext(), false, true);
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}
				pd.dismiss();
			}
		});
		t.start();
	}

	

	/**
	 * Fetches the repository listing for the current event and language, decodes it into FsEntry
	 * objects, and saves each entry whose path contains ".pdf" in any letter case.
	 */
	private void downloadAll() {
		final ProgressDialog pd = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.download_data));
		Thread t = new Thread(new Runnable() {
			public void run() {
		try {
			String url = "https://export.sample-host.example/Export.ashx?IdEvento=" + ApplicationData.ID_EVENTO()+"&Tipo=Repository&Lingua="+ApplicationData.LINGUA;
			ObjectContentHandler<FsEntry> oc = new ObjectContentHandler<FsEntry>(FsEntry.class);
			@SuppressWarnings({ "unchecked" })
			List<FsEntry> lf = (List<FsEntry>)ContentDownloader.readObjectData(oc, url, false);
			
			// A null list makes the loop throw, and that ends in the catch like any other download
			// failure.
			for(FsEntry e : lf) {
				System.out.println("" + e.getPathCompleto());
				if(e.getPathCompleto() != null && e.getPathCompleto().toLowerCase().contains(".pdf")) {
					url = "https://export.sample-host.example/" + e.getPathCompleto();
					// a[0] is the text before the first ".pdf", and ".pdf" is appended back.
					String a[] = url.split("\\.pdf");
					// For the path "docs/a.pdf?v=2" the split keeps the URL up to "docs/a", and
					// the appended suffix gives ".../docs/a.pdf", so "?v=2" is dropped.
					IoUtils.saveFileNoCrypt(a[0] + ".pdf");
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		// Reached after success or failure alike, so the dialog always closes.
		pd.dismiss();
			}
		});
		t.start();
	}	
		
	
	
		/**
		 * Only the EVT_BBR event asks for a password before downloading; every other event starts
		 * the download at once.
		 */
		private void caseDownloadAll() {
		if(ApplicationData.ID_EVENTO() != ConfigConstants.EVT_BBR) {
			downloadAll();
		}
		else {
		final EditText etPassword = new EditText(this);
		etPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		etPassword.setHint(R.string.insert_password);
		
		AlertDialog.Builder ad = new AlertDialog.Builder(this).
				setTitle(R.string.app_name).
				setMessage("Inserire la password"). 
				setCancelable(true).
				setView(etPassword).
				setPositiveButton("Ok", new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String password = etPassword.getText().toString();
						// The comparison ignores case. A wrong entry shows a toast.
						if(password.trim().length() <= 0 || !password.equalsIgnoreCase("monzapdf")) {
							Utility.showToast(OptionsActivity.this, getString(R.string.invalid_password));
						}
						else {
							downloadAll();
							dialog.dismiss();
						}
					}
				});
		ad.show();
		}
	}
	
	
	/**
	 * Leaving is disabled for single-event builds unless QUAVOVEL_READY is set. This matches the
	 * condition that hides the row in getData.
	 */
	private void caseCambiaEvento() {
		if(ConfigConstants.EVENTO_SINGOLO
			&& !ConfigConstants.QUAVOVEL_READY){ 
			return; //non fare niente
	}
		// Shows a confirmation dialog that names the current event; only Ok goes on to
		// cambiaEvento, and Annulla just closes the dialog.
		AlertDialog.Builder ad = new AlertDialog.Builder(this).
				setTitle(R.string.app_name).
				setMessage("Sei sicuro di voler lasciare l'evento " + ApplicationData.evento().getDenominazione() + "?"). 
				setPositiveButton("Ok", new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						cambiaEvento(OptionsActivity.this);
					}
				});
		ad.setNegativeButton("Annulla", new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		ad.show();
	}
	
	
	
	
	/**
	 * Logs out as when leaving an event, then clears the cache, the event id, the cached event
	 * collections, the four user repositories, the beacon state and the check-in sessions. It then
	 * notifies the application and opens an event picker in a fresh task.
	 */
	public static void cambiaEvento(Context ctx) {
		caseLogout(ctx,true);
		IoUtils.clearCache();
		ApplicationData.ID_EVENTO(ctx, 0l);
		ApplicationData.setEvento(null);
		ApplicationData.setFunzioni(null);
		ApplicationData.setGruppi(null);
		ApplicationData.setRepository(null);
		ApplicationData.setAgende(null);
		EvtUserChatsRepository.instance().clear();
		EvtUserParticipantsRepository.instance().clear();
		EvtUserRecentChatsRepository.instance().clear();
		EvtUserRepository.instance().clear();
		ApplicationData.BEACON(false);
		ApplicationData.BEACONLOGOUT();
		ApplicationData.setSessioniCheckin(null);
		

		((IQuavovelContext)ctx.getApplicationContext()).onChangeEventAction();
		
		Intent i = null;
		if(ConfigConstants.QUAVOVEL_READY){
		 i = new Intent(ctx, SceltaEventoActivity.class);
		}else{
		 i = new Intent(ctx, EventiActivity.class);
		}   
		// NEW_TASK allows a Context that is not an activity to start the screen, and CLEAR_TASK
		// drops the back stack, so Back cannot return to screens of the old event.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		ctx.startActivity(i);
	}
	
	
	/**
	 * Clears the login fields of ApplicationData, notifies the application and restarts at
	 * SplashActivity. With leavingEvent false it subscribes the stored push device id to the
	 * channels from buildPushChannel; with true it unsubscribes from every channel.
	 */
	public static void caseLogout(Context ctx, boolean leavingEvent) {
		ApplicationData.LOGGED = false;
		// GROUPS is cleared once with each flag value, so both stored variants are reset.
		ApplicationData.GROUPS(null, true);
		ApplicationData.GROUPS(null, false);
		ApplicationData.USER(null);
		ApplicationData.ID_USER(null);
		ApplicationData.USER_CESS(null);
		ApplicationData.USER_SCAD_PWD(null);
		ApplicationData.PASSWORD(null);
		ApplicationData.BEACONLOGOUT();
		ApplicationData.USER_FULL(null);

		((IQuavovelContext)ctx.getApplicationContext()).onLogoutAction();
		
		// EventiActivity callers are not redirected to the splash screen.
		if(ctx != null && !(ctx instanceof EventiActivity)) {
			Intent intent = new Intent(ctx, SplashActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			ctx.startActivity(intent);
		}

		if(PushManager.libraryInitialized()) {
			if (!leavingEvent) {
				List<String> channels = Utility.buildPushChannel(ctx);

				String playerId = Preferences.instance(ctx.getApplicationContext()).pushClientDeviceId();
				if (!playerId.isEmpty())
					PushManager.provider().subscribeChannels(playerId, channels);
			}
			else {
				PushManager.provider().unsubscribeAllChannels();
			}
		}
	}

	
	/**
	 * Event 94 gets a fixed menu of two rows: download and change password, both with image icons
	 * only. Any other event gets these rows in this order: download, change agency, logout with
	 * change password, and change event, each behind its own condition.
	 */
	protected List<Map<String, Object>> getData() {
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		Map<String, Object> o = null;
		
		if(ApplicationData.ID_EVENTO() == 94l){
			o = new HashMap<String, Object>();
			o.put("descrizione", getString(R.string.download_all));
			o.put("icon", R.drawable.toolbox_downloadall_idl);
			o.put("case", 2);
			data.add(o);
			
			o = new HashMap<String, Object>();
			o.put("descrizione", "Cambio Password");
			o.put("icon", R.drawable.toolbox_cambio_password);
			o.put("case", 5);
			data.add(o);
		
		}else {
		
			if(ConfigConstants.CAN_DOWNLOAD_ALL_DOCUMENTS && ApplicationData.ID_EVENTO() != 228l) {
				o = new HashMap<String, Object>();
				o.put("descrizione", getString(R.string.download_all));
				o.put("icon", R.drawable.toolbox_download);
				o.put("icon-fa", R.string.fa_download);
				o.put("case", 2);
				data.add(o);
			}

			if(ConfigConstants.ANAGINA) {
				o = new HashMap<String, Object>();
				o.put("descrizione", "Cambia Agenzia");
				o.put("icon", R.drawable.ic_launcher);
				o.put("case", 9);
				data.add(o);
			}
	
	
			// The logout row appears only when some way of logging in applies and the user is
			// logged in or has groups.
			if((ApplicationData.evento().isAutenticazione() || ConfigConstants.USE_QRCODE_LOGIN || ConfigConstants.USE_SOCIAL_LOGIN || ConfigConstants.CAN_USER_LOGIN || ConfigConstants.ALLOW_NEW_USER || ApplicationData.USER_FULL()!=null) && (ApplicationData.LOGGED || ApplicationData.GROUPS() != null)) {
				String user = ApplicationData.USER();
				EvtUser u = ApplicationData.USER_FULL();
				if(u != null) {
					// The logout label uses the full name when USER_FULL is set, and the plain
					// user name otherwise.
					user = u.getFullName();
				}

				o = new HashMap<String, Object>();
				o.put("descrizione", getString(R.string.logout) + " " + user);
				o.put("icon", R.drawable.toolbox_logout);
				o.put("icon-fa", R.string.fa_sign_out);
				o.put("case", 4);
				data.add(o);

				if(Preferences.instance(this).allowEditPassword() || ConfigConstants.LOGIN_WITH_PASSWORD) {

					// The change-password row also needs CAMBIO_PWD and an event id outside the
					// four listed here.
					if(ConfigConstants.CAMBIO_PWD
							&& ApplicationData.ID_EVENTO()!= 235l
							&& ApplicationData.ID_EVENTO() != 222l
							&& ApplicationData.ID_EVENTO() != 453l
							&& ApplicationData.ID_EVENTO() != 414l) {

						o = new HashMap<String, Object>();
						o.put("descrizione", getString(R.string.cambio_password));
						o.put("icon", R.drawable.toolbox_cambiopassword);
						o.put("icon-fa", R.string.fa_key);
						o.put("case", 5);
						data.add(o);
					}
				}
			}
			

			
		
			if(!ConfigConstants.EVENTO_SINGOLO || ConfigConstants.QUAVOVEL_READY){
				o = new HashMap<String, Object>();
				o.put("descrizione", getString(R.string.cambio_evento));
				o.put("icon", R.drawable.toolbox_cambioevento);
				o.put("icon-fa", R.string.fa_external_link);
				o.put("case", 6);
				data.add(o);
			}
		}

		return data;
	}

	
	private void caseProfile() {
		Intent intent = new Intent(this, ProfileActivity.class);
		startActivity(intent);
	}
	
	
	private void caseAccedi() {
		Intent intent = new Intent(this, SigninActivity.class);
		// SigninActivity receives this class's fully qualified name as "clazz", so the string must
		// change if the class is moved or renamed.
		intent.putExtra("clazz", "com.raltalix.quavovel.activities.OptionsActivity");
		startActivity(intent);
	}
}

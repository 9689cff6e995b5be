/*
 * Shows agenda entries read by ContentDownloader as a list of days, each day listing its sessions.
 * onCreate sets the optional title and starts a background download. When the download succeeds,
 * the result is stored in ApplicationData, grouped by calendar day into mMyAgendaAdapterItems and
 * sorted by date, and only then is the list adapter attached. Each row builds one child view per
 * session and resolves it to an appointment or a check-in session. A tap on a child opens the
 * appointment's detail message or the session booking view.
 */
package com.raltalix.quavovel.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.Appuntamento;
import com.raltalix.quavovel.domain.models.MyAgendaView;
import com.raltalix.quavovel.domain.models.SessioneCheckin;
import com.raltalix.quavovel.domain.models.TipoOggetto;
import com.raltalix.quavovel.synchro.ContentDownloader;
import com.raltalix.quavovel.ui.components.fontawesome.TextAwesome;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MyAgendaActivity extends DeaActivity {
	/**
	 * Day groups shared by groupSessions, which rebuilds them, and the adapter, which reads them
	 * by position. It is created in onCreate before the download starts, so it is never null when
	 * the download finishes.
	 */
	private MyAgendaViewAdapterList mMyAgendaAdapterItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_raltalix_agenda);
		// nascondiamo gli elementi di navigazione da cartella
		findViewById(R.id.rlAgendaBackAndNext).setVisibility(View.GONE);
		
        TextView tvTitolo = (TextView) findViewById(R.id.tvTitolo);
        // The title comes from the launching intent's "titolo" extra; without it the title view is
        // hidden rather than left blank.
        String titolo = getIntent().getStringExtra("titolo");
        if (titolo != null) {
	        tvTitolo.setText(titolo);
	        tvTitolo.setVisibility(View.VISIBLE);
        } else {
            tvTitolo.setVisibility(View.GONE);
        }
		mMyAgendaAdapterItems = new MyAgendaViewAdapterList();
		downloadMyAgendaView();
	}
	/**
	 * Runs the read on an AsyncTask: the wait dialog is shown first, the read runs off the main
	 * thread, and all view work happens in onPostExecute on the main thread.
	 */
	private void downloadMyAgendaView() {
		AsyncTask<Void, List<MyAgendaView>, List<MyAgendaView>> task = new AsyncTask<Void, List<MyAgendaView>, List<MyAgendaView>>() {
			private ProgressDialog progress;

			@Override
			protected void onPreExecute() {
				progress = Utility.showWaitDialog(MyAgendaActivity.this, true);
			}

			@Override
			protected List<MyAgendaView> doInBackground(Void... params) {
				List<MyAgendaView> result = null;
				// Any exception from the read leaves result null, so the list is left without an
				// adapter.
				try {
					result = ContentDownloader.readMyAgendaView(MyAgendaActivity.this);
				} catch (Exception e) {
				}
				return result;
			}

			@Override
			protected void onPostExecute(List<MyAgendaView> result) {
				// A failed download is swallowed in the background and arrives as null; the wait
				// dialog is dismissed either way.
				progress.dismiss();
				if (result != null) {
					ApplicationData.setMyAgendaView(result);
					// The grouping reads the list back from ApplicationData instead of using
					// result directly, so it works on whatever the store holds after
					// setMyAgendaView.
					groupSessions(ApplicationData.getMyAgendaView());
					Utility.setAppFont((ViewGroup) MyAgendaActivity.this.findViewById(android.R.id.content).getRootView(), MyAgendaActivity.this);
					// The adapter is created only after grouping, so its getCount sees the filled
					// day list.
					MyAgendaViewAdapter adapter = new MyAgendaViewAdapter(MyAgendaActivity.this, R.layout.com_raltalix_myagenda_row_layout, mMyAgendaAdapterItems);
					
					ListView lvAgenda = (ListView) MyAgendaActivity.this.findViewById(R.id.lvAgenda);
					lvAgenda.setAdapter(adapter);
					
				}
			}
		};
		task.execute();
	}
	/**
	 * Clears the day list and rebuilds it. Each session joins the group whose date falls on the
	 * same calendar day as its start date, or else starts a new group dated with its own start.
	 * Example, with day A earlier than day B: sessions starting at day B 15:00, day A 09:00 and
	 * day B 10:00 give two groups. Day B holds the 15:00 and 10:00 sessions in that input order,
	 * and the sort then puts day A first. Sessions inside a group are not sorted.
	 */
	private void groupSessions(List<MyAgendaView> sessions) {
		//pulisce 
		mMyAgendaAdapterItems.clear();
		for (MyAgendaView session: sessions) {
			MyAgendaViewAdapterItem item = mMyAgendaAdapterItems.findItem(session.getStartDate());
			if (item == null) {
				item = mMyAgendaAdapterItems.addItem(session.getStartDate());
				
			}
			item.addSession(session);
		};
		// il metodo sort usa l'interfaccia Comparator
		Collections.sort(mMyAgendaAdapterItems, new Comparator<MyAgendaViewAdapterItem>() {   
            @Override
            public int compare(MyAgendaViewAdapterItem o1, MyAgendaViewAdapterItem o2) {
                // Groups compare by the full start timestamp of the session that created them;
                // since each group holds one calendar day, this orders the days.
                return o1.getGroupDate().compareTo(o2.getGroupDate());
            }
        });
	}

	/**
	 * Builds each day row once and caches it by position in mViews. convertView is ignored, so a
	 * position always returns the same row object.
	 */
	private class MyAgendaViewAdapter extends ArrayAdapter<MyAgendaView> {
		private int mLayout;
		private SparseArray<View> mViews;
		private LayoutInflater mInflater;
		private MyAgendaViewAdapterList mData;
		private DateFormat mDateFormat;
		
		/**
		 * The base ArrayAdapter gets no items, so the row count comes from getCount over mData,
		 * and rows read their data from mData.
		 */
		public MyAgendaViewAdapter(Context context, int rowLayoutId,  MyAgendaViewAdapterList data) {
			super(context, rowLayoutId);
			mData = data;
			mLayout = rowLayoutId;
			mViews = new SparseArray<View>();
			mInflater = LayoutInflater.from(context);
            mDateFormat = new SimpleDateFormat("dd MMMM yyyy");
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = mViews.get(position);
			// Only a position with no cached row is built; later calls return the cached row as
			// is, so session children are added once per position.
			if (view == null) {
				view = mInflater.inflate(mLayout, parent, false);
				mViews.put(position, view);
				
				TextView tvMyAgendaRowData;
				LinearLayout llMyAgendaRowSessions;
				
				tvMyAgendaRowData = (TextView) view.findViewById(R.id.tvMyAgendaRowData);
				llMyAgendaRowSessions = (LinearLayout) view.findViewById(R.id.llMyAgendaRowSessions);

				Drawable gd = ThemeSettings.Cell.getBackgroundDrawable();
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	            	view.setBackground(gd);
	            } else {
	            	view.setBackgroundDrawable(gd);
	            }
				Utility.setAppFont((ViewGroup) view.getRootView(), view.getContext());
				tvMyAgendaRowData.setText(mDateFormat.format(mData.get(position).getGroupDate()).toLowerCase());
				
				MyAgendaViewAdapterItem item = mData.get(position);
				List<MyAgendaView> sessions =  item.getSessions();
		        LayoutInflater inflater = LayoutInflater.from(view.getContext());
				for (MyAgendaView session: sessions) {					
		            // Each session child takes layout parameters from the root view but is not
		            // attached there; it is added to the row's session container at the end of the
		            // loop.
		            View sessionView = inflater.inflate(R.layout.com_raltalix_oggetto_myagenda, (ViewGroup) view.getRootView(), false);
		            TextView tvSessioneValidoDal = (TextView) sessionView.findViewById(R.id.tvSessioneValidoDal);
		            TextView tvSessioneValidoAl = (TextView) sessionView.findViewById(R.id.tvSessioneValidoAl);
		            TextView tvNomeSessione = (TextView) sessionView.findViewById(R.id.tvNomeSessione);
		            TextView tvLocation = (TextView) sessionView.findViewById(R.id.tvLocation);
		            TextAwesome myagendaIconDetails = (TextAwesome) sessionView.findViewById(R.id.myagenda_icon_details);

					Drawable gdCella = ThemeSettings.Cell.getBackgroundDrawableDark();
		            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		            	sessionView.setBackground(gdCella);
		            } else {
		            	sessionView.setBackgroundDrawable(gdCella);
		            }
		            String location = "";
		            String nome = "";
		            Object agendaObject;
		            // Type 1 is looked up as an appointment and type 2 as a check-in session; any
		            // other type is skipped and adds no view. If the lookup returns null, the view
		            // is still added with empty name and location, and a click on it does nothing.
		            if (session.getTypeMyAgenda() == 1) {
		            	agendaObject = ApplicationData.findAppuntamentoInAgenda(session.getIdObject());
		            	if (agendaObject != null) {
		            		location = ((Appuntamento) agendaObject).getTesto();
		            		nome = ((Appuntamento) agendaObject).getTitolo();
							String body = null;
							if (((Appuntamento) agendaObject).getDettaglio() != null) {
								// A detail counts only if its text, with HTML stripped and then
								// trimmed, is longer than 5 characters. For example,
								// "<p>Hello</p>" gives "Hello", length 5, so the details icon is
								// hidden. The click handler applies the same test.
								if (Html.fromHtml(((Appuntamento) agendaObject).getDettaglio()).toString().trim().length() > 5) {
									body = ((Appuntamento) agendaObject).getDettaglio().trim();
								}
							}
							if (body == null) {
								myagendaIconDetails.setVisibility(View.GONE);
							}
		            	}
		            } else if (session.getTypeMyAgenda() == 2) {
		            	agendaObject = ApplicationData.findSessioneCheckin(session.getIdObject());
		            	if (agendaObject != null) {
		            		location = ((SessioneCheckin) agendaObject).getLocation();
		            		nome = ((SessioneCheckin) agendaObject).getNome();
		            	}
		            } else {
		            	continue;
		            }

		            // The type is stored as a Long tag to match the (Long) cast in the click
		            // handler; the looked-up object, possibly null, is stored beside it.
		            sessionView.setTag(R.id.my_agenda_object_type, Long.valueOf(session.getTypeMyAgenda()));
		            sessionView.setTag(R.id.my_agenda_object_ref, agendaObject);
		            
		            tvSessioneValidoDal.setText(android.text.format.DateFormat.getTimeFormat(view.getContext()).format(session.getStartDate()));
					tvSessioneValidoDal.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		            // The end time shows only when it is present and strictly after the start; an
		            // end equal to the start hides it.
		            if (session.getEndDate() != null && session.getEndDate().after(session.getStartDate())) {
			            tvSessioneValidoAl.setText(" - " + android.text.format.DateFormat.getTimeFormat(view.getContext()).format(session.getEndDate()));
					    tvSessioneValidoAl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		            } else {
		            	tvSessioneValidoAl.setVisibility(View.GONE);
		            }
		            // Name and location may hold HTML and are shown as plain text; a null or blank
		            // value hides its view.
		            if (nome != null && nome.trim().length() > 0) {
		            	tvNomeSessione.setText(Html.fromHtml(nome).toString());
						tvNomeSessione.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		            } else {
		            	tvNomeSessione.setVisibility(View.GONE);
		            }
		            if (location != null && location.trim().length() > 0) {
		            	tvLocation.setText(Html.fromHtml(location).toString());
		            	tvLocation.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		            } else {
		            	tvLocation.setVisibility(View.GONE);
		            }
		            sessionView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
				            // Reads back the tags set above instead of loop variables. A null
				            // object means the lookup failed, and the tap is ignored.
				            long typeMyAgenda = (Long) v.getTag(R.id.my_agenda_object_type);
				            Object myAgendaObj = v.getTag(R.id.my_agenda_object_ref);
				            if (myAgendaObj == null) {
				            	return;
				            } else if (typeMyAgenda == 2) {
				            	Utility.showBookingSessionView(MyAgendaActivity.this, ((SessioneCheckin) myAgendaObj).getId());
				            } else if (typeMyAgenda == 1){
				            	Appuntamento app = ((Appuntamento) myAgendaObj);
								String body = null;
								if (app.getDettaglio() != null) {
									if (Html.fromHtml(app.getDettaglio()).toString().trim().length() > 5) {
										body = app.getDettaglio().trim();
									}
								}								
								// Without a detail longer than 5 characters, tapping an
								// appointment does nothing.
								if (body != null) {
						        	Intent intent = new Intent(MyAgendaActivity.this, MessaggioActivity.class);
						            // The subject falls back to the appointment text when the
						            // title is null.
						            intent.putExtra("subject", app.getTitolo() == null ? app.getTesto() : app.getTitolo());
						            intent.putExtra("body", body);
									// If findTipoOggetto throws, or returns null so that isRating
									// throws, only the rating id is skipped; the message still
									// opens.
									try {
										TipoOggetto tipoOggetto = ApplicationData.findTipoOggetto(app.getIdTipoOggetto());
										if (tipoOggetto.isRating()) {
											intent.putExtra("idAppuntamento", app.getId());
										}
									} catch (Exception e) {
										// ce lo aspettiamo
									}
						        	startActivity(intent);
								}
				            }

						}
		            });
		            
		            llMyAgendaRowSessions.addView(sessionView);
				}
			    // Applied after all session children are added, so their text also gets the cell
			    // text colour.
			    Utility.setViewGroupTextColor((ViewGroup) view, ThemeSettings.Cell.textColor());
			}
			return view;
		}
		
		@Override
		public int getCount() {
			return mData.size();
		}

	}
	// usiamo una classe di comodo
	private class MyAgendaViewAdapterItem {
		/**
		 * Start date of the session that created the group; findItem compares only its year, month
		 * and day.
		 */
		private Date groupDate;
		private List<MyAgendaView> sessions;

		public MyAgendaViewAdapterItem() {
			sessions = new ArrayList<MyAgendaView>();
		}
		public Date getGroupDate() {
			return groupDate;
		}

		public void setGroupDate(Date value) {
			groupDate = value;
		}

		public List<MyAgendaView> getSessions() {
			return sessions;
		}

		public void addSession(MyAgendaView session) {
			sessions.add(session);
		}
	}
	// ci interessa sapere l'intervallo di date per il raggruppamento
	private class MyAgendaViewAdapterList extends ArrayList<MyAgendaViewAdapterItem> {

		/**
		 * Linear scan comparing yyyyMMdd strings in the default time zone, so any two times on the
		 * same calendar day match. Returns null when no group shares the day, and formats the
		 * argument again on each pass.
		 */
		public MyAgendaViewAdapterItem findItem(Date date) {

			DateFormat df = new SimpleDateFormat("yyyyMMdd"); 
			String date1;
			String date2;
			
			for (int i = 0; i<size(); i++) {
				date1 = df.format(this.get(i).getGroupDate());
				date2 = df.format(date);
				if (date1.equals(date2)) {
					return this.get(i);
				}
			}

			return null;
		}

		/**
		 * Appends without checking for an existing group; groupSessions calls it only after
		 * findItem returns null, which keeps one group per day.
		 */
		public MyAgendaViewAdapterItem addItem(Date date) {
			MyAgendaViewAdapterItem item = new MyAgendaViewAdapterItem();
			item.setGroupDate(date);
			this.add(item);
			return item;
		}

		
	}
}

/*
 * Shows a list of content objects in one of three modes picked from intent extras: stored
 * bookmarks, every object of one type sorted by a field flagged in the data, or an explicit
 * comma-separated id list. Whichever list results is handed to Utility.buildObjectList, which
 * returns the ListView whose TypefacedDynamicAdapter the search box filters. In bookmark mode a
 * long press marks rows and collects their ids in mBookmarksId, and the delete icon removes each
 * one from storage and from the adapter, then empties the selection. A GoogleApiClient built in
 * onCreate is connected in onStart and disconnected in onStop around the App Indexing start and
 * end calls.
 */
package com.raltalix.quavovel.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.FsEntry;
import com.raltalix.quavovel.domain.models.TipoOggetto;
import com.raltalix.quavovel.synchro.IoUtils;
import com.raltalix.quavovel.synchro.PositionPreserveMap;
import com.raltalix.quavovel.ui.adapters.TypefacedDynamicAdapter;
import com.raltalix.quavovel.ui.components.fontawesome.TextAwesome;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OggettoListaActivity extends DeaActivity {

    /**
     * Set from Utility.buildObjectList; the search and delete handlers cast its adapter to
     * TypefacedDynamicAdapter.
     */
    private ListView lv = null;
    private LinearLayout ll;
    private GoogleApiClient client;
    /**
     * Ids picked by long press, either an object Id or a repository path. The list is created only
     * in bookmarks(), so it exists only in bookmark mode, the only mode that registers the
     * long-press listener.
     */
    private List<String> mBookmarksId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_oggetto_list);
        this.ll =(LinearLayout) this.findViewById(R.id.llOggettoListaBody);
        if (ApplicationData.ID_EVENTO() == 356) {
            findViewById(R.id.tv_nota).setVisibility(View.VISIBLE);
        }
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
        try {
            long idTipoOggetto = 0;
            List<Map<String, Object>> oggetti = null;

            TipoOggetto tipo = null;
            // The "bookmarks" extra wins whenever it is present, whatever its value; otherwise a
            // positive IdTipoOggetto selects type mode, and anything else falls through to the
            // idList mode.
            if (getIntent().getStringExtra("bookmarks") != null) {
                oggetti = bookmarks();
                if (oggetti == null) {
                    return;
                }
            } else {
                idTipoOggetto = getIntent().getLongExtra("IdTipoOggetto", 0);
                if (idTipoOggetto > 0) {
                    tipo = ApplicationData.findTipoOggetto(idTipoOggetto);
                    // If the type is unknown, the screen stays empty.
                    if (tipo == null) {
                        return;
                    }
                    TextView tvTitolo = (TextView) this.findViewById(R.id.tvTitoloList);
                    tvTitolo.setText(tipo.getNomeTipoOggetto());
                    tvTitolo.setTag("@@titolo");
                    oggetti = tipo.getOggetti();
                    // Sort field and direction come from the first object's "ordineLista" flag
                    String sortField = "Id";
                    boolean sortAsc = true;
                    if (oggetti.size() > 0) {
                        Map<String, Object> o = oggetti.get(0);
                        // Flag keys look like "field@@ordineLista". The first true one in key-set
                        // order gives the field (the text before "@@") and reads its
                        // "field@@tipoOrdinamento". For example, "Nome@@ordineLista" true with
                        // "Nome@@tipoOrdinamento" = "DESC" sorts by Nome, descending. With no flag
                        // set, rows sort by "Id", ascending.
                        for (String key : o.keySet()) {
                            if (key.contains("ordineLista") && ((Boolean) o.get(key)) == true) {
                                sortField = key.substring(0, key.indexOf("@@"));
                                // Any value other than "ASC", compared ignoring case, gives
                                // descending order.
                                sortAsc = o.get(sortField + "@@tipoOrdinamento").toString().equalsIgnoreCase("ASC");
                                break;
                            }
                        }
                    }
                    final String field = sortField;
                    final boolean asc = sortAsc;
                    Collections.sort(oggetti, new Comparator<Map<String, Object>>() {

                        @Override
                        public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
                            int result = 0;
                            // For event 111, rows are always ordered by their COGNOME text,
                            // ascending, and the flagged field is ignored.
                            if (ApplicationData.ID_EVENTO() == 111L) {
                                String cognome = lhs.get("COGNOME").toString();
                                String cognome2 = rhs.get("COGNOME").toString();
                                result = cognome.compareTo(cognome2);
                            } else {
                                try {
                                    Object valueLhs = lhs.get(field);
                                    Object valueRhs = rhs.get(field);
                                    // Only the left value's type picks the branch. Numbers compare
                                    // through BigDecimal built from their strings, so a Long 10
                                    // and a Double 9.5 give 10 > 9.5. Text compares by character,
                                    // so "10" sorts before "9".
                                    if (valueLhs instanceof Number) {
                                        BigDecimal v1 = new BigDecimal(valueLhs.toString());
                                        BigDecimal v2 = new BigDecimal(valueRhs.toString());
                                        result = asc ? v1.compareTo(v2) : v2.compareTo(v1);
                                    } else {
                                        result = asc ? valueLhs.toString().compareTo(valueRhs.toString()) : valueRhs.toString().compareTo(valueLhs.toString());
                                    }
                                } catch (Throwable e) {
                                    // Any failure, such as a missing field or a right value that
                                    // is not numeric, makes the pair equal. Collections.sort is
                                    // stable, so such rows keep their relative input order.
                                    result = 0;
                                }
                            }
                            return result;
                        }
                    });
                } else {
                    String ids = getIntent().getStringExtra("idList");
                    if (getIntent().getStringExtra("titolo") != null) {
                        TextView tvTitolo = (TextView) this.findViewById(R.id.tvTitoloList);
                        tvTitolo.setText(getIntent().getStringExtra("titolo"));
                        tvTitolo.setTag("@@titolo");
                    }
                    oggetti = new ArrayList<Map<String, Object>>();
                    String[] arrIds = ids.split(",");
                    // Ids are looked up in the order given, so the list follows the idList order.
                    // A non-numeric id throws NumberFormatException, which the outer catch turns
                    // into the download_error toast.
                    for (String sId : arrIds) {
                        long id = Long.parseLong(sId);
                        oggetti.add(ApplicationData.findOggetto(id));
                    }
                }
            }

            // The font is applied to the whole window here; rows changed later by a long press are
            // re-fonted in that handler.
            Utility.setAppFont((ViewGroup) findViewById(android.R.id.content).getRootView(), this);

            // idTipoOggetto is still 0 in bookmark and idList modes.
            lv = Utility.buildObjectList(this, ll, oggetti, idTipoOggetto, true, false);
            if (getIntent().getStringExtra("bookmarks") != null) {
                lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        // The row map is stored as the image's tag while the image is hidden and a
                        // check icon is shown in its place.
                        ImageView iv = (ImageView) view.findViewById(R.id.ivDinamicRow);
                        view.findViewById(R.id.rlivDinamicRow).setVisibility(View.VISIBLE);
                        findViewById(R.id.llDelete).setVisibility(View.VISIBLE);
                        iv.setVisibility(View.GONE);
                        iv.setTag(parent.getItemAtPosition(position));
                        TextAwesome ta = ((TextAwesome) view.findViewById(R.id.ivFaIcon));
                        ta.setText(R.string.fa_check_square_o);
                        ta.setVisibility(View.VISIBLE);
                        Map<String, Object> obj = (Map<String, Object>) parent.getItemAtPosition(position);
                        Object bookmarkId = obj.get("Id");
                        // Repository rows built in bookmarks() carry Id 0, so for them the path in
                        // "fabipdf" is recorded instead; that is the same value deleteBookmark and
                        // deleteItem then receive.
                        if (bookmarkId == null || bookmarkId.toString().equalsIgnoreCase("0")) {
                            bookmarkId = obj.get("fabipdf");
                        }
                        mBookmarksId.add("" + bookmarkId);
                        Utility.setAppFont((ViewGroup) view, OggettoListaActivity.this);
                        // Returning true consumes the long press, so the row's normal click does
                        // not also fire.
                        return true;
                    }
                });
            }

            final EditText et = (EditText) this.findViewById(R.id.etSearch);
            // Search is hidden for lists of 10 rows or fewer, and always for type 6585 in event
            // 386; the watcher is attached either way.
            if (oggetti.size() <= 10) {
                et.setVisibility(View.GONE);
            }
            if (ApplicationData.ID_EVENTO() == 386 && tipo != null && tipo.getIdTipoOggetto() == 6585) {
                et.setVisibility(View.GONE);
            }
            et.addTextChangedListener(new TextWatcher() {

                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                public void afterTextChanged(Editable s) {
                    ((TypefacedDynamicAdapter) lv.getAdapter()).getFilter().filter(s);
                }
            });


            findViewById(R.id.ivDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OggettoListaActivity.this.findViewById(R.id.llDelete).setVisibility(View.GONE);

                    // Each selected id is handled on its own, so a failure is logged and the loop
                    // moves on to the next one.
                    for (String id : mBookmarksId) {
                        try {
                            // Numeric ids are objects, anything else is a repository entry
                            String tipo = "Repository";
                            long idOggetto = 0;
                            try {
                                idOggetto = Long.parseLong(id);
                            } catch (Exception e) {
                            }
                            // Zero, negative and non-numeric ids all stay "Repository"; for
                            // example "12" becomes "Oggetto" and "docs/a.pdf" stays "Repository".
                            if (idOggetto > 0) {
                                tipo = "Oggetto";
                            }
                            IoUtils.deleteBookmark(tipo, id);

                            TypefacedDynamicAdapter ad = (TypefacedDynamicAdapter) lv.getAdapter();
                            ad.deleteItem(id);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    TypefacedDynamicAdapter ad = (TypefacedDynamicAdapter) lv.getAdapter();
                    // Setting the same adapter again makes the ListView rebuild its rows after the
                    // deletions.
                    lv.setAdapter(ad);
                    // Emptied so the next long-press selection starts fresh.
                    mBookmarksId.clear();
                }
            });

        } catch (Exception e) {
            // Any failure during setup is logged and reported with the download_error toast; views
            // set up before the failure stay as they are.
            e.printStackTrace();
            Utility.showToast(this, getString(R.string.download_error));
        }

    }

    @Override
    public boolean showHeaderImage() {
        return true;
    }

    /**
     * Sets the bookmarks title, creates the selection list, and turns each stored bookmark into a
     * row map. "Oggetto" bookmarks resolve to the current objects by id, and any other kind is
     * treated as a repository path.
     */
    public List<Map<String, Object>> bookmarks() {
        mBookmarksId = new ArrayList<>();
        TextView tvTitolo = (TextView) this.findViewById(R.id.tvTitoloList);
        tvTitolo.setText(getString(R.string.bookmarks));
        tvTitolo.setTag("@@titolo");

        List<Map<String, Object>> bookmarks = IoUtils.readBookmarks();
        List<Map<String, Object>> oggetti = new ArrayList<>();
        for (Map<String, Object> b : bookmarks) {
            if (b.get("tipo").equals("Oggetto")) {
                long id = Long.parseLong("" + b.get("id"));
                // An item no longer in the event's content is left out of the list.
                Map<String, Object> oggetto = ApplicationData.findOggetto(id);
                if (oggetto != null)
                    oggetti.add(oggetto);
            } else {
                final String pdf = "" + b.get("id");
                // With a repository, a row is built by hand: the title comes from the first
                // matching FsEntry's description, Id is 0L, and the "@@" keys give per-field
                // display flags that hide the path field from preview.
                PositionPreserveMap<String, Object> obj = new PositionPreserveMap<>();
                if (ApplicationData.getRepository() != null) {
                    List<FsEntry> fs = ApplicationData.findFsEntry(pdf);
                    if (fs != null && fs.size() > 0) {
                        obj.put("titolo", fs.get(0).getDescrizione());
                        obj.put("Id", 0L);
                        obj.put("titolo@@titolo", true);
                        obj.put("titolo@@preview", true);
                        obj.put("titolo@@allineamento", "L");
                        obj.put("titolo@@type", "TESTO");
                        obj.put("fabipdf@@preview", false);
                        obj.put("fabipdf@@invisible", true);
                        obj.put("fabipdf", pdf);
                    }
                    // The map is added even when no entry matched, in which case it has no fields.
                    oggetti.add(obj);
                } else if (ApplicationData.getOggetti() != null) {
                    // The labeled break stops both loops at the first match, so each path bookmark
                    // adds at most one object.
                    cerca: for (Map<String, Object> o : ApplicationData.getOggetti()) {
                        for (String key : o.keySet()) {
                            Object value = o.get(key);
                            // Without a repository, the first object with any field value ending
                            // in the bookmarked path is used, then the next bookmark is read.
                            if (value.toString().endsWith(pdf)) {
                                oggetti.add(o);
                                break cerca;
                            }
                        }
                    }
                }
            }
        }
        return oggetti;
    }

    @Override
    public void onBackPressed() {
        // When the screen was opened with "fromLogin", back opens HomeActivity without calling
        // super or finish, so this screen is not closed here.
        if (getIntent().getBooleanExtra("fromLogin", false)) {
            startActivity(new Intent(this, HomeActivity.class));
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds the view action reported to the App Indexing API.
     */
    public Action getIndexApiAction() {
        // Called from both onStart and onStop; each call builds an Action with the same name and
        // URL, so the start and end reports refer to the same page.
        Thing object = new Thing.Builder()
                .setName("OggettoLista Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The client is built at the start of onCreate, before any early return.
        client.connect();
        // Connect comes before the start call, and onStop reverses the order with end before
        // disconnect.
        AppIndex.AppIndexApi.start(client, getIndexApiAction());

    }

    @Override
    public void onStop() {
        super.onStop();

        AppIndex.AppIndexApi.end(client, getIndexApiAction());

        client.disconnect();
    }

}

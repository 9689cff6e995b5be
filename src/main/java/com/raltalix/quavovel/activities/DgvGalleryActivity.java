/*
 * Shows either a list of photo galleries or the photo grid of one gallery, depending on the
 * ID_GALLERY extra read in onCreate. With no positive gallery id, it loads all galleries through
 * EvtGalleryService, keeps those whose IdTipoOggetto equals the ID_TO extra, and passes them to
 * mostraGallerie. Tapping a gallery starts this same activity again with the gallery id and its
 * description as title. With a gallery id, it loads that gallery's items through
 * EvtGalleryItemService and passes them to mostraFoto, whose grid opens ImageViewActivity on the
 * large images. Each load shows one wait dialog, which the handler's complete callback dismisses.
 */
package com.raltalix.quavovel.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.TaskCompleteHandler;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.EvtGallery;
import com.raltalix.quavovel.domain.models.EvtGalleryItem;
import com.raltalix.quavovel.domain.models.TipoOggetto;
import com.raltalix.quavovel.domain.services.EvtGalleryItemService;
import com.raltalix.quavovel.domain.services.EvtGalleryService;
import com.raltalix.quavovel.ui.adapters.TypefacedSimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Photo gallery module: the galleries of the module "ID_TO" (its IdTipoOggetto); a gallery opens
 * this screen again with "ID_GALLERY" and "titolo", showing its photos, and a photo opens the
 * image viewer on the gallery's large photos.
 */
public class DgvGalleryActivity extends DeaActivity {

    /**
     * Extra key used both by the sender in mostraGallerie and by the reader in onCreate, so the
     * second launch finds the id under the same name.
     */
    private static final String ID_GALLERY = "ID_GALLERY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_gallery);

        TextView tvTitolo = (TextView) findViewById(R.id.tvTitoloList);
        tvTitolo.setTag("@@titolo");
        Utility.setAppFont((ViewGroup) findViewById(android.R.id.content).getRootView(), this);

        final ProgressDialog progress = Utility.showWaitDialog(this, true);
        // A missing extra reads as 0, so a launch without a chosen gallery takes the gallery-list
        // branch, and any positive id switches to the photo grid.
        long idGallery = getIntent().getLongExtra(ID_GALLERY, 0);
        if (idGallery > 0) {
            tvTitolo.setText(getIntent().getStringExtra("titolo"));
            getQuavovelContext().getDomainService(EvtGalleryItemService.class).loadFromIdGallery(idGallery,
                    new TaskCompleteHandler<List<EvtGalleryItem>>() {
                        @Override
                        protected void success(List<EvtGalleryItem> result) {
                            // A null result becomes an empty list, so mostraFoto shows the empty
                            // label instead of calling size() on null.
                            mostraFoto(result != null ? result : new ArrayList<EvtGalleryItem>());
                        }

                        @Override
                        protected void failure(Exception e) {
                            Utility.traceAndNotifyError(DgvGalleryActivity.this, e);
                        }

                        @Override
                        protected void complete() {
                            progress.dismiss();
                        }
                    });
        } else {
            // Without ID_TO this is 0, and then only galleries whose IdTipoOggetto is 0 pass the
            // filter below.
            final long idTo = getIntent().getLongExtra("ID_TO", 0);
            TipoOggetto to = ApplicationData.findTipoOggetto(idTo);
            if (to != null)
                tvTitolo.setText(to.getNomeTipoOggetto());
            getQuavovelContext().getDomainService(EvtGalleryService.class).load(new TaskCompleteHandler<List<EvtGallery>>() {
                @Override
                protected void success(List<EvtGallery> result) {
                    List<EvtGallery> gallerie = new ArrayList<EvtGallery>();
                    if (result != null) {
                        for (EvtGallery g : result) {
                            // Galleries of every module arrive together; for example, with ID_TO 7
                            // and galleries of types 7, 3 and 7, the two of type 7 remain in
                            // server order.
                            if (g.getIdTipoOggetto() == idTo)
                                gallerie.add(g);
                        }
                    }
                    mostraGallerie(gallerie);
                }

                @Override
                protected void failure(Exception e) {
                    Utility.traceAndNotifyError(DgvGalleryActivity.this, e);
                }

                @Override
                protected void complete() {
                    progress.dismiss();
                }
            });
        }
    }

    private void mostraGallerie(final List<EvtGallery> gallerie) {
        // The empty label and the list are toggled separately, so an empty result still makes the
        // list visible, just with no rows.
        findViewById(R.id.tvGalleriaVuota).setVisibility(gallerie.isEmpty() ? View.VISIBLE : View.GONE);

        List<Map<String, Object>> righe = new ArrayList<Map<String, Object>>();
        for (EvtGallery g : gallerie) {
            Map<String, Object> riga = new HashMap<String, Object>();
            riga.put("descrizione", g.getDescription());
            riga.put("icon-fa", R.string.fa_picture_o);
            righe.add(riga);
        }
        ListView lv = (ListView) findViewById(R.id.lvGallerie);
        lv.setVisibility(View.VISIBLE);
        lv.setAdapter(new TypefacedSimpleAdapter(this, righe, R.layout.com_raltalix_simple_row_layout,
                new String[] { "descrizione" }, new int[] { R.id.tvSimpleDescrizione }));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions map one to one onto gallerie, because righe was built from it in the
                // same order with nothing skipped.
                EvtGallery g = gallerie.get(position);
                Intent i = new Intent(DgvGalleryActivity.this, DgvGalleryActivity.class);
                i.putExtra(ID_GALLERY, g.getId());
                i.putExtra("titolo", g.getDescription());
                startActivity(i);
            }
        });
    }

    private void mostraFoto(final List<EvtGalleryItem> foto) {
        findViewById(R.id.tvGalleriaVuota).setVisibility(foto.isEmpty() ? View.VISIBLE : View.GONE);

        // Filled once from the large-image URLs in the same order as foto, so one grid position
        // indexes both the adapter and this array.
        final String[] urls = new String[foto.size()];
        for (int i = 0; i < foto.size(); i++)
            urls[i] = foto.get(i).getImgUrlLg();

        // three photos a row, a sixth of the screen high, as in the Flickr grid
        final Point schermo = Utility.getDisplaySize(this);
        final DisplayImageOptions options = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY).build();
        GridView gv = (GridView) findViewById(R.id.gvFoto);
        gv.setVisibility(View.VISIBLE);
        gv.setAdapter(new ArrayAdapter<EvtGalleryItem>(this, 0, foto) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView iv = (ImageView) convertView;
                if (iv == null) {
                    iv = new ImageView(DgvGalleryActivity.this);
                    // The cell height is a sixth of the screen height; for example, a 1920 px
                    // screen gives 320 px cells, and the width follows the grid's column width.
                    iv.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, schermo.y / 6));
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                // A recycled cell still shows its previous photo, so the placeholder is set before
                // each asynchronous load replaces it.
                iv.setImageResource(R.drawable.wait);
                iv.setContentDescription(getItem(position).getTitle());
                // The grid loads the small image URL, while the viewer later receives the large
                // ones through urls.
                ImageLoader.getInstance().displayImage(Utility.drawableUrl(getItem(position).getImgUrlSm()), iv, options);
                return iv;
            }
        });
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(DgvGalleryActivity.this, ImageViewActivity.class);
                // The viewer gets both the tapped URL and the whole gallery, so it opens on that
                // photo and can swipe through the rest.
                i.putExtra("image", urls[position]);
                i.putExtra("urls", urls);
                startActivity(i);
            }
        });
    }
}

/*
 * Builds one single-key row map per ListItem for TypefacedSimpleAdapter. A tap returns the
 * ListItem at the same position, which works because rows and items are built in the same order.
 */
package com.raltalix.quavovel.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.ListItem;
import com.raltalix.quavovel.ui.adapters.TypefacedSimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Generic list picker: shows the "items" extra (ListItem values) under the "title" extra (a string
 * resource id) and returns the chosen ListItem as extra "data" with RESULT_OK. Back cancels.
 */
public class PopupListActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_popuplist);

        // 0 means no title extra, and the layout's own title text stays.
        int title = getIntent().getIntExtra("title", 0);
        if (title != 0)
            ((TextView) findViewById(R.id.tvTitoloPopup)).setText(title);

        // With no "items" extra the list is empty, so the click handler can never reach items.get
        // on null.
        final ArrayList<ListItem> items = getIntent().getParcelableArrayListExtra("items");
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        if (items != null) {
            for (ListItem i : items) {
                Map<String, Object> row = new HashMap<String, Object>();
                row.put("descrizione", i.getValue());
                data.add(row);
            }
        }

        ListView lv = (ListView) findViewById(R.id.lvPopup);
        lv.setAdapter(new TypefacedSimpleAdapter(this, data, R.layout.com_raltalix_simple_row_layout,
                new String[]{"descrizione"}, new int[]{R.id.tvSimpleDescrizione}));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                // position indexes items directly, because there is exactly one row per item.
                result.putExtra("data", items.get(position));
                setResult(RESULT_OK, result);
                finish();
            }
        });

        // The app font is applied last, once every view of the screen exists.
        Utility.setAppFont((ViewGroup) findViewById(android.R.id.content).getRootView(), this);
    }
}

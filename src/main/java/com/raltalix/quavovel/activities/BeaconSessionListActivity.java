/*
 * Lists the active beacon check-in sessions, for logged-in users only: otherwise it sends the user
 * to a login screen, passing its own class name, and closes. Each session becomes a map row whose
 * descrizione is shown. On a tap, the row's idSessione is read back to open that session's status
 * screen.
 */
package com.raltalix.quavovel.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.raltalix.quavovel.ConfigConstants;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.SessioneCheckin;
import com.raltalix.quavovel.ui.adapters.TypefacedSimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Active beacon check-in sessions; a tap opens the session's status (BeaconLoginStatusActivity).
 */
public class BeaconSessionListActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The status screen needs the logged-in user: log in first, then come back here.
        if (ApplicationData.USER_FULL() == null) {
            Intent i;
            // QR code login, social login or new-user sign-up, any one of them, selects
            // SigninActivity. With none of them, the plain LoginActivity is used.
            if (ConfigConstants.USE_QRCODE_LOGIN || ConfigConstants.USE_SOCIAL_LOGIN || ConfigConstants.ALLOW_NEW_USER)
                i = new Intent(this, SigninActivity.class);
            else
                i = new Intent(this, LoginActivity.class);
            i.putExtra("clazz", BeaconSessionListActivity.class.getName());
            startActivity(i);
            // Finishing and returning before setContentView leaves no half-built list behind the
            // login screen.
            finish();
            return;
        }

        setContentView(R.layout.com_raltalix_beaconsessionlist);
        findViewById(R.id.tvTitoloList).setTag("@@titolo");

        // Only descrizione is bound to a view; icon-fa and idSessione ride along in the row map.
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        for (SessioneCheckin s : ApplicationData.getSessioniAttiveCheckinBeacon()) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("descrizione", s.getNome());
            item.put("icon-fa", R.string.fa_check_square_o);
            item.put("idSessione", s.getId());
            data.add(item);
        }

        ListView lv = (ListView) findViewById(R.id.lvSessioni);
        // With no active sessions, the list shows tvNessunaSessione instead.
        lv.setEmptyView(findViewById(R.id.tvNessunaSessione));
        lv.setAdapter(new TypefacedSimpleAdapter(this, data, R.layout.com_raltalix_simple_row_layout,
                new String[]{"descrizione"}, new int[]{R.id.tvSimpleDescrizione}));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String, Object> row = (Map<String, Object>) parent.getItemAtPosition(position);
                Intent intent = new Intent(BeaconSessionListActivity.this, BeaconLoginStatusActivity.class);
                // Unboxes the id that was stored under idSessione when the rows were built.
                long idSessione = (Long) row.get("idSessione");
                intent.putExtra("idSessione", idSessione);
                startActivity(intent);
            }
        });

        Utility.setAppFont((ViewGroup) findViewById(android.R.id.content).getRootView(), this);
    }
}

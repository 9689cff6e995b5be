package com.raltalix.quavovel.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.SessioneCheckin;

/**
 * The staff member picks check-in or check-out for the chosen session before scanning badges. The
 * choice is stored for DeaActivity.performCheckIn; the result carries the reader's filter and the
 * session name back to DeaActivity, which then opens the QR reader.
 */
public class CheckInMovementsActivity extends DeaActivity {

    /**
     * Defaults to "" so the result always carries a session name, even if the session is missing
     * or unnamed.
     */
    private String sessionName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_checkinmovements);

        SessioneCheckin s = ApplicationData.findSessioneCheckin(getQuavovelContext().getPrefHelper().checkInSessionId());
        if (s != null && s.getNome() != null)
            sessionName = s.getNome();
        ((TextView) findViewById(R.id.tvSessione)).setText(sessionName);

        Utility.setAppFont((ViewGroup) findViewById(android.R.id.content).getRootView(), this);
    }

    public void checkInAction(View v) {
        movimentoScelto(true);
    }

    public void checkOutAction(View v) {
        movimentoScelto(false);
    }

    private void movimentoScelto(boolean isCheckIn) {
        // The choice is saved before the result is set, so DeaActivity.performCheckIn reads it
        // when scanning starts.
        getQuavovelContext().getPrefHelper().isCheckInMovement(isCheckIn);
        Intent data = new Intent();
        // The filter comes back exactly as received; it is null if the caller sent none.
        data.putExtra("CHECK_IN_FILTER", getIntent().getStringExtra("CHECK_IN_FILTER"));
        data.putExtra("CHECK_IN_SESSION_NAME", sessionName);
        // Leaving with Back instead sends no data and Android's default cancelled result.
        setResult(RESULT_OK, data);
        finish();
    }
}

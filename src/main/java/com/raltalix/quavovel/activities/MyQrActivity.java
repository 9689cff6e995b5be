/*
 * Shows a QR code for the current user, with their name, company and role, on a white background
 * with black text. onCreate starts an AsyncTask that shows a wait dialog, makes the bitmap off the
 * main thread and puts it in ivQrCode. Meanwhile the user details are filled at once from
 * ApplicationData. The dialog is held in a field so onDestroy can dismiss it.
 */
package com.raltalix.quavovel.activities;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.EvtUser;

public class MyQrActivity extends DeaActivity {

    /**
     * Set in onPreExecute, which AsyncTask runs on the calling thread inside execute() in
     * onCreate, so it exists by the time onDestroy runs.
     */
    private ProgressDialog progress;

    @Override
    protected String getEventBackgroundUrl() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_myqr);

        TextView tvTitolo = (TextView) findViewById(R.id.tvTitoloList);
        TextView tvFullName = (TextView) findViewById(R.id.tvFullName);
        TextView tvAzienda = (TextView) findViewById(R.id.tvAzienda);
        TextView tvRuolo = (TextView) findViewById(R.id.tvRuolo);

        AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected void onPreExecute() {
                progress = ProgressDialog.show(MyQrActivity.this, MyQrActivity.this.getString(R.string.app_name), MyQrActivity.this.getString(R.string.please_wait));
            }

            @Override
            protected Bitmap doInBackground(Void... params) {
                return Utility.generateMyQrCode(MyQrActivity.this);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                progress.dismiss();

                ImageView ivQrCode = (ImageView) MyQrActivity.this.findViewById(R.id.ivQrCode);
                // The bitmap is set exactly as returned, including null.
                ivQrCode.setImageBitmap(result);
            }
        };
        task.execute();

        EvtUser user = ApplicationData.USER_FULL();
        // Each detail line is hidden when its value is null or empty, and all three are hidden
        // when there is no user.
        if (user != null) {
            if (user.getFullName() != null && !user.getFullName().isEmpty()) {
                tvFullName.setText(user.getFullName());
            } else {
                tvFullName.setVisibility(View.GONE);
            }
            if (user.getAzienda() != null && !user.getAzienda().isEmpty()) {
                tvAzienda.setText(user.getAzienda());
            } else {
                tvAzienda.setVisibility(View.GONE);
            }
            if (user.getRuolo() != null && !user.getRuolo().isEmpty()) {
                tvRuolo.setText(user.getRuolo());
            } else {
                tvRuolo.setVisibility(View.GONE);
            }

        } else {
            tvFullName.setVisibility(View.GONE);
            tvAzienda.setVisibility(View.GONE);
            tvRuolo.setVisibility(View.GONE);
        }

        // Set after the content view so the screen shows white with black text, whatever colours
        // the theme gives.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        tvTitolo.setTextColor(Color.BLACK);
        tvFullName.setTextColor(Color.BLACK);
        tvAzienda.setTextColor(Color.BLACK);
        tvRuolo.setTextColor(Color.BLACK);


    }

    @Override
    public void onDestroy() {
        // the wait dialog goes with the screen, also while the code is still being made
        progress.dismiss();
        super.onDestroy();
    }

}

package com.raltalix.quavovel.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvezo.pushnotifications.PushManager;
import com.garvezo.pushnotifications.dto.PushMessage;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.ui.components.RatingView;
import com.raltalix.quavovel.ui.components.StatsManager;

import java.util.Date;

/**
 * Un messaggio: "subject" e "body" (HTML); con "idAppuntamento" si puo' valutare l'appuntamento;
 * "HIDE_MENU_BUTTON" nasconde il menu (aperto da una notifica).
 */
public class MessaggioActivity extends DeaActivity {

    /**
     * Segna letto il messaggio push (sul server tramite la libreria push, e nell'oggetto, cosi' la
     * lista lo mostra letto) e ne restituisce il testo in HTML per l'extra "body": data di invio,
     * variabili utente sostituite, a capo del testo semplice come &lt;br/&gt;.
     */
    public static String readAndFormatMessage(Context ctx, PushMessage message) {
        // Only an unread message is stamped. The local read date is set even when the push library
        // is not initialized.
        if (!message.isRead()) {
            message.setReadOn(new Date());
            if (PushManager.libraryInitialized())
                PushManager.provider().setPushMessageAsReadAsync(message);
        }

        String testo = Utility.replaceUserVars(ctx, ApplicationData.USER_FULL(), message.getText());
        // Text with no tag-like "<x" or "</" is treated as plain. For example, "Ciao\nA domani"
        // becomes "Ciao<br/>A domani", while text with a tag keeps its newlines. (?s) lets the
        // match span lines.
        if (!testo.matches("(?s).*<[a-zA-Z/][^>]*>.*"))
            testo = testo.replace("\n", "<br/>");

        if (message.getCreatedAt() != null) {
            String data = DateFormat.getDateFormat(ctx).format(message.getCreatedAt()) + ", "
                    + DateFormat.getTimeFormat(ctx).format(message.getCreatedAt());
            // The date is added after the check so its own tags don't make plain text count as
            // HTML.
            testo = "<small>" + ctx.getString(R.string.inviato_il) + ": " + data + "</small><br/><br/>" + testo;
        }
        return testo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_messaggio);

        TextView tvTitolo = (TextView) findViewById(R.id.tvTitolo);
        TextView tvTesto = (TextView) findViewById(R.id.tvTesto);

        String subject = getIntent().getStringExtra("subject");
        // Subject tags are stripped to plain text. The body keeps its spans so its links stay
        // clickable.
        tvTitolo.setText(subject != null ? Html.fromHtml(subject).toString() : "");

        String body = getIntent().getStringExtra("body");
        tvTesto.setText(body != null ? Html.fromHtml(body) : "");
        tvTesto.setMovementMethod(LinkMovementMethod.getInstance());

        long idAppuntamento = getIntent().getLongExtra("idAppuntamento", 0);
        // 0, including a missing extra, means no rating.
        if (idAppuntamento != 0) {
            LinearLayout llMessaggio = (LinearLayout) findViewById(R.id.llMessaggio);
            llMessaggio.addView(new RatingView(this, idAppuntamento, StatsManager.StatsType.AGENDA));
        }
    }

    @Override
    protected void onActionBarBuildComplete(ViewGroup actionBar) {
        super.onActionBarBuildComplete(actionBar);
        if (getIntent().getBooleanExtra("HIDE_MENU_BUTTON", false))
            actionBar.findViewById(R.id.menu_button).setVisibility(View.GONE);
    }
}

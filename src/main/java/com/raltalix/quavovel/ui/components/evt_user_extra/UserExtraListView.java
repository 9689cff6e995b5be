/*
 * Shows a choice field as a read-only text box with a list button that opens a dialog of allowed
 * values. The values come from the parameter's default value, read as a JSON array. A tap writes
 * the chosen text into the box, and the text watcher installed by the base init then stores it in
 * the model. Typing is disabled, so the dialog is the only way to change the value.
 */
package com.raltalix.quavovel.ui.components.evt_user_extra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.google.gson.JsonArray;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.EvtUserExtra;
import com.raltalix.quavovel.domain.models.ParametriEvtUser;
import com.raltalix.quavovel.gateways.WebApiGateway;
import com.raltalix.quavovel.ui.components.fontawesome.TextAwesome;

public class UserExtraListView extends UserExtraStringView {
    /**
     * Dialog fragment listing plain strings. The title, items and listener must be set before it
     * is shown, and the listener receives the index of the tapped item.
     */
    public static class ListPickerFragment extends DialogFragment {

        private DialogInterface.OnClickListener listener;
        private String startItem;
        private String title;
        private String[] items;

        public ListPickerFragment() {
        }

        public void setItems(String[] items) {
            this.items = items;
        }

        public void setStartItem(String value) {
            startItem = value;
        }

        public void setTitle(String value) {
            title = value;
        }

        public void setOnClickListener(DialogInterface.OnClickListener listener) {
            this.listener = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title)
                    .setItems(items, listener);
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    public UserExtraListView(Context context) {
        super(context);
    }

    public UserExtraListView(Context context, EvtUserExtra evtUserExtra, ParametriEvtUser parametriEvtUser) {
        super(context, evtUserExtra, parametriEvtUser);
    }

    public UserExtraListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View createEditorView() {
        int w = LayoutParams.MATCH_PARENT;
        int h = LayoutParams.WRAP_CONTENT;
        RelativeLayout.LayoutParams mainLayoutParams = new RelativeLayout.LayoutParams(w, h);
        mainLayoutParams.setMargins(0, 0, 0, 0);

        RelativeLayout main = new RelativeLayout(getContext());
        main.setClickable(false);

        // The base class keeps this inner EditText as its editor, so setText still reaches it
        // through the wrapper.
        EditText editText = (EditText) super.createEditorView();
        editText.setClickable(false);
        editText.setFocusable(false);
        // Disabled so the text can only come from the list dialog.
        editText.setEnabled(false);

        // A square wrap-content button placed over the right end of the box, centred vertically
        // and 2 dp from the edge.
        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(h, h);
        buttonLayoutParams.setMarginEnd(Math.round(2 * Utility.getDensity(null)));
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        buttonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_END);

        final int padding = Math.round(6.0f * Utility.getDensity(null));
        TextAwesome btnList = null;
        // Without edit permission no button is added, so the value cannot be changed.
        if (editable()) {
            btnList = new TextAwesome(getContext());
            btnList.setClickable(true);
            btnList.setText(R.string.fa_list);
            btnList.setTextColor(ThemeSettings.Cell.textColor());
            btnList.setGravity(Gravity.CENTER);
            btnList.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            btnList.setPadding(padding, padding, padding, padding);
            btnList.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showListPicker();
                }
            });
        }

        main.addView(editText);
        if (btnList != null) {
            main.addView(btnList);
            btnList.setLayoutParams(buttonLayoutParams);
        }
        main.setLayoutParams(mainLayoutParams);

        return main;
    }

    private void showListPicker() {
        // Expects a JSON array of objects that each hold a string under Valore; for example,
        // [{"Valore":"Red"},{"Valore":"Blue"}] gives the items Red and Blue.
        JsonArray defaultValues = WebApiGateway.gson().fromJson(defaultValue(), JsonArray.class);
        final String[] valuesArray = new String[defaultValues.size()];
        for (int i = 0; i < valuesArray.length; i++) {
            valuesArray[i] = defaultValues.get(i).getAsJsonObject().get("Valore").getAsString();
        }

        ListPickerFragment newFragment = new ListPickerFragment();
        // The title is the label, so a required field shows its trailing asterisk.
        newFragment.setTitle(label());
        newFragment.setItems(valuesArray);
        newFragment.setStartItem(value());
        newFragment.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With the items above, tapping index 1 sets Blue as the text. No setValue call is
                // needed, because the watcher attached in init stores it; that watcher is present
                // whenever this button exists.
                setText(valuesArray[which]);
            }
        });

        // The context must be an Activity, because the fragment manager is taken from it.
        newFragment.show(((Activity) getContext()).getFragmentManager(), "datePicker");
    }
}

package com.raltalix.quavovel.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

/**
 * Dialog with a multi-line text box, prefilled with the fragment's tag (the text given to show).
 * The listener gives the title and gets the text on OK; OK closes the dialog unless
 * onDialogPositiveClick returns true.
 */
public class EditMultilineDialogFragment extends DialogFragment {

    public interface DialogListener {
        String getDialogTitle();

        boolean onDialogPositiveClick(String value);

        void onDialogNegativeClick();
    }

    private DialogListener listener;

    /**
     * DialogFragment needs a public no-argument constructor to be recreated by the framework.
     */
    public EditMultilineDialogFragment() {
    }

    /**
     * Must be set before the dialog is created, as onCreateDialog calls it at once.
     */
    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText editText = new EditText(getActivity());
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editText.setMinLines(3);
        // A null tag leaves the box empty.
        editText.setText(getTag());

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(listener.getDialogTitle())
                .setView(editText)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // The dialog closes on Cancel whatever the listener does.
                        listener.onDialogNegativeClick();
                    }
                })
                .create();

        // The OK button is wired after show, so that its click does not always dismiss.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Returning true keeps the dialog open with its text, e.g. for input to be
                        // corrected.
                        if (!listener.onDialogPositiveClick(editText.getText().toString()))
                            dismiss();
                    }
                });
            }
        });
        return dialog;
    }
}

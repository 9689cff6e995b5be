package com.raltalix.quavovel.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/**
 * The note editor of a contact: it opens on the current note (the tag) and OK hands back the
 * edited text, then closes.
 */
@RunWith(RobolectricTestRunner.class)
public class EditMultilineDialogFragmentTest {

    @Test
    public void opensOnTheNoteAndOkReturnsTheEditedText() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        final StringBuilder saved = new StringBuilder();
        EditMultilineDialogFragment fragment = new EditMultilineDialogFragment();
        fragment.setListener(new EditMultilineDialogFragment.DialogListener() {
            @Override
            public String getDialogTitle() {
                return "Nota per Mario Rossi";
            }

            @Override
            public boolean onDialogPositiveClick(String value) {
                saved.append(value);
                return false;
            }

            @Override
            public void onDialogNegativeClick() {
            }
        });
        fragment.show(activity.getFragmentManager(), "vecchia nota");
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, "vecchia nota", View.FIND_VIEWS_WITH_TEXT);
        EditText editText = (EditText) found.get(0);
        assertEquals("vecchia nota", editText.getText().toString());

        editText.setText("vecchia nota\nda richiamare");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("vecchia nota\nda richiamare", saved.toString());
        assertFalse(dialog.isShowing());
    }
}

/*
 * Builds a vertical form row for one EvtUserExtraView: a label over an editor whose text is seeded
 * from the model and written back to it on every change. Only the constructor that takes the model
 * runs init; the others leave the model null, and any later helper call would then throw. init
 * calls createEditorView, setText and setSingleLine in that order, so subclasses can swap the
 * editor or adjust it after init. setText and setSingleLine cast the editor to EditText, so an
 * override of createEditorView that returns another view must override them too.
 */
package com.raltalix.quavovel.ui.components.user_extra_views;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.EvtUserExtraView;

public class UserExtraStringView extends LinearLayout {
    /**
     * Static, so it is shared by every instance and holds the density of whichever activity ran
     * init last; createEditorView reads it only after init has set it.
     */
    private static float density = 1;
    private EvtUserExtraView evtUserExtraView;

    // label del campo
    private TextView textView;

    // componente di editing
    private View editorView;

    public UserExtraStringView(Context context) {
        super(context);
    }

    public UserExtraStringView(Context context, EvtUserExtraView evtUserExtraView) {
        super(context);
        this.evtUserExtraView = evtUserExtraView;
        init();
    }

    public UserExtraStringView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserExtraStringView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // metodi helper

    protected String label() {
        return evtUserExtraView.getLabel();
    }

    protected String value() {
        return evtUserExtraView.getValue();
    }

    protected long id() {
        return evtUserExtraView.getId();
    }

    protected boolean editable() {
        return evtUserExtraView.canEdit();
    }

    protected boolean required() {
        return evtUserExtraView.isRequired();
    }

    private void init() {
        // The context must be an Activity, or this cast throws ClassCastException.
        density = Utility.getDensity((Activity) getContext());
        final int w = ViewGroup.LayoutParams.MATCH_PARENT;
        final int h = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Sizes are given in dp and scaled to pixels: at density 2, mTop is 20 px and mBottom 10
        // px; at 1.5 they are 15 and 8 (7.5 rounds up).
        final int mTop = Math.round(10 * density);
        final int mBottom = Math.round(5 * density);
        final Drawable gd = ThemeSettings.Cell.getBackgroundDrawable();
        final LayoutParams thisLayoutParams = new LayoutParams(w, h);
        thisLayoutParams.setMargins(0, mTop, 0, 0);
        final LayoutParams labelLayoutParams = new LayoutParams(w, h);
        labelLayoutParams.setMargins(0, 0, 0, mBottom);
        // stili e contenuti della linear layout esterna
        setOrientation(VERTICAL);
        setLayoutParams(thisLayoutParams);
        // inserisce la label
        textView = new TextView(getContext());
        textView.setText(label());
        textView.setLayoutParams(labelLayoutParams);
        // inserice il campo di edit
        editorView = createEditorView();
        // setBackground exists only from API 16 (Jelly Bean); older devices go through
        // setBackgroundDrawable instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            editorView.setBackground(gd);
        } else {
            editorView.setBackgroundDrawable(gd);
        }
        // The text watcher is already attached at this point, so seeding the editor also fires
        // setValue and writes the value back into the model.
        setText(value());
        setSingleLine(true);
        Utility.setTextViewColor(textView, ThemeSettings.textColorDefault());
        // aggiunge la label e il componente di editing
        addView(textView);
        addView(editorView);
    }

    protected View createEditorView() {
        final int p = Math.round(10 * density);
        final EditText editor = new EditText(getContext());
        // A field that cannot be edited is still shown and filled by setText, only disabled.
        editor.setEnabled(editable());
        editor.setPadding(p, p, p, p);
        // ascolta il componente di editing per aggiornare l'oggetto evtUserExtraView
        editor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The whole current text, not just the changed span, replaces the model value on
                // each edit; required() is not checked here.
                setValue(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        Utility.setTextViewColor(editor, ThemeSettings.Cell.textColor());
        return editor;
    }

    /**
     * Assumes createEditorView returned an EditText.
     */
    protected void setText(String value) {
        ((EditText) editorView).setText(value);
    }

    protected void setValue(String value) {
        evtUserExtraView.setValue(value);
    }

    protected void setSingleLine(boolean value) {
        ((EditText) editorView).setSingleLine(value);
    }
}

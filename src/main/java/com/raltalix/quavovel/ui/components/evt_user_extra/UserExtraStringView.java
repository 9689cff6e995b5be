/*
 * Base editor for one user extra: a vertical block with a label above a single-line text box,
 * bound to an extra and its display parameters. init builds the layout and calls createEditorView,
 * which subclasses override to wrap or replace the editor. setText and setValue keep what is
 * displayed separate from what is stored in the model. Edits reach the model through a text
 * watcher that marks the extra as changed.
 */
package com.raltalix.quavovel.ui.components.evt_user_extra;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.EvtUserExtra;
import com.raltalix.quavovel.domain.models.ParametriEvtUser;

public class UserExtraStringView extends LinearLayout {
    /**
     * Shared by all instances and refreshed by each init; createEditorView reads it for padding.
     */
    private static float density = 1;
    private TextView textView;
    private EvtUserExtra evtUserExtra;
    private ParametriEvtUser parametriEvtUser;
    /**
     * Always the EditText itself, even when a subclass returns a wrapper from createEditorView,
     * since setText and setSingleLine cast it.
     */
    private View editorView;
    private boolean isChanged;

    public UserExtraStringView(Context context) {
        super(context);
    }

    /**
     * Only this constructor binds data and builds the view; the other constructors leave it empty.
     */
    public UserExtraStringView(Context context, EvtUserExtra evtUserExtra, ParametriEvtUser parametriEvtUser) {
        super(context);

        this.evtUserExtra = evtUserExtra;
        this.parametriEvtUser = parametriEvtUser;
        isChanged = false;

        init();
    }

    public UserExtraStringView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserExtraStringView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Required fields get a trailing asterisk, so a label Email becomes Email*.
     */
    protected String label() {
        String label = parametriEvtUser.getLabel();
        if (required())
            label = label + "*";

        return label;
    }

    protected String value() {
        return evtUserExtra.getValue();
    }

    protected String defaultValue() {
        return parametriEvtUser.getDefaultValue();
    }

    protected long id() {
        return evtUserExtra.getId();
    }

    protected boolean editable() {
        return parametriEvtUser.isCanEdit();
    }

    protected boolean required() {
        return parametriEvtUser.isRequired();
    }

    protected void init() {
        // The context must be an Activity.
        density = Utility.getDensity((Activity) getContext());
        int orientation;
        int w = LayoutParams.MATCH_PARENT;
        int h = LayoutParams.WRAP_CONTENT;
        int mTop = Math.round(10.0f * density);
        int mBottom = Math.round(5.0f * density);
        Drawable gd = ThemeSettings.Cell.getBackgroundDrawable();

        LayoutParams thisLayoutParams = new LinearLayout.LayoutParams(w, h);
        thisLayoutParams.setMargins(0, mTop, 0, 0);
        LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(w, h);
        labelLayoutParams.setMargins(0, 0, 0, mBottom);

        orientation = VERTICAL;
        setOrientation(orientation);
        setLayoutParams(thisLayoutParams);

        textView = new TextView(getContext());
        textView.setText(label());
        textView.setLayoutParams(labelLayoutParams);

        // Must run before setText and setSingleLine, which need editorView to be set.
        View v = createEditorView();
        v.setBackground(gd);

        // The initial value is set before the watcher is attached, so loading does not mark the
        // extra as changed.
        setText(value());

        // UserExtraTextView turns this off again after construction to allow multi-line input.
        setSingleLine(true);
        if (parametriEvtUser.isCanEdit())
            ((EditText) editorView).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Every change, whether typed or set through setText, goes to the model.
                    setValue(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

        Utility.setTextViewColor(textView, ThemeSettings.textColorDefault());
        addView(textView);
        addView(v);
    }

    protected View createEditorView() {
        int p = Math.round(10.0f * density);
        int w = LayoutParams.MATCH_PARENT;
        int h = LayoutParams.WRAP_CONTENT;

        LayoutParams editorLayoutParams = new LinearLayout.LayoutParams(w, h);
        EditText editor = new EditText(getContext());
        editor.setEnabled(editable());
        editor.setPadding(p, p, p, p);
        editor.setLayoutParams(editorLayoutParams);
        editor.setBackgroundColor(Color.TRANSPARENT);

        // Masks the text when the extra's profile field is flagged as a password.
        if (evtUserExtra.getProfileField().isPassword()) {
            editor.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        Utility.setTextViewColor(editor, ThemeSettings.Cell.textColor());

        editorView = editor;
        return editor;
    }

    public void setText(String value) {
        ((EditText) editorView).setText(value);
    }

    /**
     * Writes the stored value and flags the extra as changed. Subclasses call it directly when the
     * stored text differs from the displayed one.
     */
    protected void setValue(String value) {
        evtUserExtra.setValue(value);
        evtUserExtra.setIsChanged(true);
    }

    protected void setSingleLine(boolean value) {
        ((EditText) editorView).setSingleLine(value);
    }

}

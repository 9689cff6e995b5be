/*
 * Describes one navigation drawer row: icon, text, tag, current flag and badge number, set through
 * chainable setters that return this. getView inflates the row layout and shows or hides the icon
 * and text from that data. It colours both grey, then attaches this object to the view as its tag.
 * Subclasses override getView to add to the row built here.
 */
package com.raltalix.quavovel.ui.adapters.navigation;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.ui.components.fontawesome.TextAwesome;

public class NavigationButtonData {
	/**
	 * Activity the row was created for, exposed through getActivity.
	 */
	private Activity mActivity;
	/**
	 * String resource id of the icon glyph; zero means no icon.
	 */
	private int mIcon;
	private String mText;
	/**
	 * Identity object that isCurrent(tag, data) compares against.
	 */
	private Object mTag;
	private boolean mIsCurrent;
	private int mBadgeNumber;
			
	public NavigationButtonData(Activity caller) {
		super();
		mActivity = caller;
		mIcon = 0;
		mText = "";
		mTag = null;
		mIsCurrent = false;
		mBadgeNumber = 0;
	}	
	
	public int getBadgeNumber() {
		return mBadgeNumber;
	}
	
	public NavigationButtonData setBadgeNumber(int value) {
		mBadgeNumber = value;
		return this;
	}

	public int getIcon() {
		return mIcon;
	}
	
	public NavigationButtonData setIcon(int icon) {
		mIcon = icon;
		return this;
	}
	
	public String getText() {
		return mText;
	}
	
	public NavigationButtonData setText(String text) {
		mText = text;
		return this;
	}
	
	public Object getTag() {
		return mTag;
	}
	
	public NavigationButtonData setTag(Object tag) {
		mTag = tag;
		return this;
	}
	
	public boolean isCurrent() {
		return mIsCurrent;
	}
	
	public NavigationButtonData setIsCurrent(boolean value) {
		mIsCurrent = value;
		return this;
	}
	
	/**
	 * Compares by reference, so two equal but distinct tag objects, for example two separate equal
	 * Strings, do not count as current.
	 */
	public static boolean isCurrent(final Object tag, final NavigationButtonData buttonData) {
		return buttonData.getTag() == tag;
	}

	public Activity getActivity() {
		return mActivity;
	}
	
    public boolean hasIcon() {
    	// The icon is a string resource whose text is drawn by TextAwesome, so zero is the only
    	// "no icon" value.
    	return mIcon != 0;
    }
    
    public boolean hasText() {
    	// null, "" and "   " all count as having no text.
    	return mText != null && !mText.trim().isEmpty();
    }
    
    /**
     * The base row does not handle clicks and returns false.
     */
    public boolean onClick() {
    	return false;
    }

	public View getView(LayoutInflater inflater, Resources resources, int resourceId) {
		final View v = inflater.inflate(resourceId, null);
		
		TextAwesome icon = (TextAwesome)v.findViewById(R.id.left_drawer_icon_item);
		TextView text = (TextView)v.findViewById(R.id.left_drawer_text_item);
		
        // Resources.getString resolves mIcon, so a non-zero value must be a valid string id.
        if (hasIcon()) {
        	icon.setText(resources.getString(getIcon()));
        	icon.setVisibility(View.VISIBLE);
        } else {
        	// With no icon, the text gets a left margin equal to the icon's width so it lines up
        	// with rows that do show an icon; the cast needs the text's parent to be a
        	// LinearLayout.
        	LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) text.getLayoutParams();
        	lp.setMargins(icon.getLayoutParams().width, 0, 0, 0);        	
        	icon.setVisibility(View.GONE);
        }

        if (hasText()) {
        	text.setText(getText());
        	text.setVisibility(View.VISIBLE);
        } else {
        	text.setVisibility(View.GONE);
        }
        
        int textColor =  Color.parseColor("#555555");
        icon.setTextColor(textColor);
		text.setTextColor(textColor);
		
		Utility.setTextViewTypeface(text);
		
		// Storing this object as the view tag lets code that only holds the view get back to its
		// row data.
		v.setTag(this);
		return v;
	}
}

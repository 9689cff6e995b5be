/*
 * Puts a red round badge with the pending-messages count on a navigation drawer row. The row is
 * first built by the parent getView. If the push library is initialized, the count is then
 * requested asynchronously, and the callback draws the badge onto the already returned view. So
 * the badge can appear after the row is shown.
 */
package com.raltalix.quavovel.ui.adapters.navigation;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.garvezo.pushnotifications.PushManager;
import com.garvezo.pushnotifications.callbacks.AsyncCallback;
import com.garvezo.pushnotifications.dto.MessagesCount;
import com.raltalix.quavovel.FontSettings;
import com.raltalix.quavovel.R;

public class MessagesButtonData extends NavigationButtonData {


	public MessagesButtonData(Activity caller) {
		super(caller);
	}
	
	@Override
	public View getView(LayoutInflater inflater, Resources resources, int resourceId) {
		final View v = super.getView(inflater, resources, resourceId);
		// Without an initialized push library, no count is requested and the row is returned
		// without a badge.
		if (PushManager.libraryInitialized()) {
			PushManager.provider().getMessagesPendingCountAsync(new AsyncCallback<MessagesCount>() {
				
				@Override
				public void done(MessagesCount result) {
					// Only a positive messages count touches the badge; a zero count leaves the
					// badge view as it was inflated.
					if (result.messages > 0) {
						ImageView badge = (ImageView)v.findViewById(R.id.left_drawer_badge_item);
						
						// The builder is sized from the badge's layout params, so the drawn circle
						// matches the space the layout reserves for the badge.
						TextDrawable.IBuilder mDrawableBuilder = TextDrawable.builder(FontSettings.getFontNormal())
								.beginConfig()
									.width(badge.getLayoutParams().width)
									.height(badge.getLayoutParams().height)
									.textColor(Color.WHITE)
									.bold()
									.withBorder(1, Color.RED, Color.RED)
								.endConfig()
								.round();
						
						
						String text = String.valueOf(result.messages);
						// Counts are capped for display: 42 shows "42", while 150 shows "99+".
						if (result.messages > 99)
							text = "99+";
						
						TextDrawable drawable = mDrawableBuilder.build(text, 0 );
						badge.setImageDrawable(drawable);
						badge.setVisibility(View.VISIBLE);
					}
				}
			});
		}
		
		return v;
	}
}

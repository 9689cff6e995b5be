/*
 * Puts a red round badge with the pending chats count on a navigation drawer row. The row is first
 * built by the parent getView. If the push library is initialized, the same pending-count request
 * used for messages is made asynchronously. Its chats field then drives a badge drawn onto the
 * returned view after the row may already be visible.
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

public class NetworkingButtonData extends NavigationButtonData {
	public NetworkingButtonData(Activity caller) {
		super(caller);
	}

	@Override
	public View getView(LayoutInflater inflater, Resources resources, int resourceId) {
		final View v = super.getView(inflater, resources, resourceId);
		// If the push library is not initialized, no request is made and the row has no badge.
		if (PushManager.libraryInitialized()) {
			PushManager.provider().getMessagesPendingCountAsync(new AsyncCallback<MessagesCount>() {

				@Override
				public void done(MessagesCount result) {
					// Only a positive chats count changes the badge; zero leaves the badge view as
					// inflated.
					if (result.chats > 0) {
						ImageView badge = (ImageView)v.findViewById(R.id.left_drawer_badge_item);

						// Badge size comes from the badge view's layout params, so the round
						// drawable fills exactly the reserved slot.
						TextDrawable.IBuilder mDrawableBuilder = TextDrawable.builder(FontSettings.getFontNormal())
								.beginConfig()
									.width(badge.getLayoutParams().width)
									.height(badge.getLayoutParams().height)
									.textColor(Color.WHITE)
									.bold()
									.withBorder(1, Color.RED, Color.RED)
								.endConfig()
								.round();


						String text = String.valueOf(result.chats);
						// Display cap: 7 chats shows "7", while 250 shows "99+".
						if (result.chats > 99)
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

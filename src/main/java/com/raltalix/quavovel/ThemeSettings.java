/*
 * Derives UI colours and rounded background drawables from hex colour strings on the Evento
 * returned by ApplicationData.evento(), falling back to fixed Android colours when no Evento is
 * loaded or a string is blank or unparsable. Every accessor calls evento() afresh, so results
 * follow whichever Evento is current; only the corner radius is cached, in a static field filled
 * on first use. The nested groups share parseColor for fallback parsing, darkColorOf and
 * lightColorOf for shading, and getGradientDrawable for the rounded shape. Buttons take their
 * colours from ActionBar, and Chat's send area uses the action bar fill.
 */
package com.raltalix.quavovel;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.Evento;

public final class ThemeSettings {

	/**
	 * -1 is a sentinel meaning the dimension has not been read yet; cornerRadius() replaces it on
	 * first call.
	 */
	private static float _cornerRadius = -1f;

	private static Evento evento() {
		return ApplicationData.evento();
	}

	/**
	 * Any string that Color.parseColor rejects, like null or empty input, yields defaultColor, so
	 * callers never see a parse exception.
	 */
	private static int parseColor(String color, int defaultColor) {
		try {
			if (color != null && !color.isEmpty()) {
				return Color.parseColor(color);
			}
		} catch (Exception e) {}
		return defaultColor;
	}

	public static Drawable getGradientDrawable(int fillColor) {
		// A transparent fill returns null instead of a shape, so callers get no drawable for
		// colours that resolved to "none".
		if (fillColor == Color.TRANSPARENT) return null;
		GradientDrawable gd = new GradientDrawable();
		gd.setCornerRadius(cornerRadius());
		gd.setColor(fillColor);
		return gd;
	}

	/**
	 * Keeps alpha and scales each channel by 0.7 with rounding, e.g. 200 becomes 140; transparent
	 * passes through unchanged.
	 */
	private static int darkColorOf(int color) {
		if (color == Color.TRANSPARENT) return color;
		int alpha = Color.alpha(color);
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);

		float scale = 0.7f;
		r = Math.round(r * scale);
		g = Math.round(g * scale);
		b = Math.round(b * scale);


		return Color.argb(alpha, r, g, b);
	}

	private static int lightColorOf(int color) {
		if (color == Color.TRANSPARENT) return color;
		// White cannot get lighter, so it goes straight to darkColorOf: 255 * 0.7 = 178.5 rounds
		// to 179 per channel.
		if (color == Color.WHITE) return darkColorOf(color);
		int alpha = Color.alpha(color);
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);

		// Each channel is multiplied by 1.1, e.g. 200 becomes 220; any channel above 232 rounds
		// past 255.
		float scale = 1.1f;
		r = Math.round(r * scale);
		g = Math.round(g * scale);
		b = Math.round(b * scale);

		// a channel would overflow: darken instead of lightening
		if (r > 255 || g > 255 || b > 255)
			return darkColorOf(color);

		return Color.argb(alpha, r, g, b);
	}

	/**
	 * getDimension returns pixels for the current display; ApplicationData.APPLICATION is
	 * dereferenced here, so it must be set before the first call.
	 */
	public static float cornerRadius() {
		if (_cornerRadius == -1f)
			_cornerRadius = ApplicationData.APPLICATION.getResources().getDimension(R.dimen.corner_radius);
		return _cornerRadius;
	}

	public static int textColorDefault() {
		return parseColor(textColorHexDefault(), Color.BLACK);
	}

	public static String textColorHexDefault() {
		String defaultColorHex = "#000000";
		// Falls back to black when there is no Evento or its font colour is null or empty; any
		// other string is returned as is, even if it will not parse.
		if (evento() == null || evento().getFontColor() == null || evento().getFontColor().isEmpty()) {
			return defaultColorHex;
		}
		return evento().getFontColor();
	}

	public static int textFillColor() {
		if (evento() == null) return Color.TRANSPARENT;
		// With no Evento or an unusable background text colour the result is transparent, which
		// makes getTextBackgroundDrawable return null.
		return parseColor(evento().getBgTextColor(), Color.TRANSPARENT);
	}

	public static Drawable getTextBackgroundDrawable() {
		return getGradientDrawable(textFillColor());
	}

	public static class Buttons {

		public static int fillColorDefault(int alpha) {

			// Below full opacity, light gray's channels are rebuilt with the given alpha, e.g. 128
			// gives argb(128, 204, 204, 204); 255 or more returns LTGRAY itself.
			return (alpha < 255)
					? Color.argb(alpha,
					Color.red(Color.LTGRAY),
					Color.green(Color.LTGRAY),
					Color.blue(Color.LTGRAY))
					: Color.LTGRAY;
		}

		public static int fillColorDefault() {
			return fillColorDefault(255);
		}

		/**
		 * Button colours are the action bar colours, so a transparent top bar also gives a null
		 * button background.
		 */
		public static int fillColor() {
			return ActionBar.fillColor();
		}

		public static int textColorDefault() {
			return Color.DKGRAY;
		}

		public static int textColor() {
			return ActionBar.textColor();
		}

		public static Drawable getBackgroundDrawableDefault() {
			return getGradientDrawable(fillColorDefault());
		}

		public static Drawable getBackgroundDrawable() {
			return getGradientDrawable(fillColor());
		}

	}

	public static class Chat {

		public static int background() {
			// Chat colours are fixed and do not depend on the Evento.
			return Color.parseColor("#f7f7f7");
		}

		public static int sentItemsFillColor() {
			return Color.parseColor("#cefaff");
		}

		public static int receivedItemsFillColor() {
			return Color.parseColor("#efefef");
		}

		public static int textColor() {
			return Color.rgb(0x66, 0x74, 0x86);
		}

		public static Drawable getEditTextBackgroundDrawable() {
			return getGradientDrawable(Color.WHITE);
		}

		public static Drawable getLayoutSendBackgroundDrawable() {
			return getGradientDrawable(ThemeSettings.ActionBar.fillColor());
		}

	}

	public static class Cell {

		public static int fillColor() {
			// Light gray applies only when no Evento exists; with one, a missing or invalid cell
			// colour gives transparent. Any non-transparent result, including the gray, gets alpha
			// 180, e.g. #FF0000 becomes argb(180, 255, 0, 0).
			int color = Color.LTGRAY;
			if (evento() != null)
				color = parseColor(evento().getBgCellColor(), Color.TRANSPARENT);
			if (color != Color.TRANSPARENT)
				color = Color.argb(180, Color.red(color), Color.green(color), Color.blue(color));
			return color;
		}

		public static int fillColorDark() {
			return darkColorOf(fillColor());
		}
		public static int fillColorLight() {
			return lightColorOf(fillColor());
		}

		public static int textColor() {
			int color = Color.DKGRAY;
			if (evento() == null) return color;
			String hex = evento().getCellFontColor();
			// The cell font colour falls back to the general font colour, and dark gray is used if
			// that one does not parse either.
			if (hex == null || hex.isEmpty()) hex = evento().getFontColor();
			return parseColor(hex, color);
		}

		public static int textColorAlpha() {
			int color = Color.DKGRAY;
			if (evento() == null) return color;
			String hex = evento().getCellFontColor();
			if (hex == null || hex.isEmpty()) hex = evento().getFontColor();
			color = parseColor(hex, color);
			// Same lookup as textColor, then the colour is made partly transparent with alpha 180.
			return Color.argb(180, Color.red(color), Color.green(color), Color.blue(color));
		}

		public static String textColorHex() {
			if (evento() == null) return String.format("#%06X", 0x444444);
			String hex = evento().getCellFontColor();
			if (hex == null|| hex.isEmpty()) hex = evento().getFontColor();
			return hex;
		}

		public static Drawable getBackgroundDrawable() {
			return getGradientDrawable(fillColor());
		}

		public static Drawable getBackgroundDrawableDark() {
			return getGradientDrawable(fillColorDark());
		}

	}

	public static class ActionBar {

		public static int fillColor() {
			// No Evento gives light gray, but an Evento without a parsable top bar colour gives
			// transparent, which getBackgroundDrawable turns into null.
			return evento() != null ? parseColor(evento().getTopBar(), Color.TRANSPARENT) : Color.LTGRAY;
		}

		public static int textColor() {
			return evento() != null ? parseColor(evento().getTopBarIconColor(), Color.DKGRAY) : Color.DKGRAY;
		}

		public static int fillColorDark() {
			return darkColorOf(fillColor());
		}
		public static int fillColorLight() {
			return lightColorOf(fillColor());
		}

		public static Drawable getBackgroundDrawable() {
			return getGradientDrawable(fillColor());
		}

	}

}

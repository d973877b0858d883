/*
 * Hands out the two Roboto typefaces from one shared, lazily created instance, and caches each
 * asset path's Typeface in a map after the first load. setContext must run before a font is asked
 * for. Until then, each call returns the system fallback and caches nothing, so a later call made
 * with a context still loads the asset.
 */
package com.syvavio.android.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Typefaces loaded from the assets by file name, each loaded once. A font missing from the
 * assets, or asked for before a context is set, falls back to the system typeface.
 */
public class FontManager {
	private static final Logger logger = LoggerFactory.getLogger(FontManager.class);
	private static final String ROBOTO_REGULAR = "fonts/Roboto-Regular.ttf";
	private static final String ROBOTO_BOLD = "fonts/Roboto-Bold.ttf";

	private static FontManager instance = null;

	private Context context;
	private Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

	public static FontManager getInstance() {
		synchronized (FontManager.class) {
			if (instance == null) {
				instance = new FontManager();
			}
		}
		return instance;
	}

	private FontManager() {
	}

	public synchronized void setContext(Context context) {
		// Keeps the application context rather than the caller's, so an activity passed here is
		// not held by the singleton.
		this.context = context.getApplicationContext();
	}

	public Typeface getTypefaceRobotoRegular() {
		return getTypeface(ROBOTO_REGULAR, Typeface.DEFAULT);
	}

	public Typeface getTypefaceRobotoBold() {
		return getTypeface(ROBOTO_BOLD, Typeface.DEFAULT_BOLD);
	}

	private synchronized Typeface getTypeface(String assetPath, Typeface fallback) {
		Typeface typeface = typefaces.get(assetPath);
		if (typeface == null && context != null) {
			try {
				typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
			} catch (RuntimeException e) {
				logger.warn("Font {} not found, using the system font", assetPath);
				// The fallback is cached under the asset path, so a missing font is tried and
				// logged only once.
				typeface = fallback;
			}
			typefaces.put(assetPath, typeface);
		}
		return typeface != null ? typeface : fallback;
	}
}

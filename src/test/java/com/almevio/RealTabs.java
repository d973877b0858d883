/*
 * Robolectric shadows that strip the default shadow behaviour from the tab classes, so framework
 * code handles them, and hook LocalActivityManager.startActivity to give each started tab activity
 * its parent.
 */
package com.almevio;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's legacy shadows of TabActivity, ActivityGroup and TabHost keep tabs in a list and
 * start no tab activity. These shadows (robolectric.properties) replace them, so the framework's
 * own tab code runs, and give a tab's activity its parent, as Android does.
 */
public class RealTabs {
	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(ActivityGroup.class)
	public static class Group extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class Tabs extends Group {
	}

	@Implements(LocalActivityManager.class)
	public static class Manager {
		@RealObject
		private LocalActivityManager real;

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			// The @Direct reflector calls the real startActivity, skipping this shadow, so the
			// call does not recurse into itself.
			Window window = reflector(ManagerReflector.class, real).startActivity(id, intent);
			// The manager's private mParent field is read by reflection; it holds the activity
			// that owns the manager.
			Activity parent = ReflectionHelpers.getField(real, "mParent");
			// After this, getParent() in a tab activity returns its TabActivity, which
			// TabView.newShowHideTabThread checks for.
			Shadows.shadowOf(real.getActivity(id)).setParent(parent);
			return window;
		}

		@ForType(LocalActivityManager.class)
		interface ManagerReflector {
			@Direct
			Window startActivity(String id, Intent intent);
		}
	}

	/**
	 * isInAndroidSdk false lets this shadow target a class by name. Answering false keeps every
	 * intent off the sandbox-activity path.
	 */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class Sandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}

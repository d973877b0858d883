/*
 * Sizes the launcher's window to 480 by 800 and draws it into a bitmap that is saved as a PNG
 * under target. It then walks the view tree and prints the text of each visible text view. The
 * stub servers are started inside the test, since the class has no setup method.
 */
package com.jaltavel.sva201;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/** The app's start (README): opens the launcher under Robolectric, saves the screen and prints its texts. Asserts nothing. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		stubs.Servers.startAll();
		SVA200Activity activity = Robolectric.buildActivity(SVA200Activity.class).setup().get();
		View root = activity.getWindow().getDecorView();
		// Layout needs a measure pass first, and EXACTLY forces 480 and 800 whatever size the
		// views ask for.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// Drawing comes after layout, so every view already has its size and position.
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen-login.png");
		// try-with-resources closes the stream even when compress throws.
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to " + png.getAbsolutePath());
		printTexts(root);
	}

	private static void printTexts(View view) {
		// A hidden view's children are skipped as well, because none of them is on screen.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			// An empty field also prints its hint, so blank inputs still show what they ask for.
			TextView text = (TextView) view;
			System.out.println("[" + view.getClass().getSimpleName() + "] " + text.getText()
					+ (text.getText().length() == 0 && text.getHint() != null ? "(hint: " + text.getHint() + ")" : ""));
		}
		// Children are visited depth first, in their order within the group.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}

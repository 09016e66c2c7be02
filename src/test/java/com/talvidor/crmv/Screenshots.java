/*
 * Draws an activity's window into an ARGB_8888 bitmap once the main looper is idle, and writes it
 * as a PNG under target/screenshots, returning that file.
 */
package com.talvidor.crmv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Test helper: draws an activity's window into target/screenshots/NAME.png (needs @GraphicsMode(NATIVE)). */
public final class Screenshots {
	private Screenshots() {
	}

	public static File save(Activity activity, String name) throws IOException {
		// Runs pending main-looper work first, so posted layout and updates show in the drawing.
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		// An unmeasured root reports 0, so 720x1280 is used instead.
		int width = root.getWidth() > 0 ? root.getWidth() : 720;
		int height = root.getHeight() > 0 ? root.getHeight() : 1280;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screenshots");
		dir.mkdirs();
		File png = new File(dir, name + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return png;
	}
}

package com.garrivan.localnews41;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (see README): launches the app as the launcher does, prints what its first screen shows and writes
 * a picture of it to target/start.png. Run with: mvn -B test -Dtest=Start
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppHarness {

	@Test
	public void start() throws Exception {
		LocalNewsActivity main = launch();
		// The decor view is the whole window: title bar, tabs and current tab.
		View screen = main.getWindow().getDecorView();
		System.out.println("City:        " + ((TextView) screen.findViewById(R.id.city)).getText());
		System.out.println("Temperature: " + ((TextView) screen.findViewById(R.id.temperature)).getText());
		TabWidget tabs = main.getTabHost().getTabWidget();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			TextView label = (TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title);
			System.out.println("Tab " + (i + 1) + ":       " + label.getText());
		}
		// A view never measured and laid out has zero size and draws nothing. This fixes it at
		// 480×800 pixels.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		// With GraphicsMode NATIVE, drawing fills real pixels rather than an empty bitmap.
		Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new android.graphics.Canvas(picture));
		// The path is relative to the working directory, and target/ must already exist.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			// PNG is lossless, so the quality value of 100 has no effect.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen:      target/start.png");
	}
}

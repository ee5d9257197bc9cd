/*
 * Walks the first-run path screen by screen rather than asserting anything. It starts the licence
 * intent the launcher issues, agrees, and hands the result back to the launcher by hand; it then
 * captures the main screen the launcher starts, on each of its four tabs. show gives each screen a
 * fixed 480×800 layout, draws it to a PNG named after the step, and prints the texts that collect
 * gathers. collect walks the view tree depth first.
 */
package com.dalrotia.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrotia.system.backup.Device;
import com.dalrotia.system.backup.MainActivity;
import com.dalrotia.system.backup.R;
import com.dalrotia.system.backup.StartLoadingActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): runs the app in its host, Robolectric, as a phone with an SD card,
 * WiFi and a device id, against the management-server stand-in; starts the launcher, agrees to the
 * licence as a user would, visits the tabs, and prints each screen's visible texts and writes a
 * PNG of it to target/screens. Not part of the test suite: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void run() throws Exception {
		Device.setUp();
		StartLoadingActivity start = Robolectric.buildActivity(StartLoadingActivity.class).setup().get();
		Intent licence = Device.next();
		Activity licenceScreen = Device.start(licence);
		show("licence", licenceScreen);
		licenceScreen.findViewById(R.id.agree_button).performClick();
		// Robolectric does not deliver an activity result to the caller by itself, so the launcher
		// is given the licence screen's result explicitly: RESULT_CANCELED, with no data.
		shadowOf(start).receiveResult(licence, Activity.RESULT_CANCELED, null);
		MainActivity main = Device.start(Device.next());
		// The main screen hosts its tabs through a LocalActivityManager; a non-null current id
		// means the first tab has been created.
		Device.waitFor(() -> main.getLocalActivityManager().getCurrentId() != null);
		// A fixed pause, then a wait with an already-true condition, before the first capture is
		// taken.
		Thread.sleep(3000);
		Device.waitFor(() -> true);
		show("backup", main);
		String[] tabs = { "restore", "history", "settings" };
		// ids pairs with tabs by index: rc_ll is captured as restore, fc_ll as history and s_ll as
		// settings.
		int[] ids = { R.id.rc_ll, R.id.fc_ll, R.id.s_ll };
		for (int i = 0; i < tabs.length; i++) {
			View tab = main.findViewById(ids[i]);
			// Each tab is switched by a raw DOWN then UP touch at the view's top-left corner, not
			// by a click.
			tab.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
			tab.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
			Thread.sleep(1500);
			Device.waitFor(() -> true);
			show(tabs[i], main);
		}
	}

	private static void show(String name, Activity screen) throws Exception {
		// The decor view is measured and laid out at exactly 480×800 by hand, so the draw below
		// has a size to render into.
		View root = screen.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		// Drawing into this bitmap gives real pixels because the class runs in Robolectric's
		// NATIVE graphics mode.
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screens/" + name + ".png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// The quality value 100 has no effect for PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		List<String> texts = new ArrayList<String>();
		collect(root, texts);
		System.out.println("== " + name + " (" + screen.getClass().getSimpleName() + ", " + png + ")");
		System.out.println("   " + String.join(" | ", texts));
	}

	private static void collect(View v, List<String> texts) {
		// An invisible or gone view is skipped along with its whole subtree, so texts inside a
		// hidden container are never listed.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// Buttons and EditTexts extend TextView, so their non-empty texts are listed too, in tree
		// order.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			texts.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), texts);
	}
}

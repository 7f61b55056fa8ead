package com.zendenor;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zendenor.ui.other.GuideActivity;

/**
 * The README's start command (mvn -B -q test -Dtest=StartApp): starts the app as its launcher
 * would, against the API replacement, and prints the texts and buttons of the screen that shows.
 */
public class StartApp extends AppTestBase {
	@Test
	public void start() {
		Activity screen = Robolectric.buildActivity(GuideActivity.class).setup().get();
		waitFor(() -> true);
		System.out.println("== " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
	}

	private static void print(View v) {
		if (!v.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String kind = v instanceof Button ? "[button] " : v instanceof EditText ? "[field] " : "";
			String text = t.getText().length() > 0 ? t.getText().toString() : String.valueOf(t.getHint());
			if (!text.equals("null")) {
				System.out.println(kind + text);
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}

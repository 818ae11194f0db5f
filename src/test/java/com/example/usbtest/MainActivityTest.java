package com.example.usbtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.PopupMenu;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private String log(MainActivity activity) {
		return ((EditText) activity.findViewById(R.id.EditText1)).getText().toString();
	}

	@Test
	public void clearEmptiesTheLog() {
		MainActivity activity = start();
		assertTrue(log(activity).contains("garbeno ver:101"));
		activity.findViewById(R.id.button3).performClick();
		assertEquals("", log(activity));
	}

	@Test
	public void optionsMenuComesFromMainMenu() {
		MainActivity activity = start();
		Menu menu = new PopupMenu(activity, activity.findViewById(R.id.button1)).getMenu();
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertNotNull(menu.findItem(R.id.action_settings));
	}
}

/*
 * Starts the app's launcher screen under Robolectric. A NotificationService is created and its
 * binder registered as the answer to bindService for its intent, so Main connects as it would on a
 * device. The start test walks the shown view tree depth-first. It prints each text and the
 * resource name of each image, and for a list only the rows laid out.
 */
package com.n.cylano;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylano.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start: Robolectric hosts the launcher activity Main, and the screen it shows is
 * printed. As Android would, the host creates NotificationService and hands its binder to Main's
 * bindService.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	public static Main launch()
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, NotificationService.class);
		// Any bindService with an intent naming NotificationService gets this binder and
		// component. So this must run before Main is built.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, NotificationService.class),
				Robolectric.buildService(NotificationService.class, intent).create().get().onBind(intent));
		// setup runs Main through its lifecycle to resumed, so its bind and list are in place on
		// return.
		return Robolectric.buildActivity(Main.class).setup().get();
	}
	
	@Test
	public void start()
	{
		print(launch().getWindow().getDecorView());
	}
	
	private static void print(View v)
	{
		if(v instanceof TextView)
			System.out.println(v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		if(v instanceof ImageView && ((ImageView) v).getDrawable() != null)
			System.out.println("ImageView: " + v.getResources().getResourceEntryName(
					shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId()));
		// getChildCount counts only rows laid out on screen, not every item in the adapter.
		if(v instanceof AdapterView)
			System.out.println("ListView: " + ((AdapterView<?>) v).getChildCount() + " rows laid out");
		if(v instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}

/*
 * A JUnit test that prints the text of each TextView on the first screen, depth-first in child
 * order, one per line. It asserts nothing, so it fails only if the launch throws.
 */
package com.melvino.weaponscamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the launcher's part under Robolectric (asks for the app's launch intent and
 * starts that activity), then prints what the first screen shows. Run: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
	@Test
	public void launch() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class is taken from the launch intent rather than named, so a different launcher
		// activity needs no change here.
		Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		print(Robolectric.buildActivity(activity, intent).setup().get().getWindow().getDecorView());
	}

	private static void print(View view)
	{
		// Views that are neither text nor a group print nothing.
		if (view instanceof TextView)
		{
			System.out.println(((TextView) view).getText());
		}
		else if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}

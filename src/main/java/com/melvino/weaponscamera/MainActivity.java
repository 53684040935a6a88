/*
 * Shows the weapon list as the activity's own content. A tap records the weapon's id in the static
 * weaponId and replaces the content with a CameraFragment on the back stack. The activity owns the
 * shared Preferences and ResultDestination, and its public View-taking click handlers pass button
 * taps on to the camera fragment, so they expect it to be showing.
 */
package com.melvino.weaponscamera;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class MainActivity extends Activity
{
	// Weapon ids 1–8 follow this order: 1–3 gun, 4 twin guns, 5–7 machine gun, 8 twin machine guns
	private static final String[] WEAPONS = {"Pistol", "Shotgun", "Revolver", "Twin pistols", "Submachine gun", "Assault rifle", "Machine gun", "Twin submachine guns"};

	public static int weaponId;

	public Preferences preferences;
	public ResultDestination resultDestination;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		preferences = new Preferences(this);
		resultDestination = new ResultDestination(this);

		ListView weaponList = new ListView(this);
		weaponList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, WEAPONS));
		weaponList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Positions start at 0, so Pistol gives weaponId 1 and Twin submachine guns gives
				// 8.
				weaponId = position + 1;
				getFragmentManager().beginTransaction().replace(android.R.id.content, new CameraFragment()).addToBackStack(null).commit();
			}
		});
		setContentView(weaponList);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// The camera screen clears its aim and night vision in onStop, and its view is built again to match
		Fragment fragment = getCameraFragment();
		if (fragment != null)
		{
			// The same fragment instance stays; only its view is destroyed and created again.
			getFragmentManager().beginTransaction().detach(fragment).attach(fragment).commit();
		}
	}

	// Back leaves the camera screen for the list
	@Override
	public void onBackPressed()
	{
		// This is false once the list is showing, and only then does the default Back finish the
		// activity.
		if (!getFragmentManager().popBackStackImmediate())
		{
			super.onBackPressed();
		}
	}

	public CameraFragment getCameraFragment()
	{
		// Null while the list shows, because the list is the content view itself, not a fragment.
		return (CameraFragment) getFragmentManager().findFragmentById(android.R.id.content);
	}

	public Point getScreenSize()
	{
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		return size;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		CameraFragment fragment = getCameraFragment();
		// While the list is showing, the result is dropped.
		if (fragment != null)
		{
			fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	public void onNightVisionClick(View view)
	{
		getCameraFragment().toggleNightVision();
	}

	public void onZoomClick(View view)
	{
		getCameraFragment().toggleAim();
	}

	// An empty "vibro" value means vibration is on
	public void onVibroClick(View view)
	{
		// Toggles between "" and "off": a key never set reads "", so the first tap writes "off".
		preferences.setValue("vibro", preferences.getValue("vibro").equals("") ? "off" : "");
		getCameraFragment().updateVibroButton();
	}

	public void onSaveClick(View view)
	{
		getCameraFragment().requestSave(true);
	}

	public void onShareClick(View view)
	{
		getCameraFragment().requestSave(false);
	}
}

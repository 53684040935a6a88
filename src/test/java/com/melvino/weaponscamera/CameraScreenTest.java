/*
 * Robolectric tests that drive MainActivity as a user would and check what the camera screen
 * shows, plays and writes. start grants runtime permissions and builds the activity, and pick,
 * touch, click and idle replay taps, presses and passing time. Readers return state through
 * shadows (image resource ids, SoundPool playbacks, the vibrator, toasts, started intents) or
 * through the camera fragment's private fields by reflection, so renaming soundPool, cameraHelper,
 * camera or filter breaks the tests.
 */
package com.melvino.weaponscamera;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageRGBFilter;

@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest
{
	private static final String CAMERA = Manifest.permission.CAMERA;
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	private ListView start(String... granted)
	{
		// Permissions are granted before the activity is built, so the camera screen already finds
		// them when it checks.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	// Taps the weapon with that id in the list, lets the camera screen open, then waits out the
	// camera check that comes 500 ms after it resumes
	private void pick(ListView list, int weaponId)
	{
		// Rows and positions start at 0 while weapon ids start at 1, so weapon 6 is row 5.
		list.performItemClick(list.getChildAt(weaponId - 1), weaponId - 1, weaponId - 1);
		// idle(0) runs the fragment transaction, which commit only schedules on the main looper.
		idle(0);
		idle(500);
	}

	private void start(int weaponId, String... granted)
	{
		pick(start(granted), weaponId);
	}

	private void idle(long millis)
	{
		// Advances the looper's clock by millis and runs every task due by then, delayed posts
		// included.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	// A finger down or up at that fraction of the screen's width
	private void touch(int action, float x)
	{
		View root = activity.getWindow().getDecorView();
		// Y is always mid-height. Dispatching to the decor view lets the press reach whichever
		// view takes touches; for example, x 0.25 on a 400-pixel window is 100.
		root.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, root.getWidth() * x, root.getHeight() / 2f, 0));
	}

	private void click(int id)
	{
		activity.findViewById(id).performClick();
	}

	private int image(int id)
	{
		// Gives the drawable resource the image was loaded from, so tests compare R.drawable ids
		// rather than pixels.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private boolean visible(int id)
	{
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private SoundPool soundPool()
	{
		return ReflectionHelpers.getField(activity.getCameraFragment(), "soundPool");
	}

	private int played(int sound)
	{
		return shadowOf(soundPool()).getResourcePlaybacks(sound).size();
	}

	private ShadowVibrator vibrator()
	{
		return shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
	}

	private Camera camera()
	{
		// Null once the helper has released the camera or never opened one.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(activity.getCameraFragment(), "cameraHelper"), "camera");
	}

	private GPUImageFilter filter()
	{
		// A plain GPUImageFilter while no effect is on, and a GPUImageFilterGroup once aim or
		// night vision adds filters.
		return ReflectionHelpers.getField(activity.getCameraFragment().gpuImage, "filter");
	}

	// The picture is taken and saved on other threads; this waits for the toast or the chooser
	private void waitForResult() throws InterruptedException
	{
		// Runs up to 1000 rounds of 10 ms, about 10 seconds, each running what is queued on the
		// main looper, until a toast or a started activity shows up.
		for (int i = 0; i < 1000 && ShadowToast.getLatestToast() == null && shadowOf(activity).peekNextStartedActivity() == null; i++)
		{
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
	}

	private File[] pictures()
	{
		File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), activity.getString(R.string.app_name)).listFiles();
		// listFiles gives null when the folder does not exist yet, as before the first save.
		return files == null ? new File[0] : files;
	}

	@Test
	public void startListsTheWeaponsOpensThePickedOneAndBackReturns()
	{
		ListView list = start();
		assertEquals(8, list.getAdapter().getCount());
		assertEquals("Twin pistols", list.getAdapter().getItem(3));

		pick(list, 6);
		assertEquals(6, MainActivity.weaponId);
		// Weapon 6 is a machine gun: it shows its _1 resting image and the aim button, and only
		// twins show a left weapon.
		assertEquals(R.drawable.gun_6_1, image(R.id.weapon));
		assertTrue(visible(R.id.zoom));
		assertFalse(visible(R.id.weapon_left));

		activity.onBackPressed();
		idle(0);
		assertNull(activity.getCameraFragment());
	}

	@Test
	public void gunShotSoundsVibratesFlashesAndEjectsAShell()
	{
		start(1);
		// A single-shot press gives one sound, a 100 ms vibration, the _2 firing image, the muzzle
		// flash and one shell view.
		touch(MotionEvent.ACTION_DOWN, 0.5f);
		assertEquals(1, played(R.raw.gun_1));
		assertTrue(vibrator().isVibrating());
		assertEquals(100, vibrator().getMilliseconds());
		assertEquals(R.drawable.gun_1_2, image(R.id.weapon));
		assertTrue(visible(R.id.weapon_fire));
		assertEquals(R.drawable.muzzle_1, image(R.id.weapon_fire));
		RelativeLayout bullets = activity.findViewById(R.id.bullets);
		assertEquals(1, bullets.getChildCount());
		touch(MotionEvent.ACTION_UP, 0.5f);
		assertTrue(vibrator().isCancelled());

		// After 200 ms the flash is hidden and the gun rests; the shell view is gone within a
		// further 2000 ms.
		idle(200);
		assertFalse(visible(R.id.weapon_fire));
		assertEquals(R.drawable.gun_1_1, image(R.id.weapon));
		idle(2000);
		assertEquals(0, bullets.getChildCount());
	}

	@Test
	public void machineGunFiresEvery150msUntilReleased()
	{
		start(5);
		// Frames come at their times, so that idling ends while the shots go on
		ShadowChoreographer.setPaused(true);
		touch(MotionEvent.ACTION_DOWN, 0.5f);
		// The press fires once, then each 150 ms tick fires again, giving 2, 3 and 4 plays at 150,
		// 300 and 450 ms.
		for (int tick = 0; tick < 3; tick++)
		{
			idle(150);
			assertEquals(tick + 2, played(R.raw.gun_5));
		}
		assertEquals(R.drawable.muzzle_3, image(R.id.weapon_fire));

		// The tick after release fires once more, then the weapon rests
		touch(MotionEvent.ACTION_UP, 0.5f);
		idle(150);
		// Four plays before release plus the tick after it make 5, and the further 600 ms adds
		// none.
		assertEquals(5, played(R.raw.gun_5));
		assertFalse(visible(R.id.weapon_fire));
		assertEquals(R.drawable.gun_5_1, image(R.id.weapon));
		idle(600);
		assertEquals(5, played(R.raw.gun_5));

		// Pressing again within 150 ms of a release keeps a single repeat
		touch(MotionEvent.ACTION_DOWN, 0.5f);
		touch(MotionEvent.ACTION_UP, 0.5f);
		idle(50);
		touch(MotionEvent.ACTION_DOWN, 0.5f);
		idle(150);
		// Trace: the press gives 6, the press 50 ms after release gives 7 and the one tick at 150
		// ms gives 8; a second timer would add a ninth by 200 ms.
		assertEquals(8, played(R.raw.gun_5));
	}

	@Test
	public void twinWeaponsFireLeftAndRightWithTheirOwnSounds()
	{
		start(4);
		assertFalse(visible(R.id.zoom));
		assertTrue(visible(R.id.weapon_left));

		// A quarter of the width is in the left half: the left gun fires with gun_4_1, and the
		// right-hand image turns to gun_4_3.
		touch(MotionEvent.ACTION_DOWN, 0.25f);
		touch(MotionEvent.ACTION_UP, 0.25f);
		assertEquals(1, played(R.raw.gun_4_1));
		assertEquals(0, played(R.raw.gun_4_2));
		assertEquals(R.drawable.gun_4_2, image(R.id.weapon_left));
		assertTrue(visible(R.id.weapon_fire_left));
		assertEquals(R.drawable.gun_4_3, image(R.id.weapon));

		idle(200);
		assertFalse(visible(R.id.weapon_fire_left));
		assertEquals(R.drawable.gun_4_1, image(R.id.weapon_left));

		touch(MotionEvent.ACTION_DOWN, 0.75f);
		assertEquals(1, played(R.raw.gun_4_2));
		assertEquals(1, played(R.raw.gun_4_1));
		assertEquals(R.drawable.gun_4_4, image(R.id.weapon));
		assertTrue(visible(R.id.weapon_fire));
	}

	@Test
	public void aimZoomsTheCentreAndReturns()
	{
		start(2);
		click(R.id.zoom);
		assertEquals(R.drawable.button_aim_2, image(R.id.zoom));
		assertEquals(R.drawable.gun_2_3, image(R.id.weapon));
		int[] rules = ((RelativeLayout.LayoutParams) activity.findViewById(R.id.weapon).getLayoutParams()).getRules();
		// getRules holds 0 for a rule that is not set, so the aimed weapon is centred and no
		// longer aligned right.
		assertNotEquals(0, rules[RelativeLayout.CENTER_HORIZONTAL]);
		assertEquals(0, rules[RelativeLayout.ALIGN_PARENT_RIGHT]);
		assertEquals(1, played(R.raw.aim_on));
		List<GPUImageFilter> filters = ((GPUImageFilterGroup) filter()).getFilters();
		assertTrue(filters.get(filters.size() - 1) instanceof ZoomFilter);

		touch(MotionEvent.ACTION_DOWN, 0.5f);
		// A shot while aimed uses the _4 image and falls back to the aimed _3, not the resting _1.
		assertEquals(R.drawable.gun_2_4, image(R.id.weapon));
		idle(200);
		assertEquals(R.drawable.gun_2_3, image(R.id.weapon));

		click(R.id.zoom);
		assertEquals(R.drawable.button_aim_1, image(R.id.zoom));
		assertEquals(R.drawable.gun_2_1, image(R.id.weapon));
		rules = ((RelativeLayout.LayoutParams) activity.findViewById(R.id.weapon).getLayoutParams()).getRules();
		assertNotEquals(0, rules[RelativeLayout.ALIGN_PARENT_RIGHT]);
		assertEquals(1, played(R.raw.aim_off));
		// The class is compared rather than using instanceof, because a GPUImageFilterGroup is
		// itself a GPUImageFilter.
		assertEquals(GPUImageFilter.class, filter().getClass());
	}

	@Test
	public void nightVisionTogglesButtonSoundAndFilterAndCombinesWithAim()
	{
		start(1);
		click(R.id.nightvision);
		assertEquals(R.drawable.button_night_active, image(R.id.nightvision));
		assertEquals(1, played(R.raw.nvg_on));
		List<GPUImageFilter> filters = ((GPUImageFilterGroup) filter()).getFilters();
		// Night vision alone is a group of 4 led by a GPUImageRGBFilter. Aim appends the
		// ZoomFilter as a fifth, and turning night vision off while aimed leaves a group of one.
		assertEquals(4, filters.size());
		assertTrue(filters.get(0) instanceof GPUImageRGBFilter);

		click(R.id.zoom);
		filters = ((GPUImageFilterGroup) filter()).getFilters();
		assertEquals(5, filters.size());
		assertTrue(filters.get(4) instanceof ZoomFilter);

		click(R.id.nightvision);
		assertEquals(R.drawable.button_night, image(R.id.nightvision));
		assertEquals(1, played(R.raw.nvg_off));
		filters = ((GPUImageFilterGroup) filter()).getFilters();
		assertEquals(1, filters.size());
	}

	@Test
	public void vibrationButtonStopsAndRestartsVibration()
	{
		start(1);
		click(R.id.vibro);
		// but_vibro_2 marks vibration off, and the choice is a stored preference, so the press
		// below does not vibrate.
		assertEquals(R.drawable.but_vibro_2, image(R.id.vibro));
		touch(MotionEvent.ACTION_DOWN, 0.5f);
		assertFalse(vibrator().isVibrating());
		touch(MotionEvent.ACTION_UP, 0.5f);

		click(R.id.vibro);
		assertEquals(R.drawable.but_vibro_1, image(R.id.vibro));
		touch(MotionEvent.ACTION_DOWN, 0.5f);
		assertTrue(vibrator().isVibrating());
	}

	@Test
	public void comingBackFromTheBackgroundGivesAWorkingScreen()
	{
		start(1, CAMERA);
		Camera camera = camera();
		SoundPool sounds = soundPool();
		// Stopping releases the camera. Restart goes through MainActivity.onRestart, which
		// rebuilds the fragment's view, so the sound pool is new and the camera previews again
		// after the 500 ms check.
		controller.pause().stop();
		assertTrue(shadowOf(camera).isReleased());

		// The screen is built again, with a new sound pool
		controller.restart().resume();
		idle(500);
		assertNotSame(sounds, soundPool());
		assertTrue(shadowOf(camera()).isPreviewing());
		touch(MotionEvent.ACTION_DOWN, 0.5f);
		assertEquals(1, played(R.raw.gun_1));
		assertTrue(visible(R.id.weapon_fire));
	}

	@Test
	public void cameraPermissionAskedForThenRefusedOrGranted()
	{
		start(1);
		assertEquals(CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		// Robolectric answers no request itself, so each result is fed in by hand with request
		// code 1.
		activity.onRequestPermissionsResult(1, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
		assertEquals(activity.getString(R.string.permission_notgranted), ShadowToast.getTextOfLatestToast());
		assertNull(camera());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
		activity.onRequestPermissionsResult(1, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals(activity.getString(R.string.permission_granted), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(camera()).isPreviewing());
	}

	@Test
	public void saveClicksFlashesWritesTheUprightPhotoAndRestartsThePreview() throws Exception
	{
		start(1, CAMERA, STORAGE);
		click(R.id.save);
		// Two quick taps play one click and write one file, so a save under way ignores a second
		// tap.
		click(R.id.save);
		assertEquals(1, played(R.raw.camera_click));
		assertTrue(visible(R.id.flash));

		waitForResult();
		assertEquals(activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
		File[] files = pictures();
		assertEquals(1, files.length);
		BufferedImage photo = ImageIO.read(files[0]);
		// The photo is portrait, 960 by 1280: the landscape JPEG is turned by CameraHelper's (90 -
		// 0 + 360) % 360 = 90, for the stub's sensor at 90 degrees and a display at ROTATION_0.
		assertEquals(960, photo.getWidth());
		assertEquals(1280, photo.getHeight());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(files[0].getPath()));
		// The stub camera stops previewing when it takes a picture, so previewing again shows the
		// screen restarted it.
		assertTrue(shadowOf(camera()).isPreviewing());
		assertFalse(visible(R.id.flash));

		// The weapon layer keeps the screen's proportion on the photo
		View layer = activity.findViewById(R.id.share_layout);
		// The fragment logs two sizes as "width height" under the tag CameraFragment; their ratio
		// must match the on-screen layer's within 0.01.
		String[] sizes = ShadowLog.getLogsForTag("CameraFragment").get(0).msg.split(" ");
		assertEquals(layer.getWidth() / (float) layer.getHeight(), Integer.parseInt(sizes[0]) / Float.parseFloat(sizes[1]), 0.01f);
	}

	@Test
	public void zoomedSaveKeepsThirtyPercentOfEachSide() throws Exception
	{
		start(1, CAMERA, STORAGE);
		click(R.id.zoom);
		click(R.id.save);
		waitForResult();
		BufferedImage photo = ImageIO.read(pictures()[0]);
		// 30% of each side: 960 × 0.3 = 288 and 1280 × 0.3 = 384.
		assertEquals(288, photo.getWidth());
		assertEquals(384, photo.getHeight());
	}

	@Test
	public void shareHandsAChooserThePictureAndTheText() throws Exception
	{
		start(1, CAMERA, STORAGE);
		click(R.id.share);
		waitForResult();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the ACTION_SEND intent in EXTRA_INTENT, and the picture goes as a
		// file Uri that is read back by its path.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals("I'm shooting in the app Weapon Overlay Camera #weaponoverlaycamera https://example.com/weaponscamera", send.getStringExtra(Intent.EXTRA_TEXT));
		File picture = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(960, ImageIO.read(picture).getWidth());
	}

	@Test
	public void grantedCameraPreviewsUntilPaused()
	{
		start(1, CAMERA);
		Camera camera = camera();
		assertTrue(shadowOf(camera).isPreviewing());
		controller.pause();
		assertTrue(shadowOf(camera).isReleased());
		// Pause also clears the helper's field, since CameraHelper.release sets camera to null.
		assertNull(camera());
	}
}

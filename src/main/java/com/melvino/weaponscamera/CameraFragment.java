/*
 * A camera screen that shows a live, GPU-filtered preview behind a drawn weapon, where touching
 * overlay views fires that weapon. A shot plays a pooled sound, can vibrate, swaps the weapon
 * drawable to its firing frame, shows a muzzle flash and animates an ejected shell. The weapon
 * kind, sounds and drawables are chosen from MainActivity.weaponId when the view is created, and
 * the aim and night-vision toggles rebuild the GPUImage filter chain. Handler runnables hide
 * flashes after 200 ms or repeat machine-gun shots every 150 ms, reading the firing flags that the
 * touch listeners set. A capture asks CameraHelper for a photo, draws a scaled snapshot of the
 * share layout into the filtered photo's bottom-right corner on an AsyncTask, and hands the result
 * to the activity to save or share.
 */
package com.melvino.weaponscamera;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.percent.PercentLayoutHelper;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Random;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageRGBFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter;

/**
 * Registers itself as the CameraHelper callback in onViewCreated, so captured photos arrive in
 * onPhotoReady.
 */
public class CameraFragment extends Fragment implements CameraHelper.PhotoCallback
{

	private View rootView;
	private CameraHelper cameraHelper;

	/**
	 * Gets one SoundPool sample id for weapon ids 1 to 8 in onViewCreated; ejectShells reads only
	 * index 0.
	 */
	private ArrayList<Integer> gunSoundIds = new ArrayList<>();
	/**
	 * Stream ids from every play call, kept so stopSounds can stop them; only stopSounds empties
	 * it, so it grows by one per sound until then.
	 */
	private ArrayList<Integer> playingStreams = new ArrayList<>();
	/**
	 * Right-hand sample id for the twin weapons, or -1 where the weapon has no second sound.
	 */
	private ArrayList<Integer> gunSoundIdsRight = new ArrayList<>();
	/**
	 * playSoundEffect reads indexes 0 to 4 in the load order of onViewCreated, so that order must
	 * match the SoundEffect enum.
	 */
	private ArrayList<Integer> uiSoundIds = new ArrayList<>();
	private GLSurfaceView glView;
	/**
	 * Renders the camera preview into glView with the current filter; SaveImageTask also uses it
	 * to apply that same filter to the captured photo.
	 */
	public GPUImage gpuImage;
	/**
	 * Rebuilt by applyFilters each time aim or night vision is active.
	 */
	private GPUImageFilterGroup filterGroup;
	private SoundPool soundPool;
	private ImageView zoomButton;
	private ImageView vibroButton;

	private ImageView fireView;
	private ImageView weaponView;
	private ImageView weaponLeftView;
	private ImageView fireLeftView;
	private ImageView nightVisionButton;
	private RelativeLayout bulletsLayout;

	private boolean nightVision = false;
	private boolean zoomed = false;
	/**
	 * Set on touch down and cleared on touch up; the machine-gun runnables read them to decide
	 * whether to post themselves again.
	 */
	private boolean leftFiring = false;
	private boolean rightFiring = false;
	/**
	 * Derived from the stored "vibro" preference in updateVibroButton; ejectShells vibrates only
	 * while it is true.
	 */
	private boolean vibroEnabled = true;

	/**
	 * Four resource ids resolved by name in bindViews; setWeaponImage and toggleAim pick from them
	 * by index.
	 */
	private ArrayList<Integer> gunDrawables = new ArrayList<>();

	private WeaponType weaponType;

	private AlphaAnimation flashAnimation;
	/**
	 * True saves the capture and false shares it; SaveImageTask reads it in both doInBackground
	 * and onPostExecute.
	 */
	private boolean saveMode = false;
	/**
	 * Blocks a second capture in handleRequest(2) until onPostExecute or resetState clears it.
	 */
	private boolean saving = false;
	private String shareText;
	public Vibrator vibrator;
	private SaveImageTask saveTask;
	public final int modeOne = 1;
	public final int modeTwo = 2;
	public final int modeThree = 3;
	public final int modeFour = 4;

	/**
	 * Assigned in onViewCreated from the simple class name and used as the log tag in
	 * SaveImageTask.
	 */
	public static String TAG;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated without attaching, because the fragment manager adds the returned view to the
		// container.
		return inflater.inflate(R.layout.fragment_game, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		TAG = getClass().getSimpleName();

		// At most 15 streams play at once, which limits how many overlapping shot sounds can be
		// heard.
		soundPool = new SoundPool(15, AudioManager.STREAM_MUSIC, 100);
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
		{
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
			{
			}
		});

		vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

		shareText = getString(R.string.iplay) + " " + getString(R.string.inapp) + " " + getString(R.string.app_name) + " " + getString(R.string.hash) + " " + getString(R.string.share_link);

		// Passing this fragment as the callback is what routes takePicture results to
		// onPhotoReady.
		cameraHelper = new CameraHelper(getActivity());
		cameraHelper.setCallback(this);

		// The lists are fields that outlive the view, so they are emptied before reloading when
		// the view is created again.
		uiSoundIds.clear();
		uiSoundIds.add(soundPool.load(getActivity(), R.raw.aim_off, 1));
		uiSoundIds.add(soundPool.load(getActivity(), R.raw.aim_on, 1));
		uiSoundIds.add(soundPool.load(getActivity(), R.raw.camera_click, 1));
		uiSoundIds.add(soundPool.load(getActivity(), R.raw.nvg_off, 1));
		uiSoundIds.add(soundPool.load(getActivity(), R.raw.nvg_on, 1));

		gunSoundIds.clear();
		gunSoundIdsRight.clear();

		// -1 marks a weapon without a separate right-hand sound
		switch (MainActivity.weaponId)
		{
			case 1:
				gunSoundIds.add(soundPool.load(getActivity(), R.raw.gun_1, 1));
				gunSoundIdsRight.add(-1);
				break;
			case 2:
				gunSoundIds.add(soundPool.load(getActivity(), R.raw.gun_2, 1));
				gunSoundIdsRight.add(-1);
				break;
			case 3:
				gunSoundIds.add(soundPool.load(getActivity(), R.raw.gun_3, 1));
				gunSoundIdsRight.add(-1);
				break;
			case 4:
				// Weapons 4 and 8 are the two twin weapons in bindViews, so each hand gets its own
				// sample.
				gunSoundIds.add(soundPool.load(getActivity(), R.raw.gun_4_1, 1));
				gunSoundIdsRight.add(soundPool.load(getActivity(), R.raw.gun_4_2, 1));
				break;
			case 5:
				gunSoundIds.add(soundPool.load(getActivity(), R.raw.gun_5, 1));
				gunSoundIdsRight.add(-1);
				break;
			case 6:
				gunSoundIds.add(soundPool.load(getActivity(), R.raw.gun_6, 1));
				gunSoundIdsRight.add(-1);
				break;
			case 7:
				gunSoundIds.add(soundPool.load(getActivity(), R.raw.gun_7, 1));
				gunSoundIdsRight.add(-1);
				break;
			case 8:
				gunSoundIds.add(soundPool.load(getActivity(), R.raw.gun_8_1, 1));
				gunSoundIdsRight.add(soundPool.load(getActivity(), R.raw.gun_8_2, 1));
				break;
		}

		// Views are bound only after the sound lists are filled, because the touch listeners
		// installed there call fire, which plays from those lists.
		bindViews(view);

	}

	/**
	 * Looks up the views, connects the GL surface to GPUImage, builds the shutter flash animation
	 * and installs the three touch listeners. It then resolves the weapon drawables, derives
	 * weaponType from the weapon id and sizes and fills the weapon views for a single or a twin
	 * layout.
	 */
	public void bindViews(View view)
	{
		rootView = view;

		glView = rootView.findViewById(R.id.cameragl);
		// GLSurfaceView needs the client version set before a renderer is attached, and attaching
		// one is what setGLSurfaceView does on the next line.
		glView.setEGLContextClientVersion(2);

		gpuImage = new GPUImage(getActivity());
		gpuImage.setGLSurfaceView(glView);

		fireView = rootView.findViewById(R.id.weapon_fire);
		fireLeftView = rootView.findViewById(R.id.weapon_fire_left);
		weaponView = rootView.findViewById(R.id.weapon);
		weaponLeftView = rootView.findViewById(R.id.weapon_left);
		nightVisionButton = rootView.findViewById(R.id.nightvision);
		zoomButton = rootView.findViewById(R.id.zoom);
		vibroButton = rootView.findViewById(R.id.vibro);

		bulletsLayout = rootView.findViewById(R.id.bullets);

		// Fades the flash from opaque to transparent in 200 ms; fillAfter holds the transparent
		// end state, and the end listener also hides the view.
		flashAnimation = new AlphaAnimation(1, 0);
		flashAnimation.setDuration(200);
		flashAnimation.setFillAfter(true);
		flashAnimation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{

			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				rootView.findViewById(R.id.flash).setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}
		});

		// Returning false on ACTION_DOWN for twin weapons declines the gesture, so this overlay
		// gets no further events for it and the touch can reach other views.
		rootView.findViewById(R.id.overlay).setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				switch (motionEvent.getActionMasked())
				{
					case MotionEvent.ACTION_DOWN:
						if (weaponType != WeaponType.GUN && weaponType != WeaponType.MACHINEGUN)
						{
							return false;
						}

						fire(Side.RIGHT);
						rightFiring = true;
						break;
					// Lifting the finger cuts off any vibration left over from the last shot.
					case MotionEvent.ACTION_UP:
						rightFiring = false;
						if (vibrator.hasVibrator())
						{
							vibrator.cancel();
						}
						break;
				}

				return true;
			}
		});

		// The left half fires only for the twin weapons; any other weapon declines the touch.
		rootView.findViewById(R.id.overlay_left).setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				switch (motionEvent.getActionMasked())
				{
					case MotionEvent.ACTION_DOWN:
						if (weaponType != WeaponType.TWIN_GUN && weaponType != WeaponType.TWIN_MACHINEGUN)
						{
							return false;
						}

						leftFiring = true;
						fire(Side.LEFT);
						break;
					case MotionEvent.ACTION_UP:
						leftFiring = false;
						if (vibrator.hasVibrator())
						{
							vibrator.cancel();
						}
						break;
				}

				return true;
			}
		});

		// Right half of the twin layout, mirroring the left listener with the right-side flag and
		// Side.RIGHT.
		rootView.findViewById(R.id.overlay_right).setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				switch (motionEvent.getActionMasked())
				{
					case MotionEvent.ACTION_DOWN:
						if (weaponType != WeaponType.TWIN_GUN && weaponType != WeaponType.TWIN_MACHINEGUN)
						{
							return false;
						}

						rightFiring = true;
						fire(Side.RIGHT);
						break;
					case MotionEvent.ACTION_UP:
						rightFiring = false;
						if (vibrator.hasVibrator())
						{
							vibrator.cancel();
						}
						break;
				}

				return true;
			}
		});

		gunDrawables.clear();

		// Four drawables per weapon: idle, firing, zoomed/right idle, zoomed/right firing
		for (int i = 1; i <= 4; i++)
		{
			// Builds names such as gun_3_1 to gun_3_4 for weapon 3; getIdentifier returns 0 when
			// no drawable has that name.
			gunDrawables.add(getResources().getIdentifier("gun_" + MainActivity.weaponId + "_" + i, "drawable", getActivity().getPackageName()));
		}

		// Weapon 4 gives TWIN_GUN, any other id below 5 gives GUN, 8 gives TWIN_MACHINEGUN and any
		// other id gives MACHINEGUN.
		if (MainActivity.weaponId == 4)
		{
			weaponType = WeaponType.TWIN_GUN;
		}
		else if (MainActivity.weaponId < 5)
		{
			weaponType = WeaponType.GUN;
		}
		else
		{
			if (MainActivity.weaponId == 8)
			{
				weaponType = WeaponType.TWIN_MACHINEGUN;
			}
			else
			{
				weaponType = WeaponType.MACHINEGUN;
			}
		}

		// Twin weapons hide the aim button; the left view shows drawable 0 and the right view
		// shows drawable 2, the right-hand idle frame.
		if (weaponType == WeaponType.TWIN_GUN || weaponType == WeaponType.TWIN_MACHINEGUN)
		{
			zoomButton.setVisibility(View.INVISIBLE);
			sizeWeaponView(weaponLeftView, gunDrawables.get(0));
			sizeWeaponView(weaponView, gunDrawables.get(2));
			setWeaponImage(WeaponState.LEFT_OFF);
			setWeaponImage(WeaponState.RIGHT_OFF);
			weaponLeftView.setVisibility(View.VISIBLE);
		}
		else
		{
			sizeWeaponView(weaponView, gunDrawables.get(0));
			zoomButton.setVisibility(View.VISIBLE);
			setWeaponImage(WeaponState.OFF);
			weaponLeftView.setVisibility(View.INVISIBLE);
		}

		updateVibroButton();
	}

	/**
	 * Maps a state to an index into gunDrawables and picks the view: the LEFT states draw on
	 * weaponLeftView and every other state draws on weaponView. For example, RIGHT_ON sets
	 * drawable 3 on weaponView.
	 */
	private void setWeaponImage(WeaponState weaponState)
	{
		int resource = 0;

		switch (weaponState)
		{
			case LEFT_OFF:
			case OFF:
				resource = 0;
				break;
			case LEFT_ON:
			case ON:
				resource = 1;
				break;
			case RIGHT_OFF:
			case ZOOM_OFF:
				resource = 2;
				break;
			case RIGHT_ON:
			case ZOOM_ON:
				resource = 3;
				break;
		}

		if (weaponState == WeaponState.LEFT_ON || weaponState == WeaponState.LEFT_OFF)
		{
			weaponLeftView.setImageResource(gunDrawables.get(resource));
		}
		else
		{
			weaponView.setImageResource(gunDrawables.get(resource));
		}
	}

	/**
	 * The drawable must be a bitmap resource, or the cast fails. For example, on a screen 1080 px
	 * high the height becomes 432, and a 600×400 bitmap (ratio 1.5) gives a width of 648.
	 */
	private void sizeWeaponView(ImageView view, int resource)
	{
		BitmapDrawable bd = (BitmapDrawable) ContextCompat.getDrawable(getActivity(), resource);

		float ratio = bd.getBitmap().getWidth() / (float) bd.getBitmap().getHeight();

		PercentRelativeLayout.LayoutParams params = (PercentRelativeLayout.LayoutParams) view.getLayoutParams();

		// Passing 0 as the subject removes a rule. The left weapon gets no right alignment when
		// not zoomed, so it keeps its other layout rules.
		if (zoomed)
		{
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		}
		else
		{
			params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
			if (view == weaponView)
			{
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}
		}

		// Weapon takes 40% of the screen height, keeping the drawable's aspect ratio
		params.height = (int) (((MainActivity) getActivity()).getScreenSize().y * 0.4f);
		params.width = (int) (params.height * ratio);

		view.setLayoutParams(params);
	}

	/**
	 * Flips the flag, swaps the button icon and plays the matching sound; applyFilters then
	 * combines night vision with the aim state.
	 */
	public void toggleNightVision()
	{
		if (!nightVision)
		{
			nightVision = true;
			nightVisionButton.setImageResource(R.drawable.button_night_active);
			filterGroup = new GPUImageFilterGroup();
			playSoundEffect(SoundEffect.NVG_ON);
		}
		else
		{
			nightVision = false;
			nightVisionButton.setImageResource(R.drawable.button_night);
			playSoundEffect(SoundEffect.NVG_OFF);
		}

		applyFilters();
	}

	/**
	 * An empty stored value means vibration is on, and any other value means it is off.
	 */
	public void updateVibroButton()
	{
		if (((MainActivity) getActivity()).preferences.getValue("vibro").equals(""))
		{
			vibroEnabled = true;
			vibroButton.setImageResource(R.drawable.but_vibro_1);
		}
		else
		{
			vibroEnabled = false;
			vibroButton.setImageResource(R.drawable.but_vibro_2);
		}
	}

	/**
	 * zoomed is set before sizeWeaponView runs because that method reads it to choose centred or
	 * right-aligned placement. The view switches between drawable 2 (zoomed idle) and drawable 0
	 * (idle).
	 */
	public void toggleAim()
	{
		if (!zoomed)
		{
			zoomed = true;
			zoomButton.setImageResource(R.drawable.button_aim_2);
			sizeWeaponView(weaponView, gunDrawables.get(2));
			weaponView.setImageResource(gunDrawables.get(2));
			playSoundEffect(SoundEffect.AIM_ON);
		}
		else
		{
			zoomed = false;
			zoomButton.setImageResource(R.drawable.button_aim_1);
			sizeWeaponView(weaponView, gunDrawables.get(0));
			weaponView.setImageResource(gunDrawables.get(0));
			playSoundEffect(SoundEffect.AIM_OFF);
		}

		applyFilters();
	}

	/**
	 * ejectShells runs first, giving the sound, vibration and shell. The firing frame and muzzle
	 * flash follow, then the flash is placed for the weapon kind and a hide or repeat runnable is
	 * scheduled.
	 */
	private void fire(Side side)
	{
		ejectShells(side);

		if (!zoomed)
		{
			if (weaponType == WeaponType.TWIN_GUN || weaponType == WeaponType.TWIN_MACHINEGUN)
			{
				if (side == Side.LEFT)
				{
					setWeaponImage(WeaponState.LEFT_ON);
					fireLeftView.setVisibility(View.VISIBLE);
				}
				else if (side == Side.RIGHT)
				{
					setWeaponImage(WeaponState.RIGHT_ON);
					fireView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				setWeaponImage(WeaponState.ON);
				fireView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			setWeaponImage(WeaponState.ZOOM_ON);
			fireView.setVisibility(View.VISIBLE);
		}

		// The percent info is changed in place, and the requestLayout calls at the end apply it.
		PercentRelativeLayout.LayoutParams params = (PercentRelativeLayout.LayoutParams) fireView.getLayoutParams();
		PercentLayoutHelper.PercentLayoutInfo percentParams = params.getPercentLayoutInfo();

		PercentRelativeLayout.LayoutParams leftParams = (PercentRelativeLayout.LayoutParams) fireLeftView.getLayoutParams();
		PercentLayoutHelper.PercentLayoutInfo leftPercentParams = leftParams.getPercentLayoutInfo();

		// A pistol shot reverts after 200 ms, when hideFireRunnable restores the idle frame and
		// hides the flash.
		if (weaponType == WeaponType.GUN)
		{
			handler.postDelayed(hideFireRunnable, 200);

			if (MainActivity.weaponId == 2)
			{
				fireView.setImageResource(R.drawable.muzzle_3);
			}
			else
			{
				fireView.setImageResource(R.drawable.muzzle_1);
			}

			if (zoomed)
			{
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			}
			else
			{
				params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}
			// Margins are fractions of the parent, so 0.15 puts the flash 15% in from the right
			// edge.
			percentParams.rightMarginPercent = 0.15f;
			percentParams.topMarginPercent = 0.35f;
		}
		else if (weaponType == WeaponType.TWIN_GUN)
		{
			// Each side schedules only its own hide, so the two hands revert on their own.
			if (side == Side.LEFT)
			{
				handler.postDelayed(hideLeftFlashRunnable, 200);
			}
			else if (side == Side.RIGHT)
			{
				handler.postDelayed(hideFireRunnable, 200);
			}
			// Both flash views get the same image, and the visibility set above decides which one
			// shows.
			fireView.setImageResource(R.drawable.muzzle_1);
			fireLeftView.setImageResource(R.drawable.muzzle_1);
			percentParams.rightMarginPercent = 0.12f;
			percentParams.topMarginPercent = 0.3f;
			leftPercentParams.leftMarginPercent = 0.12f;
			leftPercentParams.topMarginPercent = 0.3f;
		}
		else if (weaponType == WeaponType.MACHINEGUN)
		{
			// A machine-gun press fires here, and rightMachineGunRunnable fires again 150 ms later
			// even if the finger is already up, so a short tap gives two sounds and two shells. A
			// repeat still pending from an earlier press is dropped first, so only one chain runs.
			handler.removeCallbacks(rightMachineGunRunnable);
			handler.postDelayed(rightMachineGunRunnable, 150);

			if (MainActivity.weaponId == 5)
			{
				fireView.setImageResource(R.drawable.muzzle_3);
			}
			else
			{
				fireView.setImageResource(R.drawable.muzzle_2);
			}

			if (zoomed)
			{
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				percentParams.topMarginPercent = 0.35f;
			}
			else
			{
				params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				percentParams.topMarginPercent = 0.35f;
			}

			if (MainActivity.weaponId == 6)
			{
				percentParams.rightMarginPercent = 0.22f;
			}
			else if (MainActivity.weaponId == 7)
			{
				percentParams.rightMarginPercent = 0.18f;
			}
			else
			{
				percentParams.rightMarginPercent = 0.25f;
			}
		}
		else if (weaponType == WeaponType.TWIN_MACHINEGUN)
		{
			if (side == Side.LEFT)
			{
				handler.removeCallbacks(leftMachineGunRunnable);
				handler.postDelayed(leftMachineGunRunnable, 150);
			}
			else if (side == Side.RIGHT)
			{
				handler.removeCallbacks(rightMachineGunRunnable);
				handler.postDelayed(rightMachineGunRunnable, 150);
			}
			fireView.setImageResource(R.drawable.muzzle_2);
			fireLeftView.setImageResource(R.drawable.muzzle_2);
			percentParams.rightMarginPercent = 0.2f;
			percentParams.topMarginPercent = 0.35f;
			leftPercentParams.leftMarginPercent = 0.2f;
			leftPercentParams.topMarginPercent = 0.35f;
		}

		// fireView takes its params again so the alignment rule changes apply; the left view's
		// params were only changed in place, so requestLayout is enough.
		fireView.setLayoutParams(params);
		fireView.requestLayout();
		fireLeftView.requestLayout();
	}

	/**
	 * Runs for every shot, from fire and from each machine-gun repeat. It vibrates, plays the
	 * side's sound, spins any visible flash to a random angle and launches one animated shell.
	 */
	private void ejectShells(Side side)
	{
		if (vibroEnabled)
		{
			vibrator.vibrate(100);
		}
		Random rnd = new Random();

		if (weaponType == WeaponType.TWIN_GUN || weaponType == WeaponType.TWIN_MACHINEGUN)
		{
			if (side == Side.LEFT)
			{
				playSoundId(gunSoundIds.get(0), false);
			}
			else if (side == Side.RIGHT)
			{
				// A negative id means there is no right-hand sample, so that side fires without
				// sound.
				if (gunSoundIdsRight.get(0) >= 0)
				{
					playSoundId(gunSoundIdsRight.get(0), false);
				}
			}
		}
		else
		{
			playSoundId(gunSoundIds.get(0), false);
		}

		// fire calls this before making the flash visible, so the first shot of a press keeps the
		// old rotation, while each repeat spins it again.
		if (fireView.getVisibility() == View.VISIBLE)
		{
			fireView.setRotation(rnd.nextInt(360));
		}
		if (fireLeftView.getVisibility() == View.VISIBLE)
		{
			fireLeftView.setRotation(rnd.nextInt(360));
		}

		float screenWidth = ((MainActivity) getActivity()).getScreenSize().x;
		float screenHeight = ((MainActivity) getActivity()).getScreenSize().y;

		ImageView shell = new ImageView(getActivity());
		// The shell is 6% of the screen width, so a 1080-wide screen gives 64 px.
		int shellSize = (int) (screenWidth * 0.06);

		if (MainActivity.weaponId == 2)
		{
			shell.setImageResource(R.drawable.shell_5);
		}
		else if (weaponType == WeaponType.GUN || weaponType == WeaponType.TWIN_GUN)
		{
			shell.setImageResource(R.drawable.shell_2);
		}
		else
		{
			shell.setImageResource(R.drawable.shell_4);
		}

		RelativeLayout.LayoutParams shellParams = new RelativeLayout.LayoutParams(shellSize, shellSize);
		float x = 0;
		float y = 0;

		// The list holds only the shell made above, so the loop body runs once per call; index
		// lets the end listener find that shell.
		final ArrayList<ImageView> shells = new ArrayList<ImageView>();
		shells.add(shell);

		switch (weaponType)
		{
			case GUN:
				if (zoomed)
				{
					// The start point centres the shell on a fraction of the screen. On 1920×1080,
					// an unzoomed GUN shell of 115 px starts at x = 1344 − 57 = 1287 and y = 540 −
					// 57 = 483, since the halving is integer division.
					x = 0.48f * screenWidth - shellSize / 2;
					y = 0.47f * screenHeight - shellSize / 2;
				}
				else
				{
					x = 0.7f * screenWidth - shellSize / 2;
					y = 0.5f * screenHeight - shellSize / 2;
				}
				break;
			case MACHINEGUN:
				if (zoomed)
				{
					x = 0.4f * screenWidth - shellSize / 2;
					y = 0.65f * screenHeight - shellSize / 2;
				}
				else
				{
					x = 0.65f * screenWidth - shellSize / 2;
					y = 0.65f * screenHeight - shellSize / 2;
				}
				break;
			case TWIN_GUN:
				if (side == Side.LEFT)
				{
					x = 0.28f * screenWidth - shellSize / 2;
					y = 0.5f * screenHeight - shellSize / 2;
				}
				else
				{
					x = 0.73f * screenWidth - shellSize / 2;
					y = 0.5f * screenHeight - shellSize / 2;
				}
				break;
			case TWIN_MACHINEGUN:
				if (side == Side.LEFT)
				{
					x = 0.35f * screenWidth - shellSize / 2;
					y = 0.65f * screenHeight - shellSize / 2;
				}
				else
				{
					x = 0.65f * screenWidth - shellSize / 2;
					y = 0.65f * screenHeight - shellSize / 2;
				}
				break;
		}

		shell.setX(x);
		shell.setY(y);

		// Each shell first flies up and sideways, then falls off the bottom of the screen
		for (int i = 0; i < shells.size(); i++)
		{
			shells.get(i).setLayoutParams(shellParams);

			bulletsLayout.addView(shells.get(i));

			// Tilts 10 to 49 degrees during the rise.
			int rot = rnd.nextInt(40) + 10;

			ObjectAnimator objectAnimator1 = ObjectAnimator.ofFloat(shells.get(i), "rotation", 0, rot);
			objectAnimator1.setInterpolator(new LinearInterpolator());

			// Rises by 2.5% to 5% of the screen height.
			ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(shells.get(i), "y", shells.get(i).getY() - (rnd.nextFloat() * 0.025f + 0.025f) * screenHeight);
			objectAnimator2.setInterpolator(new DecelerateInterpolator());

			// Left-hand twin shells drift right, while right-hand twin shells and single-weapon
			// shells drift left.
			float targetX = shells.get(i).getX() + (rnd.nextFloat() * 0.025f + 0.025f) * screenWidth;

			if (weaponType == WeaponType.TWIN_GUN || weaponType == WeaponType.TWIN_MACHINEGUN)
			{
				if (side == Side.RIGHT)
				{
					targetX = shells.get(i).getX() - (rnd.nextFloat() * 0.025f + 0.025f) * screenWidth;
				}
			}
			else
			{
				targetX = shells.get(i).getX() - (rnd.nextFloat() * 0.025f + 0.025f) * screenWidth;
			}

			ObjectAnimator objectAnimator3 = ObjectAnimator.ofFloat(shells.get(i), "x", targetX);
			objectAnimator3.setInterpolator(new DecelerateInterpolator());

			AnimatorSet animatorSet1 = new AnimatorSet();
			animatorSet1.playTogether(objectAnimator2, objectAnimator3, objectAnimator1);
			// The rise lasts 200 to 299 ms.
			animatorSet1.setDuration(rnd.nextInt(100) + 200);


			ObjectAnimator objectAnimatorB1 = ObjectAnimator.ofFloat(shells.get(i), "rotation", rot, rnd.nextInt(200) + 100);
			objectAnimatorB1.setInterpolator(new LinearInterpolator());

			// Falls to y equal to the screen height, so it ends at or past the bottom edge.
			ObjectAnimator objectAnimatorB2 = ObjectAnimator.ofFloat(shells.get(i), "y", screenHeight);
			objectAnimatorB2.setInterpolator(new AccelerateInterpolator());

			// The fall drifts 5% to 15% of the screen width, in the same direction as the rise.
			targetX = shells.get(i).getX() + (rnd.nextFloat() * (0.15f - 0.05f) + 0.05f) * screenWidth;

			if (weaponType == WeaponType.TWIN_GUN || weaponType == WeaponType.TWIN_MACHINEGUN)
			{
				if (side == Side.RIGHT)
				{
					targetX = shells.get(i).getX() - (rnd.nextFloat() * (0.15f - 0.05f) + 0.05f) * screenWidth;
				}
			}
			else
			{
				targetX = shells.get(i).getX() - (rnd.nextFloat() * (0.15f - 0.05f) + 0.05f) * screenWidth;
			}

			ObjectAnimator objectAnimatorB3 = ObjectAnimator.ofFloat(shells.get(i), "x", targetX);
			objectAnimatorB3.setInterpolator(new AccelerateInterpolator());

			AnimatorSet animatorSet2 = new AnimatorSet();
			animatorSet2.playTogether(objectAnimatorB2, objectAnimatorB3, objectAnimatorB1);
			// The fall lasts 1000 to 1199 ms.
			animatorSet2.setDuration(rnd.nextInt(200) + 1000);

			final int index = i;

			AnimatorSet animatorSet = new AnimatorSet();
			animatorSet.playSequentially(animatorSet1, animatorSet2);
			// The listener sits on the fall set, so each shell view is taken out of bulletsLayout
			// when it lands and the layout does not fill up with spent shells.
			animatorSet2.addListener(new Animator.AnimatorListener()
			{
				@Override
				public void onAnimationStart(Animator animator)
				{

				}

				@Override
				public void onAnimationEnd(Animator animator)
				{
					bulletsLayout.removeView(shells.get(index));
				}

				@Override
				public void onAnimationCancel(Animator animator)
				{

				}

				@Override
				public void onAnimationRepeat(Animator animator)
				{

				}
			});
			animatorSet.start();
		}

		bulletsLayout.requestLayout();
		bulletsLayout.invalidate();
	}

	/**
	 * Sounds are stopped, and the pool is kept for the return: it is built in onViewCreated and
	 * released in onDestroyView. Pending handler work is dropped so the repeat runnables cannot
	 * post themselves again.
	 */
	private void resetState()
	{
		nightVision = false;
		zoomed = false;
		saving = false;

		// Shells still in flight are removed here, so their end listeners later find nothing to
		// remove.
		bulletsLayout.removeAllViews();

		nightVisionButton.setImageResource(R.drawable.button_night);
		zoomButton.setImageResource(R.drawable.button_aim_1);

		leftFiring = false;
		rightFiring = false;

		fireView.setVisibility(View.INVISIBLE);
		fireLeftView.setVisibility(View.INVISIBLE);

		stopSounds();

		if (saveTask != null)
		{
			saveTask.cancel(true);
		}

		// Also drops any pending flash hide, so the flash views are hidden directly just above.
		handler.removeCallbacksAndMessages(null);

		if (vibrator.hasVibrator())
		{
			vibrator.cancel();
		}

		// The camera is released here as well as in onPause.
		if (cameraHelper != null)
		{
			cameraHelper.release();
		}
	}

	/**
	 * Filters in a group run in the order they are added, so ZoomFilter works on the already
	 * tinted image. With neither mode on, a plain GPUImageFilter passes the preview through.
	 */
	private void applyFilters()
	{
		if (zoomed || nightVision)
		{
			filterGroup = new GPUImageFilterGroup();

			if (nightVision)
			{
				// Red and blue are scaled to 20% while green stays full, then the image is
				// sharpened and given gamma and contrast changes.
				filterGroup.addFilter(new GPUImageRGBFilter(0.2f, 1.0f, 0.2f));
				filterGroup.addFilter(new GPUImageSharpenFilter(3.0f));
				filterGroup.addFilter(new GPUImageGammaFilter(0.9f));
				filterGroup.addFilter(new GPUImageContrastFilter(1.1f));
			}

			if (zoomed)
			{
				filterGroup.addFilter(new ZoomFilter(3.0f, 3.0f));
			}

			gpuImage.setFilter(filterGroup);
		}
		else
		{
			gpuImage.setFilter(new GPUImageFilter());
		}
	}


	/**
	 * Chosen once in bindViews from the weapon id, and it drives flash placement, shell images and
	 * which overlays accept touches.
	 */
	private enum WeaponType
	{
		GUN,
		MACHINEGUN,
		TWIN_GUN,
		TWIN_MACHINEGUN
	}

	/**
	 * setWeaponImage maps these to indexes 0 to 3 of gunDrawables; the LEFT states alone target
	 * the left view.
	 */
	private enum WeaponState
	{
		OFF,
		ON,
		ZOOM_OFF,
		ZOOM_ON,
		LEFT_ON,
		LEFT_OFF,
		RIGHT_ON,
		RIGHT_OFF
	}

	private enum Side
	{
		LEFT,
		RIGHT
	}

	/**
	 * The order matches the load order of uiSoundIds that playSoundEffect indexes.
	 */
	private enum SoundEffect
	{
		AIM_OFF,
		AIM_ON,
		CAMERA_CLICK,
		NVG_OFF,
		NVG_ON
	}

	/**
	 * Bound to the looper of the thread that builds the fragment; every delayed runnable here runs
	 * on it, and onPause and resetState drop all of them.
	 */
	private Handler handler = new Handler();
	private Runnable hideLeftFlashRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			setWeaponImage(WeaponState.LEFT_OFF);
			fireLeftView.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * Scheduled only for GUN and for the right hand of TWIN_GUN; it picks the idle frame that fits
	 * the zoom state and weapon kind.
	 */
	private Runnable hideFireRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (!zoomed)
			{
				if (weaponType == WeaponType.TWIN_GUN)
				{
					setWeaponImage(WeaponState.RIGHT_OFF);
				}
				else
				{
					setWeaponImage(WeaponState.OFF);
				}
			}
			else
			{
				setWeaponImage(WeaponState.ZOOM_OFF);
			}

			fireView.setVisibility(View.INVISIBLE);
		}
	};

	// Keeps firing every 150 ms while the left trigger is held
	private Runnable leftMachineGunRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			ejectShells(Side.LEFT);

			if (leftFiring)
			{
				handler.postDelayed(leftMachineGunRunnable, 150);
			}
			else
			{
				setWeaponImage(WeaponState.LEFT_OFF);
				fireLeftView.setVisibility(View.INVISIBLE);
			}
		}
	};

	// Keeps firing every 150 ms while the right trigger is held
	private Runnable rightMachineGunRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			ejectShells(Side.RIGHT);

			// For example, a press held for 500 ms fires at 0 in fire, then here at 150, 300, 450
			// and 600, since the run at 600 still fires before it sees the flag cleared: five
			// shots in all.
			if (rightFiring)
			{
				handler.postDelayed(rightMachineGunRunnable, 150);
			}
			else
			{
				if (!zoomed)
				{
					if (weaponType == WeaponType.TWIN_MACHINEGUN)
					{
						setWeaponImage(WeaponState.RIGHT_OFF);
					}
					else
					{
						setWeaponImage(WeaponState.OFF);
					}
				}
				else
				{
					setWeaponImage(WeaponState.ZOOM_OFF);
				}

				fireView.setVisibility(View.INVISIBLE);
			}
		}
	};

	/**
	 * Turns an effect into its sample id by position in uiSoundIds and plays it once.
	 */
	private void playSoundEffect(SoundEffect soundEffect)
	{
		int resource = 0;
		switch (soundEffect)
		{
			case AIM_OFF:
				resource = uiSoundIds.get(0);
				break;
			case AIM_ON:
				resource = uiSoundIds.get(1);
				break;
			case CAMERA_CLICK:
				resource = uiSoundIds.get(2);
				break;
			case NVG_OFF:
				resource = uiSoundIds.get(3);
				break;
			case NVG_ON:
				resource = uiSoundIds.get(4);
				break;
		}

		playSoundId(resource, false);
	}

	private void playSoundId(int id, boolean looping)
	{
		// Plays at full volume on both channels at priority 0 and normal rate; a loop count of -1
		// repeats forever and 0 plays once.
		int streamId = soundPool.play(id, 1, 1, 0, looping ? -1 : 0, 1.0f);
		playingStreams.add(streamId);
	}

	private void stopSounds()
	{
		for (int i = 0; i < playingStreams.size(); i++)
		{
			if (playingStreams.get(i) != null)
			{
				soundPool.stop(playingStreams.get(i));
			}
		}

		playingStreams.clear();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The camera check waits 500 ms. If the permission is already granted the preview starts
		// here; otherwise the answer arrives in onRequestPermissionsResult with code 1.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (checkPermissions(new String[]{Manifest.permission.CAMERA}, 1))
				{
					handleRequest(1);
				}
			}
		}, 500);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// A pause within 500 ms of resuming also drops the delayed permission check posted in
		// onResume.
		handler.removeCallbacksAndMessages(null);

		if (cameraHelper != null)
		{
			cameraHelper.release();
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		resetState();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// The pool is released with the view, and onViewCreated builds a new one when the view
		// comes back.
		if (soundPool != null)
		{
			soundPool.release();
		}
	}

	/**
	 * Storage permission uses request code 2; when it is already granted, handleRequest(2) starts
	 * the capture at once.
	 */
	public void requestSave(boolean mode)
	{
		saveMode = mode;

		if (checkPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2))
		{
			handleRequest(2);
		}
	}

	@Override
	public void onPhotoReady(Bitmap photo)
	{
		// The layout is copied while its drawing cache is enabled, and disabling the cache
		// afterwards discards that cache.
		rootView.findViewById(R.id.share_layout).setDrawingCacheEnabled(true);
		Bitmap drawing = Bitmap.createBitmap(rootView.findViewById(R.id.share_layout).getDrawingCache());
		rootView.findViewById(R.id.share_layout).setDrawingCacheEnabled(false);

		// Both sides shrink to 65%, so a 1000×300 capture becomes 650×195 and keeps its proportion
		// when scaled to the photo.
		Bitmap scaled = BitmapUtils.scaleBitmap(drawing, (int) (drawing.getWidth() * 0.65f), (int) (drawing.getHeight() * 0.65f));
		// Kept in a field so resetState can cancel it.
		saveTask = new SaveImageTask(photo, scaled);
		saveTask.execute();
	}

	private class SaveImageTask extends AsyncTask<Void, Void, Void>
	{
		private Bitmap overlay;
		private final Bitmap photo;

		public SaveImageTask(Bitmap photo, Bitmap overlay)
		{
			this.photo = photo;
			this.overlay = overlay;
			// Runs on the UI thread from onPhotoReady. The preview stops redrawing continuously
			// while the photo is processed, and onPostExecute turns continuous rendering back on.
			glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// Applies the current filter, including the zoom filter when aiming, to the full
			// photo.
			Bitmap result = gpuImage.getBitmapWithFilterApplied(photo);

			if (zoomed)
			{
				// A zoomed result shrinks to 30% on each side, so a 3000×2000 photo becomes
				// 900×600.
				result = BitmapUtils.scaleBitmap(result, (int) (result.getWidth() * 0.3f), (int) (result.getHeight() * 0.3f));
			}

			float ratio = overlay.getWidth() / (float) overlay.getHeight();
			// The overlay is scaled to the result's width and keeps its own aspect ratio. For
			// example, a 650×195 overlay on a 900-wide result becomes 900×270.
			overlay = Bitmap.createScaledBitmap(overlay, result.getWidth(), (int) (result.getWidth() / ratio), false);

			Log.d(TAG, overlay.getWidth() + " " + overlay.getHeight() + " " + result.getWidth() + " " + result.getHeight());

			// Draw the overlay into the bottom-right corner of the photo
			Canvas canvas = new Canvas(result);
			// For the 900×600 result with a 900×270 overlay, px is 0 and py is 330, so the overlay
			// spans the bottom edge.
			float px = result.getWidth() - overlay.getWidth();
			float py = result.getHeight() - overlay.getHeight();
			canvas.drawBitmap(overlay, px, py, new Paint());

			if (saveMode)
			{
				((MainActivity) getActivity()).resultDestination.save(result);
			}
			else
			{
				((MainActivity) getActivity()).resultDestination.deliver(result, ResultDestination.Destination.SHARE, shareText);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			// Only a save restarts the preview and shows a toast; a failure while showing it is
			// ignored, for example when getString throws because the fragment is no longer
			// attached.
			if (saveMode)
			{
				if (cameraHelper != null)
				{
					cameraHelper.startPreview();
				}

				try
				{
					Toast.makeText(getActivity(), getString(R.string.saved), Toast.LENGTH_LONG).show();
				}
				catch(Exception e)
				{

				}
			}

			// Clearing the flag lets handleRequest accept the next capture.
			saving = false;
			glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		}
	}

	/**
	 * Only the first permission in the array is checked. When it is missing, the request is made
	 * and false is returned, and the answer comes later through onRequestPermissionsResult with
	 * the same code.
	 */
	public boolean checkPermissions(String[] permissions, int requestCode)
	{
		boolean result = false;

		if (ActivityCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED)
		{
			result = true;
		}
		else
		{
			ActivityCompat.requestPermissions(getActivity(), permissions, requestCode);
		}

		return result;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			// handleRequest has cases only for 1 and 2, so a grant for code 3 or 4 shows the toast
			// and does nothing else.
			case 3:
			case 4:
				String message;
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					handleRequest(requestCode);
					message = getString(R.string.permission_granted);
					Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
				}
				else
				{
					message = getString(R.string.permission_notgranted);
					Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	/**
	 * Code 1 starts the camera preview. Code 2 plays the shutter click, runs the white flash and
	 * asks CameraHelper for a picture, which returns through onPhotoReady.
	 */
	public void handleRequest(int request)
	{
		switch (request)
		{
			case 1:
				cameraHelper.startPreview();
				break;
			case 2:
				// A capture already underway makes any further save request a no-op.
				if (saving)
				{
					break;
				}

				saving = true;
				playSoundEffect(SoundEffect.CAMERA_CLICK);
				flashAnimation.setDuration(200);
				ImageView flash = rootView.findViewById(R.id.flash);
				flash.setVisibility(View.VISIBLE);
				// Clearing first restarts the fade from full opacity even if the previous flash is
				// still running.
				flash.clearAnimation();
				flash.startAnimation(flashAnimation);
				cameraHelper.takePicture();
				break;
		}
	}
}

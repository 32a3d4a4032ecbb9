/*
 * Shows the device's tilt on a custom panel, with a menu that can be hidden and holds calibration,
 * hold, sensitivity and click-sound options. Each resume rebuilds the layout, wires the widgets,
 * starts sensor listening and restores calibration, sensitivity and the calibrate-button choice
 * from shared preferences. onPause writes those values back, stops the sensors and releases the
 * sound player. The sensor callback turns accelerometer and magnetometer readings into two pitch
 * angles in degrees and passes them to the panel unless hold is on. It plays a click when the
 * enabled axes match the stored calibration to the whole degree.
 */
package com.norviza;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.ToggleButton;

public class acel extends Activity {

	public float cal = 0;
	private SensorManager sensorMgr;
	private double yAchse;
	private double zAchse;

	private RelativeLayout menu;
	public Button calibrateButton;
	public Button holdButton;
	public Button defaultButton;
	public Button backButton;
	public Button calibrationMenuButton;

	public CheckBox showCalibrationCheckBox;

	public int h;
	public int w;
	private GrafikPanel grafikPanel;

	private SeekBar seekBar;

	private SensorEventListener mySensorListener;

	private MediaPlayer mp;

	private ToggleButton soundSwitchX;
	private ToggleButton soundSwitchY;
	private boolean isTablet = false;
	
	/**
	 * Latest magnetometer and accelerometer readings; each sensor event updates only its own
	 * array, so every recompute pairs the newest values of both.
	 */
	float[] mags = new float[3];
	float[] accels = new float[3];
	
	/**
	 * getRotationMatrix and remapCoordinateSystem accept 9 or 16 element arrays; 16 gives 4x4
	 * matrices.
	 */
	int matrix_size = 16;
	float[] RotationMatrix = new float[matrix_size];
	float[] InclinationMatrix = new float[matrix_size];
	float[] outR = new float[matrix_size];
	
	/**
	 * Orientation angles in radians (azimuth, pitch, roll) from the unmapped and the remapped
	 * matrix; only index 1, the pitch, is read.
	 */
	float[] values = new float[3];
	float[] values2 = new float[3];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Returning false for any key not passed to super, including a Back that only closed the menu,
	 * tells the system the key was not consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		if (msg.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			if (menu.isShown() == false) {
				menu.setVisibility(View.VISIBLE);
			} else if (menu.isShown() == true) {
				menu.setVisibility(View.GONE);
			}
		}

		if (msg.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (menu.isShown() == false)
				return super.onKeyDown(keyCode, msg);
			else
				menu.setVisibility(View.GONE);
		}

		if (msg.getKeyCode() == KeyEvent.KEYCODE_HOME) {
			this.onPause();
		}

		return false;
	}

	@Override
	public void onPause() {
		// Keys and defaults must match the reads in onResume, including the "Sensetivity"
		// spelling; calibration doubles are stored as floats, so they come back with float
		// precision.
		SharedPreferences settings = getSharedPreferences("Settings",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("showCalButton", showCalibrationCheckBox.isChecked());
		editor.putFloat("calibrationY", (float) grafikPanel.calibrationY);
		editor.putFloat("calibrationZ", (float) grafikPanel.calibrationZ);
		editor.putFloat("Sensetivity", grafikPanel.sensetivity);
		editor.commit();
		// unregister listener
		sensorMgr.unregisterListener(mySensorListener);
		// onResume creates a new player each time.
		mp.release();

		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {

		// The layout is inflated again on every resume, so every view field and listener below is
		// rebound to fresh widgets each time.
		setContentView(R.layout.main);
		Log.d("", "onCreate");
		// A screen wider than tall at resume time sets isTablet, which swaps the two pitch
		// assignments in the sensor callback; nothing in this class sets it back to false.
		int screenSize = this.getResources().getDisplayMetrics().heightPixels;
		if (screenSize < this.getResources().getDisplayMetrics().widthPixels) {
			isTablet = true;
		}
		// media player for sound
		mp = MediaPlayer.create(acel.this, R.raw.click_off);

		menu = (RelativeLayout) findViewById(R.id.hidecontainer);
		soundSwitchX = (ToggleButton) findViewById(R.id.ToggleButton01);
		soundSwitchY = (ToggleButton) findViewById(R.id.ToggleButton02);
		showCalibrationCheckBox = (CheckBox) findViewById(R.id.CheckBox01);

		seekBar = (SeekBar) findViewById(R.id.SeekBar01);

		OnSeekBarChangeListener seekBarListener = new OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Progress is an int, so this is integer division: progress 23 gives 2, 44 gives
				// 5, and anything below 16 gives 0 or 1 and is raised to the minimum of 2.
				grafikPanel.sensetivity = seekBar.getProgress() / 8;
				if (grafikPanel.sensetivity < 2) {
					grafikPanel.sensetivity = 2;
				}
			}

		};

		seekBar.setOnSeekBarChangeListener(seekBarListener);

		// The listener reads calibrateButton, assigned just below; it only runs on a later check
		// change, by which time the field is set.
		showCalibrationCheckBox
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked == false) {
							calibrateButton.setVisibility(View.GONE);
						} else if (isChecked == true)
							calibrateButton.setVisibility(View.VISIBLE);
					}
				});

		calibrateButton = (Button) findViewById(R.id.Button01);
		calibrateButton.setText(R.string.calibrate);
		holdButton = (Button) findViewById(R.id.Button02);
		holdButton.setText(R.string.b2hold);
		defaultButton = (Button) findViewById(R.id.dButton);
		backButton = (Button) findViewById(R.id.backButton);
		calibrationMenuButton = (Button) findViewById(R.id.calibrateMenuButton);

		OnClickListener clickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (v.getId() == R.id.Button01
						|| v.getId() == R.id.calibrateMenuButton) {
					// The current angles become the calibration; while hold is on these are the
					// frozen values.
					grafikPanel.calibrationZ = zAchse;
					grafikPanel.calibrationY = yAchse;
					grafikPanel.initPos();

				} else if (v.getId() == R.id.Button02) {
					// Hold only stops the sensor callback from updating the angles and from
					// clicking; the panel keeps receiving the last values.
					if (grafikPanel.gehalten == false) {
						holdButton.setText(R.string.b2release);
						grafikPanel.gehalten = true;
					} else if (grafikPanel.gehalten == true) {
						holdButton.setText(R.string.b2hold);
						grafikPanel.gehalten = false;
					}

				} else if (v.getId() == R.id.dButton) {
					// Sensitivity 5 maps to progress 40 under the times-8 scale; setting progress
					// from code does not fire onStopTrackingTouch, so sensitivity is set directly
					// as well.
					grafikPanel.sensetivity = 5;
					seekBar.setProgress(5 * 8);
				}
				if (v.getId() == R.id.backButton) {
					menu.setVisibility(View.GONE);
				}
			}

		};

		calibrateButton.setOnClickListener(clickListener);
		holdButton.setOnClickListener(clickListener);
		defaultButton.setOnClickListener(clickListener);
		backButton.setOnClickListener(clickListener);
		calibrationMenuButton.setOnClickListener(clickListener);

		// grafikPanel must be bound before initSensor registers the listener, because every sensor
		// event writes to it.
		grafikPanel = (GrafikPanel) findViewById(R.id.GrafikPanel01);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		initSensor();

		// retrieve saved values from shared prefs
		SharedPreferences settings = getSharedPreferences("Settings",
				MODE_PRIVATE);
		double calibrationYPref = settings.getFloat("calibrationY", 0);
		double calibrationZPref = settings.getFloat("calibrationZ", 0);
		float sensetivityPref = settings.getFloat("Sensetivity", 5);
		boolean showCalButtonPref = settings.getBoolean("showCalButton", true);

		grafikPanel.calibrationY = calibrationYPref;
		grafikPanel.calibrationZ = calibrationZPref;
		grafikPanel.sensetivity = sensetivityPref;
		// The cast applies to sensetivity before multiplying, so 5.7 gives progress 40.
		seekBar.setProgress((int) grafikPanel.sensetivity * 8);
		// setChecked notifies the listener only when the state changes, so visibility is also set
		// explicitly below.
		showCalibrationCheckBox.setChecked(showCalButtonPref);
		if (showCalButtonPref == true) {
			calibrateButton.setVisibility(View.VISIBLE);
		} else
			calibrateButton.setVisibility(View.GONE);

		super.onResume();
	}

	public void initSensor() {
		// One listener serves all three registered sensors and tells them apart by sensor type.
		mySensorListener = new SensorEventListener() {

			@Override
			public void onSensorChanged(SensorEvent event) {

				Sensor current = event.sensor;
				int type = current.getType();
				// Orientation-sensor events match neither case, so they only trigger a recompute
				// from the cached arrays.
				switch (type) {
				case Sensor.TYPE_MAGNETIC_FIELD:
					mags[0] = event.values[0];
					mags[1] = event.values[1];
					mags[2] = event.values[2];
					break;
				case Sensor.TYPE_ACCELEROMETER:
					accels[0] = event.values[0];
					accels[1] = event.values[1];
					accels[2] = event.values[2];
					break;
				}

				SensorManager.getRotationMatrix(RotationMatrix, InclinationMatrix,
						accels, mags);
				
				// Remapping with AXIS_Y and AXIS_MINUS_X turns the frame a quarter turn about the
				// screen's normal, so the pitch of each frame follows tilt along a different
				// screen axis.
				SensorManager.remapCoordinateSystem(RotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, outR);
				
				SensorManager.getOrientation(RotationMatrix, values);
				
				SensorManager.getOrientation(outR, values2);
				

				if (grafikPanel.gehalten == false) {
					
					// On a wide screen the two pitches are assigned the other way round.
					if(!isTablet){
					yAchse = Math.toDegrees(values[1]);
					zAchse = Math.toDegrees(values2[1]);
					}else{
						zAchse = Math.toDegrees(values[1]);
						yAchse = Math.toDegrees(values2[1]);
					}
					
				}

				grafikPanel.y = (float) yAchse;
				grafikPanel.z = (float) zAchse;

				if (grafikPanel.gehalten == false) {
					if (soundSwitchX.isChecked() && soundSwitchY.isChecked()) {
						// Angles and calibration are truncated toward zero before comparing, so a
						// click needs matching whole degrees: z of 12.7 against a calibration of
						// 12.2 gives 12 - 12 = 0 and clicks, 13.1 does not, and -0.4 truncates to
						// 0 and matches 0.3. With both switches on, both axes must match on the
						// same event.
						if ((int) grafikPanel.z - (int) grafikPanel.calibrationZ == 0
								&& (int) grafikPanel.y
										- (int) grafikPanel.calibrationY == 0) {
							mp.start();
						}
					} else if (soundSwitchX.isChecked()) {
						if ((int) grafikPanel.z - (int) grafikPanel.calibrationZ == 0) {
							mp.start();
						}
					} else if (soundSwitchY.isChecked()) {
						if ((int) grafikPanel.y - (int) grafikPanel.calibrationY == 0) {
							mp.start();
						}
					}
				}
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {

			}
		};

		// SENSOR_DELAY_FASTEST delivers events as fast as the hardware allows; the single
		// unregisterListener call in onPause removes this listener from all three sensors.
		sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);

		Sensor magneticSensor = sensorMgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		Sensor accelerometer = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor orientationSensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		sensorMgr.registerListener(mySensorListener, orientationSensor,
				SensorManager.SENSOR_DELAY_FASTEST);
		sensorMgr.registerListener(mySensorListener, magneticSensor,
				SensorManager.SENSOR_DELAY_FASTEST);
		sensorMgr.registerListener(mySensorListener, accelerometer,
				SensorManager.SENSOR_DELAY_FASTEST);
	}
}

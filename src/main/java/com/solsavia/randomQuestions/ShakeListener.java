/*
 * Detects shakes from the first accelerometer the SensorManager reports: initListener registers at
 * game rate and dismissListener unregisters. Each reading is turned into total acceleration in
 * units of gravity. A shake is reported to OnShakeListener when that value drops back below the
 * threshold, 2.0 g by default, right after a reading above it.
 */
package com.solsavia.randomQuestions;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

public class ShakeListener implements SensorEventListener{

	private final String TAG = ShakeListener.class.getSimpleName();

	private SensorManager mSensorManager;
	private Sensor mAccelerationSensor;
	private List<Sensor> mSensors;

	private double mForceThreshHold = 2.0, mTotalForcePrev;
	
	private OnShakeListener mOnShakeListener = null;

	
	public ShakeListener(SensorManager sensorManager){
		mSensorManager = sensorManager;
	}
	
	public void setForceThreshHold(double threshhold){
		mForceThreshHold = threshhold;
	}

	public double getForceThreshHold(){
		return mForceThreshHold;
	}

	public void initListener(){
		mSensors = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		// With no accelerometer nothing is registered and onShake never fires.
		if(mSensors.size() > 0){
			mAccelerationSensor = mSensors.get(0);
			mSensorManager.registerListener(this, mAccelerationSensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}
	
	public void dismissListener(){
		mSensorManager.unregisterListener(this);
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		double totalForce = 0.0;
		
		// Each axis is divided by standard gravity, so the magnitude sqrt(x² + y² + z²) is in g
		// and a device at rest reads about 1.0.
		totalForce = totalForce + Math.pow(event.values[0] / SensorManager.GRAVITY_EARTH, 2.0);
		totalForce = totalForce + Math.pow(event.values[1] / SensorManager.GRAVITY_EARTH, 2.0);
		totalForce = totalForce + Math.pow(event.values[2] / SensorManager.GRAVITY_EARTH, 2.0);
		totalForce = Math.sqrt(totalForce);
		
		// Fires on the falling edge, e.g. threshold 2.0 with readings 2.4 then 1.1; the previous
		// value starts at 0, so the first reading never fires.
		if(totalForce < mForceThreshHold && mTotalForcePrev > mForceThreshHold && mOnShakeListener != null)
			mOnShakeListener.onShake();
		
		mTotalForcePrev = totalForce;
	}
	
	public void setOnShakeListener(OnShakeListener listener){
		mOnShakeListener = listener;
	}
	
	public interface OnShakeListener{
		public void onShake();
	}

}

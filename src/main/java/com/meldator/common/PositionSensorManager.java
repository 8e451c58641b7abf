/*
 * Reports each proximity sensor reading to a listener as near or far. registerPositionSensor must
 * be called before any readings arrive, and unRegisterPositionSensor stops them; both use the
 * sensorManager and the flag kept here. onSensorChanged classifies readings using lastRange,
 * ranges and maxRange, which persist across registrations.
 */
package com.meldator.common;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.meldator.UApplication;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PositionSensorManager implements SensorEventListener {
	private static final String TAG = "PositionSensorManager";
	private boolean bRegisterPostionSensor;
	private float lastRange;
	private float range1;
	private float range2 = -1;
	/**
	 * Distinct readings seen so far, capped at three. While fewer than three are known, the
	 * direction of change decides near or far; after that, the comparison with maxRange decides.
	 */
	private Set<Float> ranges = new HashSet<Float>();
	private SensorManager sensorManager;
	/**
	 * Sensor maximum capped at UApplication.MAX_SENSOR_POSITION; readings at or above it count as
	 * far.
	 */
	private float maxRange;
	private Context context;
	private PositionSensorListener positionSensorListener;

	public interface PositionSensorListener {
		void onMoveNear();
		void onMoveFar();
	}
	
	public PositionSensorManager(Context context,PositionSensorListener listener){
		this.context = context;
		positionSensorListener = listener;
	}

	public PositionSensorListener getPositionSensorListener() {
		return positionSensorListener;
	}

	public void setPositionSensorListener(PositionSensorListener positionSensorListener) {
		this.positionSensorListener = positionSensorListener;
	}

	public void registerPositionSensor() {
		if (context == null)
			context = UApplication.getApplication();
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> sensorlist = sensorManager.getSensorList(Sensor.TYPE_ALL);
		// Registers only the first proximity sensor found. If none exists, the flag stays false
		// and no readings ever arrive.
		for (Sensor sensor : sensorlist) {
			if (sensor.getType() != Sensor.TYPE_PROXIMITY)
				continue;
			bRegisterPostionSensor = true;
			maxRange = sensor.getMaximumRange();
			ULogger.i(TAG, "max range:" + maxRange);
			if (maxRange > UApplication.MAX_SENSOR_POSITION)
				maxRange = UApplication.MAX_SENSOR_POSITION;
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
			break;
		}
	}

	public void unRegisterPositionSensor() {
		// The flag makes repeated or unmatched calls do nothing.
		if (bRegisterPostionSensor) {
			sensorManager.unregisterListener(this);
			bRegisterPostionSensor = false;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 ** 当传感器数值改变时回调该方法
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
			float x = event.values[0];
			ULogger.i(TAG, "x:" + x);
			
			// Adding before the check means the third distinct reading already switches to the
			// maxRange rule.
			if (ranges.size() < 3) {
				ranges.add(x);
			}
			if (ranges.size() < 3) {
				// lastRange starts at 0. E.g. readings 5 then 0: the first is far, and 0 is below
				// lastRange so it is near. A repeated 0 stays near because it is below maxRange,
				// while a repeated maximum reading is far.
				if (lastRange > x || (lastRange == x && x < maxRange)) {
					if (positionSensorListener != null)
						positionSensorListener.onMoveNear();
				} else {
					if (positionSensorListener != null)
						positionSensorListener.onMoveFar();
				}
			} else {
				if (x < maxRange) {
					if (positionSensorListener != null)
						positionSensorListener.onMoveNear();
				} else {
					if (positionSensorListener != null)
						positionSensorListener.onMoveFar();
				}
			}
			if (lastRange != x) {
				lastRange = x;
			}
		}
	}
}

/*
 * Receives sensor callbacks and copies the three axes of each accelerometer reading into
 * AccelerometerReader's shared array, ignoring other sensors and all accuracy changes.
 */
package unnamed;

import android.hardware.SensorListener;
import android.hardware.SensorManager;

final class AccelerometerListener implements SensorListener {

    public final void onSensorChanged(int sensor, float[] values) {
        if (sensor == SensorManager.SENSOR_ACCELEROMETER) {
            System.arraycopy(values, 0, AccelerometerReader.accelerometerValues, 0, 3);
        }
    }

    public final void onAccuracyChanged(int sensor, int accuracy) {
    }
}

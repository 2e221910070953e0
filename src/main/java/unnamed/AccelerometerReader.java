/*
 * Keeps the latest accelerometer sample in a static three-element array, which one shared listener
 * fills at the fastest sensor rate. Until registerSensors runs, the array holds the default zeros.
 */
package unnamed;

import android.content.Context;
import android.hardware.SensorManager;

public final class AccelerometerReader {

    private static SensorManager sensorManager;
    public static final float[] accelerometerValues = new float[3];
    private static final AccelerometerListener listener = new AccelerometerListener();

    public static void registerSensors(Context context) {
        // One listener for the game: the one a former start registered goes first.
        if (sensorManager != null) {
            sensorManager.unregisterListener(listener);
        }
        // getSystemService can return null. In that case nothing is registered and the array keeps
        // whatever values it last received.
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            sensorManager.registerListener(listener, 
                                           SensorManager.SENSOR_ACCELEROMETER,
                                           SensorManager.SENSOR_DELAY_FASTEST);
        }
    }
}

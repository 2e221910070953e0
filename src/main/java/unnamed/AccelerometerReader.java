package unnamed;

import android.content.Context;
import android.hardware.SensorManager;

public final class AccelerometerReader {

    private static SensorManager sensorManager;
    public static final float[] accelerometerValues = new float[3];

    public static void registerSensors(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            sensorManager.registerListener(new AccelerometerListener(), 
                                           SensorManager.SENSOR_ACCELEROMETER,
                                           SensorManager.SENSOR_DELAY_FASTEST);
        }
    }
}

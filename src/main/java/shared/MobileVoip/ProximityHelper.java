package shared.MobileVoip;

import android.hardware.SensorEvent;

/**
 * Decides whether the call screen should be shown or hidden for a proximity sensor reading.
 */
public final class ProximityHelper {

    public enum Action {
        Show,
        Hide
    }

    /** Hide when something is nearer than the sensor's maximum range, otherwise Show. */
    public static Action evaluate(SensorEvent event) {
        if (event.values[0] < event.sensor.getMaximumRange()) {
            return Action.Hide;
        }
        return Action.Show;
    }
}

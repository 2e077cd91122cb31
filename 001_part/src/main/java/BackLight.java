/*
 * Switches the device backlight fully on or off, printing any failure instead of throwing it.
 */
import com.nokia.mid.ui.DeviceControl;

public class BackLight {
    public static void setBacklight(boolean on) {
        try {
            // Light 0 gets level 100 when on is true, otherwise 0.
            DeviceControl.setLights(0, on ? 100 : 0);
        } catch (Throwable e) {
            System.out.println(new StringBuffer().append("BackLight: ").append(e.toString()).toString());
        }
    }
}

/*
 * Stand-in for the phone's JSR-256 sensor API (javax.microedition.sensor): MicroEmulator has none.
 * Only what Loader uses. One acceleration sensor; its connection is
 * org.microemu.cldc.sensor.Connection, which Connector.open finds for "sensor:" URLs.
 */
package javax.microedition.sensor;

public class SensorManager {
	/** The one acceleration sensor, or none for other quantities. */
	public static SensorInfo[] findSensors(String quantity, String contextType) {
		if (!"acceleration".equals(quantity)) {
			return new SensorInfo[0];
		}
		return new SensorInfo[] { new SensorInfo() {
			public String getUrl() {
				return "sensor:acceleration;contextType=user;model=stand-in";
			}
		} };
	}
}

/* Stand-in for the phone's JSR-256 sensor API: only what Loader uses. */
package javax.microedition.sensor;

public interface SensorInfo {
	String getUrl();
}

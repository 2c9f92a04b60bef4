/* Stand-in for the phone's JSR-256 sensor API: only what Loader uses. */
package javax.microedition.sensor;

public interface SensorConnection extends javax.microedition.io.Connection {
	void setDataListener(DataListener listener, int bufferSize);
}

/* Stand-in for the phone's JSR-256 sensor API: only what Loader uses. */
package javax.microedition.sensor;

public interface Data {
	ChannelInfo getChannelInfo();

	double[] getDoubleValues();

	int[] getIntValues();
}

/* Stand-in for the phone's JSR-256 sensor API: only what Loader uses (constants as on the phone). */
package javax.microedition.sensor;

public interface ChannelInfo {
	int TYPE_DOUBLE = 1;
	int TYPE_INT = 2;

	int getDataType();

	/** Int values are value * 10^scale in the channel's unit. */
	int getScale();
}

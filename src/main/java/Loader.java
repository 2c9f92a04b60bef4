import javax.microedition.io.Connector;
import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

/**
 * Feeds the acceleration sensor (JSR-256) to LizardCanvas.setView. load() runs only when the phone
 * has the sensor API (LizardCanvas.initGame probes for it); it opens the first acceleration sensor
 * and throws when there is none, so initGame leaves the tilt control off. Readings are m/s^2 per
 * axis (double channels, or int channels scaled by 10^scale); 1 g (9.81) gives 400, the full scale
 * GameWorld expects, and more is clamped to +-400.
 */
class Loader implements DataListener {
	static void load() throws Exception {
		SensorInfo[] sensors = SensorManager.findSensors("acceleration", null);
		// findSensors returns an empty array when there is no sensor, and sensors[0] then throws.
		SensorConnection sensor = (SensorConnection) Connector.open(sensors[0].getUrl());
		// A buffer of one delivers each reading as it comes.
		sensor.setDataListener(new Loader(), 1);
	}

	public void dataReceived(SensorConnection sensor, Data[] data, boolean isDataLost) {
		// The first three channels are taken as x, y and z, in the order the sensor lists them.
		LizardCanvas.setView(scale(data[0]), scale(data[1]), scale(data[2]));
	}

	/** One axis of a reading, 1 g = 400, clamped to +-400. */
	static int scale(Data axis) {
		ChannelInfo info = axis.getChannelInfo();
		double value;
		if (info.getDataType() == ChannelInfo.TYPE_INT) {
			value = axis.getIntValues()[0];
			// A negative scale divides and a positive one multiplies. For example, raw 981 at
			// scale -2 is 9.81.
			for (int i = info.getScale(); i < 0; i++) {
				value /= 10;
			}
			for (int i = info.getScale(); i > 0; i--) {
				value *= 10;
			}
		} else {
			value = axis.getDoubleValues()[0];
		}
		// For example, 9.81 gives 400 and 4.9 gives 199.
		int view = (int) (value * 400 / 9.81);
		return view > 400 ? 400 : view < -400 ? -400 : view;
	}
}

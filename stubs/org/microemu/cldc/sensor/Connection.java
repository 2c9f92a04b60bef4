/*
 * Stand-in for the phone's JSR-256 sensor API: the connection of its one acceleration sensor.
 * MicroEmulator's Connector.open opens a "scheme:" URL through org.microemu.cldc.<scheme>.Connection,
 * so this class makes the sensor's "sensor:" URL open. The reading is a setting a try can change while
 * the game runs: the file named by the system property lizard.tilt (default .lizard-tilt in the
 * user's home directory) holding three integers "x y z", the acceleration along each axis in
 * hundredths of m/s^2 (981 = 1 g); a missing or unreadable file reads 0 0 0. A small thread hands
 * the values to the listener about ten times a second, as int channels with scale -2.
 */
package org.microemu.cldc.sensor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;

public class Connection implements org.microemu.cldc.ClosedConnection, SensorConnection, Runnable {
	DataListener listener;

	public javax.microedition.io.Connection open(String url) {
		return new Connection();
	}

	/**
	 * bufferSize is ignored and each Data holds one value, where JSR-256 buffers bufferSize values
	 * per channel. A null listener, which JSR-256 rejects, just stops delivery here.
	 */
	public void setDataListener(DataListener l, int bufferSize) {
		boolean idle = listener == null;
		listener = l;
		if (idle) {
			Thread thread = new Thread(this);
			thread.setDaemon(true);
			thread.start();
		}
	}

	public void close() {
		listener = null;
	}

	public void run() {
		DataListener l;
		while ((l = listener) != null) {
			int[] v = read();
			l.dataReceived(this, new Data[] { new Axis(v[0]), new Axis(v[1]), new Axis(v[2]) }, false);
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** The setting now: x, y, z from the file, or 0 0 0. */
	static int[] read() {
		String name = System.getProperty("lizard.tilt", System.getProperty("user.home") + File.separator + ".lizard-tilt");
		try {
			String[] s = new String(Files.readAllBytes(Paths.get(name))).trim().split("\\s+");
			return new int[] { Integer.parseInt(s[0]), Integer.parseInt(s[1]), Integer.parseInt(s[2]) };
		} catch (Exception e) {
			return new int[3];
		}
	}

	/** One axis of one reading: an int channel, value * 10^-2 m/s^2. */
	static class Axis implements Data, ChannelInfo {
		final int value;

		Axis(int value) {
			this.value = value;
		}

		public ChannelInfo getChannelInfo() {
			return this;
		}

		public int getDataType() {
			return TYPE_INT;
		}

		public int getScale() {
			return -2;
		}

		public int[] getIntValues() {
			return new int[] { value };
		}

		public double[] getDoubleValues() {
			throw new IllegalStateException("int channel");
		}
	}
}

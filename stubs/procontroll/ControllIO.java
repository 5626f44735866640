// Stand-in for the procontroll library, which no package registry serves: the joypads are the
// Linux joystick devices, the js* files in /dev/input (or in the folder that the system property
// procontroll.devices names), in name order.
package procontroll;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import processing.core.PApplet;

public class ControllIO {
	static ControllIO instance;
	ArrayList<ControllDevice> devices = new ArrayList<ControllDevice>();

	ControllIO() {
		File[] files = new File(System.getProperty("procontroll.devices", "/dev/input")).listFiles();
		if (files == null)
			return;
		Arrays.sort(files);
		for (File f : files)
			if (f.getName().startsWith("js"))
				devices.add(new ControllDevice(f));
	}

	public static synchronized ControllIO getInstance(PApplet applet) {
		if (instance == null)
			instance = new ControllIO();
		return instance;
	}

	public int getNumberOfDevices() {
		return devices.size();
	}

	public ControllDevice getDevice(int i) {
		return devices.get(i);
	}
}

// Stand-in for the procontroll library: one Linux joystick device, read on a daemon thread. Each
// event is 8 bytes, little-endian: unsigned 32-bit time, signed 16-bit value, 8-bit type, 8-bit
// number; type 0x01 is a button, with 0x80 added for the state reported at start-up.
package procontroll;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

public class ControllDevice implements Runnable {
	File file;
	String name;
	ControllButton[] buttons = new ControllButton[256];

	ControllDevice(File file) {
		this.file = file;
		try {
			name = new String(Files.readAllBytes(new File("/sys/class/input/" + file.getName() + "/device/name").toPath())).trim();
		} catch (Exception e) {
			name = file.getName();
		}
		for (int i = 0; i < buttons.length; i++)
			buttons[i] = new ControllButton();
		Thread reader = new Thread(this, "joystick " + file);
		reader.setDaemon(true);
		reader.start();
	}

	public String getName() {
		return name;
	}

	public ControllButton getButton(int i) {
		return buttons[i];
	}

	public void run() {
		byte[] e = new byte[8];
		while (true) {
			// Opened here, not in the constructor: a FIFO blocks on open until it has a writer.
			try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
				while (true) {
					in.readFully(e);
					int value = (short) ((e[4] & 0xff) | (e[5] << 8));
					if ((e[6] & 0x7f) == 0x01)
						buttons[e[7] & 0xff].value = value;
				}
			} catch (Exception ex) {
				// The writer closed or the device went away: open it again a moment later.
				try {
					Thread.sleep(200);
				} catch (InterruptedException ie) {
					return;
				}
			}
		}
	}
}

// Stand-in for the procontroll library: a joypad button, pressed while its last value is not 0.
package procontroll;

public class ControllButton {
	volatile int value;

	public boolean pressed() {
		return value != 0;
	}
}

// Stand-in for the sojamo.drop library: one drop, as the dropped files' paths (one a line) or
// the dropped text.
package sojamo.drop;

public class DropEvent {
	String text;

	DropEvent(String text) {
		this.text = text;
	}

	public String toString() {
		return text;
	}
}

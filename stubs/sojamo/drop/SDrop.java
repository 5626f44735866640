// Stand-in for the sojamo.drop library, which no package registry serves: a drop target on the
// sketch's window that hands each dropped file list or text to the sketch's dropEvent(DropEvent).
package sojamo.drop;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import processing.core.PApplet;

public class SDrop extends DropTargetAdapter {
	PApplet applet;
	ConcurrentLinkedQueue<DropEvent> drops = new ConcurrentLinkedQueue<DropEvent>();

	public SDrop(PApplet applet) {
		this.applet = applet;
		new DropTarget(applet, DnDConstants.ACTION_COPY, this, true);
		// Drops arrive on the AWT thread; they are handed on from pre(), on the sketch's own
		// thread, so that the sketch never sees one in the middle of draw().
		applet.registerMethod("pre", this);
	}

	public void drop(DropTargetDropEvent evt) {
		try {
			String text;
			if (evt.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				evt.acceptDrop(DnDConstants.ACTION_COPY);
				text = "";
				for (Object f : (List<?>) evt.getTransferable().getTransferData(DataFlavor.javaFileListFlavor))
					text += ((File) f).getPath() + "\n";
			} else if (evt.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				evt.acceptDrop(DnDConstants.ACTION_COPY);
				text = (String) evt.getTransferable().getTransferData(DataFlavor.stringFlavor);
			} else {
				evt.rejectDrop();
				return;
			}
			drops.add(new DropEvent(text));
			evt.dropComplete(true);
		} catch (Exception e) {
			e.printStackTrace();
			evt.dropComplete(false);
		}
	}

	public void pre() {
		DropEvent evt;
		while ((evt = drops.poll()) != null) {
			try {
				applet.getClass().getMethod("dropEvent", DropEvent.class).invoke(applet, evt);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}

/*
 * Stand-in: replaces the systray4j library (snoozesoft.systray4j), which no registry serves.
 * Only the members that SpoolServerUI calls: a menu entry of the tray, handed on to a
 * java.awt.MenuItem when the desktop has a tray.
 */
package snoozesoft.systray4j;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SysTrayMenuItem {

	private final String label;
	private final String actionCommand;
	private final List<SysTrayMenuListener> listeners = new CopyOnWriteArrayList<>();

	public SysTrayMenuItem(String label, String actionCommand) {
		this.label = label;
		this.actionCommand = actionCommand;
	}

	public void addSysTrayMenuListener(SysTrayMenuListener listener) {
		listeners.add(listener);
	}

	java.awt.MenuItem toAwt() {
		java.awt.MenuItem item = new java.awt.MenuItem(label);
		item.setActionCommand(actionCommand);
		item.addActionListener(e -> {
			SysTrayMenuEvent ev = new SysTrayMenuEvent(this, actionCommand);
			for (SysTrayMenuListener l : listeners) {
				l.menuItemSelected(ev);
			}
		});
		return item;
	}
}

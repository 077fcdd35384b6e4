/*
 * Stand-in: replaces the systray4j library (snoozesoft.systray4j), which no registry serves.
 * Only the members that SpoolServerUI calls: the icon is read from the classpath as
 * name + ".gif" (e.g. icons/serveri.gif).
 */
package snoozesoft.systray4j;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SysTrayMenuIcon {

	private final String name;
	private final List<SysTrayMenuListener> listeners = new CopyOnWriteArrayList<>();

	public SysTrayMenuIcon(String name) {
		this.name = name;
	}

	public void addSysTrayMenuListener(SysTrayMenuListener listener) {
		listeners.add(listener);
	}

	URL getUrl() {
		return SysTrayMenuIcon.class.getClassLoader().getResource(name + ".gif");
	}

	Image toAwt() {
		URL url = getUrl();
		return url == null ? null : Toolkit.getDefaultToolkit().getImage(url);
	}

	void fireClicked(boolean doubleClick) {
		SysTrayMenuEvent ev = new SysTrayMenuEvent(this, name);
		for (SysTrayMenuListener l : listeners) {
			if (doubleClick) {
				l.iconLeftDoubleClicked(ev);
			} else {
				l.iconLeftClicked(ev);
			}
		}
	}
}

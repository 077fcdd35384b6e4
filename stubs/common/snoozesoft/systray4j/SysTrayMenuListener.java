/*
 * Stand-in: replaces the systray4j library (snoozesoft.systray4j), which no registry serves.
 * Only the members that SpoolServerUI calls.
 */
package snoozesoft.systray4j;

import java.util.EventListener;

public interface SysTrayMenuListener extends EventListener {

	void menuItemSelected(SysTrayMenuEvent e);

	void iconLeftClicked(SysTrayMenuEvent e);

	void iconLeftDoubleClicked(SysTrayMenuEvent e);
}

/*
 * Stand-in: replaces the systray4j library (snoozesoft.systray4j), which no registry serves.
 * Only the members that SpoolServerUI calls.
 */
package snoozesoft.systray4j;

import java.util.EventObject;

public class SysTrayMenuEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final String actionCommand;

	public SysTrayMenuEvent(Object source, String actionCommand) {
		super(source);
		this.actionCommand = actionCommand;
	}

	public String getActionCommand() {
		return actionCommand;
	}
}

/*
 * Stand-in: replaces the systray4j library (snoozesoft.systray4j), which no registry serves.
 * Only the members that SpoolServerUI calls. Where the desktop has a tray the menu is handed on to
 * java.awt.SystemTray (double click on the icon, left click, menu items); otherwise only the
 * current icon and tool tip are kept.
 */
package snoozesoft.systray4j;

import java.awt.GraphicsEnvironment;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class SysTrayMenu {

	private SysTrayMenuIcon icon;
	private String toolTip;
	private TrayIcon trayIcon = null;
	private PopupMenu popup = null;

	public SysTrayMenu(SysTrayMenuIcon icon, String toolTip) {
		this.icon = icon;
		this.toolTip = toolTip;
		try {
			if (!GraphicsEnvironment.isHeadless() && SystemTray.isSupported() && icon.toAwt() != null) {
				popup = new PopupMenu();
				trayIcon = new TrayIcon(icon.toAwt(), toolTip, popup);
				trayIcon.setImageAutoSize(true);
				// the tray sends an action on double click
				trayIcon.addActionListener(e -> this.icon.fireClicked(true));
				trayIcon.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent e) {
						if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 1) {
							SysTrayMenu.this.icon.fireClicked(false);
						}
					}
				});
				SystemTray.getSystemTray().add(trayIcon);
			}
		} catch (Exception | LinkageError e) {
			trayIcon = null;
		}
	}

	public void addItem(SysTrayMenuItem item) {
		if (popup != null) {
			popup.add(item.toAwt());
		}
	}

	public void setIcon(SysTrayMenuIcon icon) {
		this.icon = icon;
		if (trayIcon != null && icon.toAwt() != null) {
			trayIcon.setImage(icon.toAwt());
		}
	}

	public void setToolTip(String toolTip) {
		this.toolTip = toolTip;
		if (trayIcon != null) {
			trayIcon.setToolTip(toolTip);
		}
	}

	public String getToolTip() {
		return toolTip;
	}
}

package com.pelladex.intview.commons;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Table;

/**
 * Costruzione di elementi video ricorrenti.
 */
public final class VideoBuilder {

	private VideoBuilder() {
	}

	/**
	 * Crea una voce di menu.
	 * 
	 * @param image puo' essere null
	 * @param accelerator 0 per nessuno
	 */
	public static MenuItem buildMItem(final Menu menu, final int style, final String text,
			final Image image, final int accelerator) {
		final MenuItem mi = new MenuItem(menu, style);
		mi.setText(text);
		if (image != null) mi.setImage(image);
		if (accelerator != 0) mi.setAccelerator(accelerator);
		return mi;
	}

	/**
	 * Posizione (coordinate dello schermo) per un menu od una finestra aperti sul controllo: il
	 * puntatore se e' sul controllo, altrimenti l'angolo in alto a sinistra del controllo.
	 * 
	 * @return {x, y}
	 */
	public static int[] getControlPosition(final Control control) {
		final Point origin = control.toDisplay(0, 0);
		final Point size = control.getSize();
		final Point cursor = control.getDisplay().getCursorLocation();
		if (new Rectangle(origin.x, origin.y, size.x, size.y).contains(cursor)) {
			return new int[] { cursor.x, cursor.y };
		}
		return new int[] { origin.x, origin.y };
	}

	public static ScrollBar getVerticalBar(final Table table) {
		return table.getVerticalBar();
	}
}

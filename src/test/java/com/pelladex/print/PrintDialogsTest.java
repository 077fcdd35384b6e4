/*
 * Drives three modal dialogs, each of whose open() runs its own event loop on the test thread and
 * returns only when the dialog closes. Before each open, whenOpen queues a task on the display
 * that polls until a visible shell with a parent appears, fills in its controls, then presses a
 * toolbar item, so the dialog closes and open() returns its result. child picks controls by type
 * and position among a shell's direct children. The settings test points user.home at the temp
 * folder and clears PropertyManager's cached file, and puts both back afterwards.
 */
package com.pelladex.print;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.OutputQueue;
import com.pelladex.common.business.PropertyManager;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Properties;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The reply, output queue and settings dialogs, driven from another thread (Xvfb).
 */
class PrintDialogsTest {

	@TempDir
	File dir;

	/** When the dialog is open: fills it in, then presses toolbar button 0 (OK) or 1 (cancel). */
	static void whenOpen(Display d, Consumer<Shell> fill, int button) {
		// asyncExec hands the work to the UI thread, where SWT widgets may be touched; the extra
		// thread only posts it, and the task runs once open() is pumping events.
		new Thread(() -> d.asyncExec(new Runnable() {
			public void run() {
				for (Shell s : d.getShells()) {
					// The shell with a parent is the dialog, not the test's own parent shell,
					// which has none; the visibility check waits until open() has shown it.
					if (s.getParent() != null && s.isVisible()) {
						fill.accept(s);
						for (Control c : s.getChildren())
							if (c instanceof ToolBar)
								((ToolBar) c).getItem(button).notifyListeners(SWT.Selection, new Event());
						return;
					}
				}
				// Not open yet, so it tries again in 50 ms on the UI thread, and keeps trying
				// until a dialog appears.
				d.timerExec(50, this);
			}
		})).start();
	}

	/**
	 * Returns the n-th direct child of the given type, counting from 0 in child order, or null
	 * when there are fewer; in the reply dialog Text 0 shows the message and Text 1 takes the
	 * reply.
	 */
	static <T> T child(Shell s, Class<T> type, int n) {
		for (Control c : s.getChildren())
			if (type.isInstance(c) && n-- == 0)
				return type.cast(c);
		return null;
	}

	@Test
	void replyDialogGivesTheTypedReplyOrNullOnCancel() {
		Display d = Display.getDefault();
		Shell parent = new Shell(d);
		String[] shown = new String[1];
		whenOpen(d, s -> {
			shown[0] = child(s, Text.class, 0).getText();
			child(s, Text.class, 1).setText("G");
		}, 0);
		assertEquals("G", new PrintMessaggeUI(parent).open("Caricare la carta (C G)"));
		assertEquals("Caricare la carta (C G)", shown[0]);
		// Cancel gives null even though a reply was typed.
		whenOpen(d, s -> child(s, Text.class, 1).setText("C"), 1);
		assertNull(new PrintMessaggeUI(parent).open("Caricare la carta (C G)"));
		parent.dispose();
	}

	@Test
	void queueDialogGivesTheChosenQueueOrNullOnCancel() throws Exception {
		Files.write(new File(dir, "system.properties").toPath(), "QSRLNBR=10ABCDE\noutputQueues=QUSRSYS/PRT01,QGPL/PRT02\n".getBytes());
		System.setProperty("vela.as400.dir", dir.getPath());
		QueueManager qm = new QueueManager(new AS400("TESTAS", "ROSSI", "x"));
		Display d = Display.getDefault();
		Shell parent = new Shell(d);
		whenOpen(d, s -> child(s, Combo.class, 0).select(1), 0);
		OutputQueue q = new QueueManagerUI(qm, parent).open();
		assertEquals("/QSYS.LIB/QGPL.LIB/PRT02.OUTQ", q.getPath());
		whenOpen(d, s -> child(s, Combo.class, 0).select(0), 1);
		assertNull(new QueueManagerUI(qm, parent).open());
		parent.dispose();
	}

	@Test
	void settingsKeepTheSavedValuesWhenAKeyIsMissingOrNoNumber() throws Exception {
		String home = System.getProperty("user.home");
		Field last = PropertyManager.class.getDeclaredField("lastPropertyFile");
		last.setAccessible(true);
		Object before = last.get(null);
		// lastPropertyFile is a private static field, so it is reset by reflection to make
		// loadProperty read the file under the new home rather than one read earlier.
		System.setProperty("user.home", dir.getPath());
		try {
			last.set(null, null);
			new File(dir, ".vela").mkdirs();
			File file = new File(dir, ".vela/vela.properties");
			// port.number holds no number and nothing is written for getVelaServerPort; the
			// asserts expect 21000 and 9080 for those, while the valid keys come through as
			// written.
			Files.write(file.toPath(), "file.description=Prova\nIseries.name=TESTAS\nprintPort.number=21009\nport.number=x\n".getBytes());
			Display d = Display.getDefault();
			Shell parent = new Shell(d);
			// the tree losing its only selection keeps the page shown; then OK
			whenOpen(d, s -> {
				Tree t = child(s, Tree.class, 0);
				t.deselectAll();
				t.notifyListeners(SWT.Selection, new Event());
			}, 0);
			PropertyManager pm = new PropertyManager(parent);
			pm.loadProperty(false);
			parent.dispose();
			assertEquals("TESTAS", pm.getSysname());
			assertEquals(21009, pm.getPrintPort());
			assertEquals(21000, pm.getPort());
			assertEquals(9080, pm.getVelaServerPort());
			Properties saved = new Properties();
			try (FileInputStream in = new FileInputStream(file)) {
				saved.load(in);
			}
			assertEquals("Prova", saved.getProperty("file.description"));
		} finally {
			System.setProperty("user.home", home);
			last.set(null, before);
		}
	}
}

/*
 * Standalone window that builds a key from an expiry date, a system serial field and a radio
 * choice, and shows the result in a read-only field. The constructor creates the display and shell
 * through init and lays out widgets at absolute coordinates. It then runs the event loop, returns
 * only after the window is closed, and disposes the display last. All key generation happens in
 * the button handler, which reads the fields when Genera is pressed and passes them to
 * KeyGenerator.genKey.
 */
package com.pelladex.common.SWTUI;

import com.pelladex.common.security.KeyGenerator;

import java.util.Calendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class KeyGeneratorUI {

	private Label lgg = null;
	private Label lmm = null;
	private Label laa = null;
	private Label lsys = null;
	private Label lsys1 = null;

	private Text tgg = null;
	private Text tmm = null;
	private Text taa = null;
	private Text tsys = null;

	private Label lkey = null;
	private Text tkey = null;

	private Button bGen = null;
	private Button bExt = null;
	private Button bPrint = null;

	private static final long serialVersionUID = 1L;

	public static int WIDTH = 500;
	public static int HEIGHT = 400;

	private Shell shell = null;
	private Display display = null;

	public static void main(String[] args) {

		new KeyGeneratorUI();
	}

	public KeyGeneratorUI() {
		init();

		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		display.dispose();
	}

	private void loadUI() {
		shell.setLayout(null);

		lgg = new Label(shell, SWT.NULL);
		lmm = new Label(shell, SWT.NULL);
		laa = new Label(shell, SWT.NULL);
		lsys = new Label(shell, SWT.NULL);
		lsys1 = new Label(shell, SWT.NULL);
		lkey = new Label(shell, SWT.NULL);

		lgg.setBounds(10, 60, 90, 20);
		lmm.setBounds(10, 100, 90, 20);
		laa.setBounds(10, 140, 90, 20);
		lkey.setBounds(10, 220, 90, 20);

		lsys.setBounds(10, 180, 90, 20);
		lsys1.setBounds(210, 180, 190, 20);

		lgg.setText("Giorno scad.");
		lmm.setText("Mese scad.");
		laa.setText("Anno scad.");
		lkey.setText("Chiave gen.");
		lsys.setText("Nr.serie I5");
		lsys1.setText("ALLAS400 = tutti gli I5");

		tgg = new Text(shell, SWT.NULL);
		tmm = new Text(shell, SWT.NULL);
		taa = new Text(shell, SWT.NULL);
		tsys = new Text(shell, SWT.NULL);
		tkey = new Text(shell, SWT.NULL);

		// The limits allow a two-digit day and month, a four-digit year and an eight-character
		// serial. The date fields start at 0 and are parsed as integers when the button is
		// pressed.
		tgg.setTextLimit(2);
		tmm.setTextLimit(2);
		taa.setTextLimit(4);
		tsys.setTextLimit(8);

		tgg.setText("0");
		tmm.setText("0");
		taa.setText("0");
		tsys.setText("");
		tkey.setText("");

		tkey.setEditable(false);

		tgg.setBounds(100, 60, 40, 20);
		tmm.setBounds(100, 100, 40, 20);
		taa.setBounds(100, 140, 40, 20);
		tsys.setBounds(100, 180, 80, 20);
		tkey.setBounds(100, 220, 350, 20);

		bExt = new Button(shell, SWT.RADIO);
		bExt.setText("Vela Extender");
		bPrint = new Button(shell, SWT.RADIO);
		bPrint.setText("Vela Print");

		bExt.setBounds(100, 260, 140, 20);
		bPrint.setBounds(100, 300, 140, 20);

		bGen = new Button(shell, SWT.PUSH);
		bGen.setText("Genera");
		bGen.setToolTipText("Generazione chiave");
		bGen.addSelectionListener(new ButtonHandler());
		bGen.setBounds(100, 340, 140, 20);
	}

	class ButtonHandler implements SelectionListener {
		public void widgetSelected(SelectionEvent e) {
			int type;
			// type is 1 only when the second radio is selected. Otherwise, including the startup
			// state where neither radio is selected, type is 0 and the serial field is overwritten
			// with the fixed all-systems value before the key is built.
			if (bPrint.getSelection()) {
				type = 1;
			} else {
				type = 0;
				tsys.setText("ALLAS400");
			}

			Calendar cal = Calendar.getInstance();
			// Calendar months are zero-based, so a month field of 3 becomes index 2. Only year,
			// month and day are set, so the hours, minutes, seconds and milliseconds keep the
			// values from the moment Genera was pressed.
			cal.set(Integer.parseInt(taa.getText()), Integer.parseInt(tmm.getText()) - 1, Integer.parseInt(tgg
					.getText()));
			try {
				// The expiry is passed as its epoch milliseconds in decimal text. Any exception
				// from genKey is shown in an error box instead of a key.
				tkey.setText(KeyGenerator.genKey(String.valueOf(cal.getTime().getTime()), tsys.getText(), type));
			} catch (Exception x) {
				MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				mb.setMessage(x.toString());
				mb.open();
			}
		}

		public void widgetDefaultSelected(SelectionEvent e) {
		}
	}

	public void finalize() throws Throwable {

		if (this.shell != null && !shell.isDisposed()) {
			this.shell.dispose();
		}

		super.finalize();

	}

	private void init() {
		Display.setAppName("Vela Key Manager");
		display = new Display();
		shell = new Shell(display, SWT.CLOSE | SWT.MIN | SWT.TITLE);
		shell.setText("Vela Key Manager");
		shell.setSize(WIDTH, HEIGHT);
		// Carica l'interfaccia grafica, i bottoni, etc
		loadUI();
		shell.open();
	}
}

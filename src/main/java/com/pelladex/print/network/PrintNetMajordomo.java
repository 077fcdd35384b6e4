/*
 * Serves one client connection on its own thread. It reads line commands from the socket, each a
 * keyword followed by a space and a value, stores each value in a local variable of work, answers
 * 200 OK, and on "go" calls sendMail with everything collected so far. sendMail converts an AS400
 * spool file into PDF, TIF or GIF files through SpoolManager, using getPcSpoolFile, which moves
 * direct printing onto the SWT Display thread. It then optionally prints the files, stores them
 * through memoDoc, mails them with EmailSender, zips them or uploads them to FTP, and removes
 * working files. Progress and errors go as PrintNetEvent objects to the listeners registered at
 * the start of work, and mail and conversion callbacks are forwarded to the same listeners.
 */
package com.pelladex.print.network;

import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.ConnectionDroppedException;
import com.ibm.as400.access.SpooledFile;
import com.pelladex.email.EmailSender;
import com.pelladex.email.events.MailSendEvent;
import com.pelladex.email.interfaces.MailEventListener;
import com.pelladex.intview.enums.SqlServerType;
import com.pelladex.intview.extensions.documents.DocsManager;
import com.pelladex.intview.extensions.documents.Document;
import com.pelladex.intview.sql.DB2400SqlAgent;
import com.pelladex.intview.sql.MySqlAgent;
import com.pelladex.intview.sql.PostgreSqlAgent;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.pdf.enumerations.PrintDocType;
import com.pelladex.print.PrintParameter;
import com.pelladex.print.SpoolManager;
import com.pelladex.print.events.PrintConversionEvent;
import com.pelladex.print.events.PrintNetEvent;
import com.pelladex.print.events.PrintPDFEvent;
import com.pelladex.print.exceptions.FtpSpoolException;
import com.pelladex.print.interfaces.PrintConversionListener;
import com.pelladex.print.interfaces.PrintEventListener;
import com.pelladex.print.interfaces.PrintPDFListener;
import com.pelladex.print.server.SpoolServerUI;
import com.pelladex.print.utilities.PrintSupport;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.swt.widgets.Display;

/**
 * Thread di gestione della richiesta.
 *
 */
public class PrintNetMajordomo extends Thread implements MailEventListener,
                                                         PrintConversionListener {

	/**
	 * Owner of the session: it supplies the AS400 connection, the property manager and the SQL
	 * log, and it receives both print events and PDF events.
	 */
	SpoolServerUI spoolServer = null;
	/**
	 * Client connection. It is closed when the session ends, either at the end of work or in the
	 * finally block of run.
	 */
	Socket socket = null;
	/**
	 * Receivers of PrintNetEvent messages, filled at the start of work and read by firePrintEvent
	 * from this thread and, during direct printing, from the Display thread.
	 */
	private Vector<PrintEventListener> eventListeners = null;
	/**
	 * Receivers of the temporary .tmp print copies that sendMail makes when printing does not
	 * happen during conversion.
	 */
	private Vector<PrintPDFListener> pdfListeners = null;
	/**
	 * When true, each request line and each processing step is reported, and this object also
	 * subscribes to SpoolManager conversion events.
	 */
	private boolean verbose = false;

	/**
	 * Costruttore.
	 * @param spoolServer Oggetto principale.
	 * @param socket Socket
	 * @param verbose Log sulla console.
	 */
	public PrintNetMajordomo(SpoolServerUI spoolServer, Socket socket, boolean verbose) {
		super();
		this.spoolServer = spoolServer;
		this.verbose = verbose;
		this.socket = socket;
		eventListeners = new Vector<PrintEventListener>();
		pdfListeners = new Vector<PrintPDFListener>();
	}

	/**
	 * Esegue il thread.
	 * @see java.lang.Thread#run()
	 */
    @Override
	public void run() {
		// The thread was built without a Runnable, so super.run does nothing here and all the work
		// is in work().
		super.run();
		try {
			// Any exception leaving work, such as a non-numeric prtn value, is only printed, and
			// the client sees the connection close without a reply.
			work();
		} catch(Exception exe) {
		    exe.printStackTrace();
		} finally {
		    // anche su errore la connessione con il client si chiude
		    try {
		        // work may already have closed the socket; closing a closed socket has no effect.
		        socket.close();
		    } catch(IOException exe) {
		    }
		}

	}

	/**
	 * Esegue il lavoro.
	 * @throws IOException
	 */
	@SuppressWarnings("resource")
    private void work() throws IOException {
		String printerFile = null;
		String job = null;
		String user = null;
		String jobNbr = null;
		String nomeFile = null;
		int printerNumber = 0;
	    int pageLen = 0;
        int pageWidth = 0;
		String resource = null;
		String cpi = null;
		String mittente = null;
		String destinatario = null;
		String soggetto = null;
		String testo = null;
		String smtp = null;
		String allegati = null;
		boolean cprAllegati = false;
		String tipoAut = null;
		String utente = null;
		String password = null;
		String directory = null;
		// Documentale
		boolean dGestDoc = false;
		boolean dDelDoc = false;
		String dDesc = null;
		// Up to ten document attributes per go, filled in order by datt lines; count holds the
		// last used index, and -1 means none has been set yet.
		String[] dNameAttr = new String[10];
		String[] dDescAttr = new String[10];
		int count = -1;
		boolean confInvio = false;
		boolean print = false;
		// Computed once per session. An empty print string in the properties means printing
		// happens during conversion without a dialog; otherwise printing goes through PrintSupport
		// and the PDF listeners after conversion.
		boolean directPrint = spoolServer.getPropMgr().getPrintString().isEmpty();
		String printer = null;
		boolean printWithRequest = false;
		String html = null;
		// PDF is used until a type command chooses another format, and the choice then lasts for
		// later go commands too.
		PrintDocType exportType = PrintDocType.PDF;
		// Invia l'evento di stampa
		addPrintEventListener(spoolServer);
		// Invia gli eventi SQL di stampa
		if(spoolServer.getSqlLog() != null) {
		    // The SQL log also receives every event, so the session is recorded there when a log
		    // is configured.
		    addPrintEventListener(spoolServer.getSqlLog());
		}
		// Evento di stampa per aprire il file pdf o tiff
		addPDFEventListener(spoolServer);
		// Listeners are registered before this first event so that the spool server and the SQL
		// log see the connection open.
		firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance().format(new Date()) +
		                " Apertura connessione con host " + socket.getInetAddress().getHostAddress()));
        // Input
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		// Output
		PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));
		// Each line is one command. The loop ends on quit or when the client closes its side,
		// which makes readLine return null.
		String request = null;
		while((request = in.readLine()) != null) {
			if(verbose) {
				// La password non viene riportata nel log
				String logged = request.trim().startsWith("apwd") ? "apwd ****" : request;
				firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance().format(new Date()) + " "
			                       + logged + " " + socket.getInetAddress().getHostAddress()));
			}
			// Keywords are matched on the trimmed line, so trailing blanks do not matter.
			if(request.trim().equals("quit")) {
				out.write("200 See you\n");
				out.flush();
				break;
			}
			if(request.trim().equals("go")) {
				try {
					// Runs the whole job with the values gathered so far. Any Throwable, including
					// a failed retry of the spool conversion, becomes a 500 reply, and the session
					// goes on.
					sendMail(printerFile, job, user, jobNbr, printerNumber, resource, cpi, mittente, destinatario,
					        soggetto, testo, smtp, allegati, cprAllegati, tipoAut, utente, password, confInvio,
							nomeFile, html, exportType, print, directPrint, printer, printWithRequest, directory,
							pageLen, pageWidth, dGestDoc, dDelDoc, dDesc, dNameAttr, dDescAttr);
					out.write("200 OK\n");
					out.flush();
				} catch(Throwable exe) {
					firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance().format(new Date()) +
					                " Errore comunicazioni con host " + socket.getInetAddress().getHostAddress() +
									exe.toString() + " - 500"));
					// The exception text goes back to the client after the colon so that the
					// caller can see the cause.
					out.write("500 BAD REQUEST:" + exe.toString() + "\n");
					out.flush();
				}
				// gli attributi valgono solo per il documento appena inviato
				count = -1;
				dNameAttr = new String[10];
				dDescAttr = new String[10];
				continue;
			}
			// Values are read at fixed offsets from the untrimmed line: the keyword length plus
			// one separating space. For "prtf MYFILE", getText(request, 5) gives MYFILE. Leading
			// blanks would shift the value, and a bare keyword gives null.
			if(request.trim().startsWith("prtf")) {
				printerFile = getText(request, 5);
				out.write("200 OK\n");
				out.flush();
				continue;
			}
			if(request.trim().startsWith("type")) {
				// TIF, GIF and PDE select the matching export type; any other value falls back to
				// PDF.
				String k = getText(request, 5);
				if(k.trim().equals("TIF")) {
					exportType = PrintDocType.TIF;
				} else if(k.trim().equals("GIF")) {
					exportType = PrintDocType.GIF;
				} else if(k.trim().equals("PDE")) {
					exportType = PrintDocType.PDFE;
				} else {
					exportType = PrintDocType.PDF;
				}
				out.write("200 OK\n");
				out.flush();
				continue;
			}
			// The trailing space keeps this test from also catching jobn lines, which are handled
			// below.
			if(request.trim().startsWith("job ")) {
			    job = getText(request, 4);
			    out.write("200 OK\n");
                out.flush();
                continue;
			}
            if(request.trim().startsWith("usr")) {
                user = getText(request, 4);
                out.write("200 OK\n");
                out.flush();
                continue;
            }
            if(request.trim().startsWith("jobn")) {
                jobNbr = getText(request, 5);
                out.write("200 OK\n");
                out.flush();
                continue;
            }
            if(request.trim().startsWith("prtn")) {
                // Integer.parseInt throws on a missing or non-numeric value; the exception leaves
                // work, and run then closes the connection.
                printerNumber = Integer.parseInt(getText(request, 5));
                out.write("200 OK\n");
                out.flush();
                continue;
            }
            // Pagine
            if(request.trim().startsWith("len")) {
                // Page length and page width go into PrintParameter; they stay zero when the
                // client never sends them.
                pageLen = Integer.parseInt(getText(request, 4));
                out.write("200 OK\n");
                out.flush();
                continue;
            }
            // Colonne
            if(request.trim().startsWith("width")) {
                pageWidth = Integer.parseInt(getText(request, 6));
                out.write("200 OK\n");
                out.flush();
                continue;
            }
            // Nome file per estensioni
            if(request.trim().startsWith("nomf")) {
                // The same name is used for the converted file in the working folder, for the
                // stored document and for the zip in the output folder.
                nomeFile = getText(request, 5);
                out.write("200 OK\n");
                out.flush();
                continue;
            }
			if(request.trim().startsWith("res")) {
			    resource = getText(request, 4);
				out.write("200 OK\n");
				out.flush();
				continue;
			}
			if(request.trim().startsWith("cpi")) {
			    cpi = getText(request, 4);
			    out.write("200 OK\n");
                out.flush();
                continue;
			}
			if(request.trim().startsWith("mitt")) {
			    mittente = getText(request, 5);
                out.write("200 OK\n");
                out.flush();
                continue;
			}
			if(request.trim().startsWith("dest")) {
			    destinatario = getText(request, 5);
                out.write("200 OK\n");
                out.flush();
                continue;
			}
			if(request.trim().startsWith("sogg")) {
			    soggetto = getText(request, 5);
                out.write("200 OK\n");
                out.flush();
                continue;
			}
			if(request.trim().startsWith("text")) {
			    testo = getText(request, 5);
                out.write("200 OK\n");
                out.flush();
                continue;
			}
			if(request.trim().startsWith("smtp")) {
			    smtp = getText(request, 5);
                out.write("200 OK\n");
                out.flush();
                continue;
			}
            if(request.trim().startsWith("all")) {
                // Extra attachments separated by ";". sendMail appends them after the converted
                // files.
                allegati = getText(request, 4);
                out.write("200 OK\n");
                out.flush();
                continue;
            }
            // Directory in caso di zip
            if(request.trim().startsWith("dir")) {
                directory = getText(request, 4);
                out.write("200 OK\n");
                out.flush();
                continue;
            }
            if(request.trim().startsWith("cpr")) {
                String cpr = getText(request, 4);
                // Only the exact text *YES enables compression; any other value disables it.
                if(cpr.equals("*YES")) {
                    cprAllegati = true;
                } else {
                    cprAllegati = false;
                }
                out.write("200 OK\n");
                out.flush();
                continue;
            }
            if(request.trim().startsWith("tipa")) {
                tipoAut = getText(request, 5);
                out.write("200 OK\n");
                out.flush();
                continue;
            }
            if(request.trim().startsWith("ausr")) {
                utente = getText(request, 5);
                out.write("200 OK\n");
                out.flush();
                continue;
            }
            if(request.trim().startsWith("apwd")) {
                password = getText(request, 5);
                out.write("200 OK\n");
                out.flush();
                continue;
            }
            if(request.trim().startsWith("conf")) {
                String cnf = getText(request, 5);
                if(cnf.equals("*YES")) {
                    confInvio = true;
                } else {
                    confInvio = false;
                }
                out.write("200 OK\n");
                out.flush();
                continue;
            }
            if(request.trim().startsWith("html")) {
                html = getText(request, 5);
                out.write("200 OK\n");
                out.flush();
                continue;
            }
            if(request.trim().startsWith("print")) {
                // *YES sets print and *RQS sets printWithRequest. Both flags are cleared first, so
                // any other value turns both off and the last print command wins.
                String cnf = getText(request, 6);
                print = false;
                printWithRequest = false;
                if(cnf.equals("*YES")) {
                    print = true;
                }
                if(cnf.equals("*RQS")) {
                    printWithRequest = true;
                }
                out.write("200 OK\n");
                out.flush();
                continue;
            }
            if(request.trim().startsWith("prnam")) {
                // Printer name passed to the conversion and to PrintSupport.
                printer = getText(request, 6);
                out.write("200 OK\n");
                out.flush();
                continue;
            }
            if(request.trim().startsWith("ddoc")) {
                String d = getText(request, 5);
                // Both document flags accept only the exact text *YES as true.
                dGestDoc = d.equals("*YES");
                out.write("200 OK\n");
                out.flush();
                continue;
            }
            if(request.trim().startsWith("ddel")) {
                String d = getText(request, 5);
                dDelDoc = d.equals("*YES");
                out.write("200 OK\n");
                out.flush();
                continue;
            }
            if(request.trim().startsWith("ddes")) {
                dDesc = getText(request, 5);
                out.write("200 OK\n");
                out.flush();
                continue;
            }
            if(request.trim().startsWith("datt")) {
                // Each datt adds one attribute: the first ten characters of the value, trimmed,
                // are the name, and the rest is the description. For example, "CODE      ABC123"
                // gives name CODE and description ABC123. The value needs at least ten characters,
                // and each go has room for ten datt lines.
                String d = getText(request, 5);
                count++;
                dNameAttr[count] = d.substring(0, 10).trim();
                dDescAttr[count] = d.substring(10);
                out.write("200 OK\n");
                out.flush();
                continue;
            }
			// Any line that matches no keyword is reported and answered with 500, and the session
			// continues.
			firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance().format(new Date()) +
			                                 " Errore comunicazioni con host " +
							                 socket.getInetAddress().getHostAddress() +
											 " - 500"));
			out.write("500 BAD REQUEST\n");
			out.flush();
		}
		// Closing the socket streams also closes the socket, which is why the isClosed check below
		// is there.
		out.close();
		in.close();
		firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance().format(new Date()) +
		                                 " Fine connessione con host " +
						                 socket.getInetAddress().getHostAddress()));
		if(!socket.isClosed()) {
		    socket.close();
		}
		// The listeners are per session; removing them here stops the spool server and the SQL log
		// from receiving events from a finished connection.
		removePrintEventListener(spoolServer);
		if(spoolServer.getSqlLog() != null) {
	        removePrintEventListener(spoolServer.getSqlLog());
		}
	}

	/**
	 * Estrae un valore.
	 * @param src Stringa di origine.
	 * @param i Punto di partenza.
	 * @return Eventuale valore.
	 */
	private String getText(String src, int i) {
		// Returns null when nothing follows the offset. For example, both "prtf" (length 4) and
		// "prtf " (length 5) give null with offset 5.
		if(src.length() <= i) {
			return null;
		}
		return src.substring(i);
	}

	/**
	 * Spedisce il messaggio.
	 * @param printerFile Nome file di stampa.
	 * @param job Nome job.
	 * @param user Utente.
	 * @param jobNbr Numero job.
	 * @param printerNumber Numero stampante.
	 * @param resource Risorsa.
	 * @param cpi CPI.
	 * @param from Mittente.
	 * @param to Destinatario.
	 * @param subject Soggetto.
	 * @param body Corpo del testo.
	 * @param smtpServer Server per invio mail.
	 * @param attached Allegati separati da ;
	 * @param cprAttached Utilizza compressione sugli allegati.
	 * @param tipoAut Autenticazione sul server mail.
	 * @param utente Utente per autenticazione.
	 * @param password Password per autenticazione.
	 * @param confInvio Richiesta di conferma.
	 * @param nomeFile Nome file per salvataggio.
	 * @param html Aggiunge codice html al corpo dell'email.
	 * @param exportType Tipo di esportazione.
	 * @param print indica se stampare.
	 * @param directPrint Stampa diretta senza visualizzazione di dialogo.
	 * @param printer Nome stampante.
	 * @param printWithRequest Stampa con le schermate di opzioni.
	 * @throws Exception
	 */
	@SuppressWarnings("resource")
    private void sendMail(String printerFile, String job, String user, String jobNbr,
	        int printerNumber, String resource, String cpi, String from, String to,
			String subject, String body, String smtpServer, String attached,
			boolean cprAttached, String tipoAut, String utente, String password,
			boolean confInvio, String nomeFile, String html,
			PrintDocType exportType, boolean print, boolean directPrint, String printer,
			boolean printWithRequest, String directory, int pageLen, int pageWidth,
			boolean gestDoc, boolean delDoc, String desc,
			String[] nameAttr, String[] descAttr) throws Exception {
		// Elemento di directory
		boolean isFtp = false;
		if(directory != null && directory.toLowerCase().startsWith("ftp://")) {
		    isFtp = true;
		}
		String tempDir = null;
		if(directory != null && !isFtp) {
		    tempDir = directory + File.separator;
		} else {
		    // Each session works in a temp folder named after its thread id, such as VelaPDF_42,
		    // so sessions running at the same time do not share a folder.
		    tempDir = System.getProperty("java.io.tmpdir") + File.separator + "VelaPDF_" + Long.toString(getId()) + File.separator;
		}
		// Stampa
		File dirTemp = null;
		File file = null;
		File[] fileL = null;
		// Conversion runs only when a printer file was given. Without prtf, a go can still send a
		// mail that carries only the "all" attachments.
		if(printerFile != null) {
			// Elemento temporaneo
			dirTemp = new File(tempDir);
			if(!dirTemp.exists()) {
			    dirTemp.mkdirs();
			}
			file = new File(tempDir + nomeFile);
			// Rejects names that resolve outside the working folder, such as ../x, before anything
			// is written.
			if(!isInsideDir(dirTemp, file)) {
			    throw new IOException("Nome file non valido: " + nomeFile);
			}
			// Removes any file left from an earlier job with the same name so the conversion
			// starts clean.
			if(file.exists()) {
			    file.delete();
			}
            if(verbose) {
                SpoolManager.addConversionEventListener(this);
            }
			PrintParameter prPar = new PrintParameter();
			prPar.setJobName(job);
			prPar.setJobNumber(jobNbr);
			prPar.setJobUser(user);
			prPar.setName(printerFile);
			prPar.setNumber(printerNumber);
	        prPar.setPageLen(pageLen);
	        prPar.setPageWidth(pageWidth);
			// A PDF export leaves the spool file null; only TIF, GIF and PDFE get a SpooledFile
			// built below.
			prPar.setSpoolFile(null);
			try {
			    if(verbose) {
			        firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance().format(new Date()) +
				                 " Reperimento informazioni spool file " +
								 socket.getInetAddress().getHostAddress()));
			    }
				if(exportType == PrintDocType.TIF || exportType == PrintDocType.GIF || exportType == PrintDocType.PDFE) {
					prPar.setSpoolFile(new SpooledFile(spoolServer.getAs400(), printerFile, printerNumber, job, user, jobNbr));
				}
				// print && directPrint asks the conversion to print the result at once; the later
				// PrintSupport step is skipped in that case.
				fileL = getPcSpoolFile(prPar, file, exportType, resource, cpi, print && directPrint, printer);
			} catch(SocketException se) {
			    if(verbose) {
                    firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance().format(new Date()) +
                                     " Reperimento informazioni spool file (retry)" +
                                     socket.getInetAddress().getHostAddress()));
                }
				spoolServer.reloadAS();
				if(exportType == PrintDocType.TIF || exportType == PrintDocType.GIF || exportType == PrintDocType.PDFE) {
					prPar.setSpoolFile(new SpooledFile(spoolServer.getAs400(), printerFile, printerNumber, job, user, jobNbr));
				}
				fileL = getPcSpoolFile(prPar, file, exportType, resource, cpi, print && directPrint, printer);
			} catch(ConnectionDroppedException cde) {
			    if(verbose) {
                    firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance().format(new Date()) +
                                     " Reperimento informazioni spool file (retry)" +
                                     socket.getInetAddress().getHostAddress()));
                }
				spoolServer.reloadAS();
				if(exportType == PrintDocType.TIF || exportType == PrintDocType.GIF || exportType == PrintDocType.PDFE) {
					prPar.setSpoolFile(new SpooledFile(spoolServer.getAs400(), printerFile, printerNumber, job, user, jobNbr));
				}
				fileL = getPcSpoolFile(prPar, file, exportType, resource, cpi, print && directPrint, printer);
			} catch(AS400SecurityException ase) {
			    if(verbose) {
                    firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance().format(new Date()) +
                                     " Reperimento informazioni spool file (retry)" +
                                     socket.getInetAddress().getHostAddress()));
                }
				spoolServer.reloadAS();
				if(exportType == PrintDocType.TIF || exportType == PrintDocType.GIF || exportType == PrintDocType.PDFE) {
					prPar.setSpoolFile(new SpooledFile(spoolServer.getAs400(), printerFile, printerNumber, job, user, jobNbr));
				}
				fileL = getPcSpoolFile(prPar, file, exportType, resource, cpi, print && directPrint, printer);
			}
		}
		// Printing after conversion happens only when the print string property is set, which
		// makes directPrint false.
		if(print && !directPrint) {
		    PrintSupport ps = new PrintSupport();
		    if(verbose) {
                firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance().format(new Date()) +
                 " Stampa PDF " + socket.getInetAddress().getHostAddress()));
            }
			if(fileL != null) {
	            for(int i = 0; i < fileL.length; i++) {
	                // Editing
	                final File transito = new File(fileL[i].getPath() + ".tmp");
	                if (transito.exists()) {
	                    transito.delete();
	                }
	                ps.preparePrint(fileL[i], transito, printer);
	                firePDFEvent(new PrintPDFEvent(transito));
	                // Tempo di attesa
	                final Timer tim = new Timer();
	                // A one-shot timer deletes the copy ten seconds later, and cancel then ends
	                // the timer thread. The converted file itself is left alone.
	                tim.schedule(new TimerTask() {
	                    @Override
	                    public void run() {
	                        try {
	                            transito.delete();
	                        } catch (Exception exe) {
	                        }
	                        tim.cancel();
	                    }
	                }, 10000);
	            }
			}
		}
		// Gestionale
		if(gestDoc && fileL != null) {
            if(verbose) {
                firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance().format(new Date()) +
                                 " Inizio memorizzazione su gestione documentale " +
                                 socket.getInetAddress().getHostAddress()));
            }
			// Every file is stored under the same nomeFile name. memoDoc reports its own errors,
			// so a storage failure does not stop the mail.
			for(File f : fileL) {
				memoDoc(f, nomeFile, delDoc, desc, nameAttr, descAttr, user);
			}
            if(verbose) {
                firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance().format(new Date()) +
                                 " Fine memorizzazione su gestione documentale " +
                                 socket.getInetAddress().getHostAddress()));
            }
		}
		// Invia l'evento
		if(verbose) {
			SpoolManager.addConversionEventListener(this);
		}
		// Invia il messaggio
		if(from != null) {
		    // Prepara l'allegato
		    String fileAll = null;
		    // Builds the attachment list. Converted files a.pdf and b.pdf plus attached "x.txt"
		    // give "a.pdf;b.pdf;x.txt"; with no conversion, only attached is used.
		    if(fileL != null) {
			    for(int i = 0; i < fileL.length; i++) {
			        if(i == 0) {
			            fileAll = fileL[i].getPath();
			        } else {
			            fileAll += ";" + fileL[i];
			        }
			    }
		    }
		    if(fileAll != null && attached != null) {
		        fileAll += ";" + attached;
		    } else if(attached != null) {
		        fileAll = attached;
		    }
            // The last argument tells EmailSender that the attachment list uses ";" as its
            // separator.
            EmailSender emas = new EmailSender(from, to,
                                               subject, body, fileAll, cprAttached, smtpServer,
                                               tipoAut, utente, password, confInvio, null, html, ";");
            // While this object is registered, mail progress is forwarded to the print listeners
            // through mailSendEvent.
            emas.addMailEventListener(this);
            emas.sendMail();
            emas.removeMailEventListener(this);
            // Pausa di rilascio se presente
            int timeout = spoolServer.getPropMgr().getMailTimeout();
            if(timeout > 0) {
                sleep(timeout * 1000);
            }
		}
		// Pulisce i file
		if(printerFile != null) {
			try {
			    for(int i = 0; i < fileL.length; i++) {
				    // Converted files are kept only when a directory was given. With an FTP
				    // directory, they are left for sendFtpFiles to remove after upload.
				    if(directory == null && fileL[i].exists()) {
				        fileL[i].delete();
				    }
				    // When a compressed mail was sent, a .zip named after each converted file is
				    // deleted here.
				    if(from != null && cprAttached) {
				        try {
    				        File sce = new File(fileL[i].getPath() + ".zip");
    				        sce.delete();
				        } catch(Exception exe) {
				            ;
				        }
				    }
				    // File.delete removes a folder only when it is empty, so the temp folder goes
				    // away once its last file has been deleted.
				    if(directory == null && dirTemp.exists()) {
				        dirTemp.delete();
				    }
                }
			    // Zipping happens only for a local output directory with compression and no mail.
			    // The files end up in directory/nomeFile.zip, and the loose files are removed.
			    if(directory != null && !isFtp && cprAttached && from == null) {
			        String zipName = directory + File.separator + nomeFile.trim() + ".zip";
			        if(!isInsideDir(new File(directory + File.separator), new File(zipName))) {
			            throw new IOException("Nome file non valido: " + nomeFile);
			        }
			        addToZip(fileL, zipName);
			        for(int i = 0; i < fileL.length; i++) {
    			        if(fileL[i].exists()) {
    			            fileL[i].delete();
    			        }
			        }
			    }
				if(isFtp) {
				    // Upload happens last, after any local files have been handled, so the FTP
				    // case keeps its files in the temp folder until this call.
				    sendFtpFiles(fileL, directory);
				}
			} catch(Exception exe) {
				throw exe;
			}
		}
	}

	/**
	 * Converte lo spool file. La stampa diretta passa per il thread del Display dell'applicazione:
	 * GTK ammette un solo Display per processo.
	 * @return I file generati.
	 * @throws Exception
	 */
	private File[] getPcSpoolFile(final PrintParameter prPar, final File file, final PrintDocType exportType,
	        final String resource, final String cpi, final boolean directPrint, final String printer) throws Exception {
	    // Only direct printing needs the SWT Display; Display.getDefault creates it on the calling
	    // thread if none exists yet.
	    Display display = directPrint ? Display.getDefault() : null;
	    // With no direct printing, or when already on the Display thread, the conversion runs
	    // right here.
	    if(display == null || display.getThread() == Thread.currentThread()) {
	        return SpoolManager.getPcSpoolFile(prPar, spoolServer.getAs400(), file, exportType, resource, cpi, false,
	                                           spoolServer.getPropMgr(), null, directPrint, printer);
	    }
	    // syncExec blocks until the Runnable ends, so this one-slot array carries back either the
	    // files or the Throwable.
	    final Object[] result = new Object[1];
	    display.syncExec(new Runnable() {
	        public void run() {
	            // gli eventi di conversione sono per thread: sul thread del Display solo per questa stampa
	            if(verbose) {
	                // The listener is added on the Display thread for this conversion only, and
	                // the finally block below removes it.
	                SpoolManager.addConversionEventListener(PrintNetMajordomo.this);
	            }
	            try {
	                result[0] = SpoolManager.getPcSpoolFile(prPar, spoolServer.getAs400(), file, exportType, resource, cpi,
	                                                        false, spoolServer.getPropMgr(), null, directPrint, printer);
	            } catch(Throwable exe) {
	                // anche gli errori SWT (es. nessuna stampante) tornano al thread della richiesta
	                result[0] = exe;
	            } finally {
	                SpoolManager.removeConversionEventListener(PrintNetMajordomo.this);
	            }
	        }
	    });
	    // Rethrows on the request thread with the original type, so the caller's retry handlers
	    // and the 500 reply work as for a local conversion.
	    if(result[0] instanceof Exception) {
	        throw (Exception)result[0];
	    }
	    if(result[0] instanceof Error) {
	        throw (Error)result[0];
	    }
	    return (File[])result[0];
	}

	/**
	 * Memorizza nel gestore documentale.
	 * @param f Documento convertito.
	 * @param docName Nome documento.
	 * @param delDoc Cancella il file esistente.
	 * @param desc Descrizione documento.
	 * @param nameAttr Nomi attributi.
	 * @param descAttr Descrizioni attributi.
	 * @param user Utente.
	 */
	@SuppressWarnings("resource")
    private void memoDoc(File f, String docName, boolean delDoc, String desc,
            String[] nameAttr, String[] descAttr, String user) {
		try {
			// Documento
			Document doc = new Document();
			doc.setCreationDate(new Date());
			doc.setModifyDate(doc.getCreationDate());
			doc.setDescription(desc);
			doc.setCrtUser(user);
			doc.setDocName(docName);
			doc.setModUser(user);
			// The whole file is read into memory as the document content, with its length cast to
			// int.
			byte[] fData = new byte[(int)f.length()];
			FileInputStream fis = new FileInputStream(f);
			fis.read(fData);
			fis.close();
			doc.setFileData(fData);
			// Attributi
			for(int i = 0; i < nameAttr.length; i++) {
				// Skips slots left empty when fewer than ten datt lines were sent.
				if(nameAttr[i] == null || nameAttr[i].isEmpty()) {
					continue;
				}
				doc.setAttribute(nameAttr[i], descAttr[i]);
			}
			// Agent
			String fProps = System.getProperty("user.home") + File.separator +  ".intview" + File.separator + "intviewexts.xml";
            Properties props = new Properties();
			File propsFile = new File(fProps);
			// Without the property file, nothing is stored; the problem is reported as an event,
			// and the job goes on.
			if(!propsFile.exists()) {
			    firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance().format(new Date()) +
                                                 " il file delle proprietà " +
                                                 fProps + " non esiste impossibile salvare su gestione documentale!" + socket.getInetAddress().getHostAddress() + " - 500"));
		        return;
			}
			props.loadFromXML(new FileInputStream(propsFile));
			String sqlType = props.getProperty("sql.type");
			SqlAgent agent = null;
			// sql.type is compared with each server name, and MYSQL, POSTGRESQL or DB2400 picks
			// the agent. An unmatched value leaves agent null, and the next call then fails into
			// the catch below.
			for(SqlServerType st : SqlServerType.values()) {
				if(sqlType.equals(st.getServerName())) {
					switch(st) {
						case MYSQL:
							agent = new MySqlAgent();
							break;
						case POSTGRESQL:
							agent = new PostgreSqlAgent();
							break;
						case DB2400:
							agent = new DB2400SqlAgent();
							break;
						default:
							break;
					}
				}
			}
			agent.loadProperties(props);
			agent.openConnection(true);
			try {
			// Manager
			DocsManager dm = new DocsManager(agent);
			// Cancella
			if(delDoc) {
				// With delDoc, an existing document of the same name is deleted first, so the
				// insert replaces it.
				Document oldDoc = dm.getDocumentByName(docName);
				if(oldDoc != null) {
					dm.deleteDocument(oldDoc);
				}
			}
			dm.insertDocument(doc);
			// Chiude tutto
			dm.close();
			} finally {
			// The connection is closed even if deleting or inserting fails.
			agent.closeConnection();
			}
		} catch(Exception exe) {
			// Storage errors are reported as events and never thrown, so sendMail continues with
			// the mail and cleanup.
			firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance().format(new Date()) +
			                                 " Gestione documentale " + exe.toString() + " " +
							                 socket.getInetAddress().getHostAddress() + " - 500"));
		}
	}

	/**
	 * Spedisce i files sul server ftp.
	 * @param fileL Lista dei files di stampa.
	 * @param directory Nome directory.
	 */
    private void sendFtpFiles(File[] fileL, String directory) {
        if(verbose) {
            firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance().format(new Date()) +
                                                  " Inizio trasferimento file verso server FTP " +
                                                  socket.getInetAddress().getHostAddress()));
        }
        // Spedisce il file
        try {
            PrintFtpServer pfs = new PrintFtpServer(directory);
            pfs.sendFiles(fileL);
            // Cancella i remanenti
            for(int i = 0; i < fileL.length; i++) {
                // Local copies are deleted only after sendFiles returns without an exception.
                if(fileL[i].exists()) {
                    fileL[i].delete();
                }
            }
        } catch(FtpSpoolException fse) {
            // An FTP failure is reported, not thrown, so the client still gets 200 OK and the
            // files stay in the temp folder.
            firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance().format(new Date()) +
                    " Errore durante la connessione verso ftp server: " +
                    fse.toString() + " " + socket.getInetAddress().getHostAddress() + " - 500"));
        }
        if(verbose) {
            firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance().format(new Date()) +
                                                  " Fine trasferimento file verso server FTP " +
                                                  socket.getInetAddress().getHostAddress()));
        }
    }

	/**
	 * Verifica che il file sia contenuto nella directory indicata.
	 * @param base Directory di riferimento.
	 * @param f File da verificare.
	 * @return true se il file si trova all'interno della directory.
	 * @throws IOException
	 */
	private static boolean isInsideDir(File base, File f) throws IOException {
	    // Canonical paths resolve ".." and symbolic links before the comparison.
	    String basePath = base.getCanonicalPath();
	    if(!basePath.endsWith(File.separator)) {
	        // The trailing separator stops a sibling with a longer name from passing: base
	        // /tmp/abc must not accept /tmp/abcd/x.
	        basePath += File.separator;
	    }
	    return f.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Aggiunge il file ad uno zip.
	 * @param fileL
     * @param fileZip
	 * @throws IOException
	 */
	private void addToZip(File[] fileL, String fileZip) throws IOException {
	    byte[] buffer = new byte[1024];
	    DataInputStream dataIn = null;
	    ZipOutputStream zipOut = null;
	    CheckedOutputStream checkedOut = null;
	    File outF = new File(fileZip);
	    // Any existing zip is replaced, not extended.
	    if(outF.exists()) {
	        outF.delete();
	    }
	    outF.createNewFile();

	    zipOut = new ZipOutputStream(new FileOutputStream(outF));
	    // Writes go through a CRC32 checksum stream wrapped around the zip stream.
	    checkedOut = new CheckedOutputStream(zipOut, new CRC32());

	    for(int i = 0; i < fileL.length; i++) {
	        // Files that no longer exist are skipped.
	        if(!fileL[i].exists()) {
	            continue;
	        }
	        dataIn = new DataInputStream(new FileInputStream(fileL[i]));
    	    // Entries use only the file name, so two files with the same name would make
    	    // putNextEntry throw a duplicate entry ZipException.
    	    ZipEntry zipEntry = new ZipEntry(fileL[i].getName());
    	    zipOut.putNextEntry(zipEntry);
    	    int len = 0;
    	    while((len = dataIn.read(buffer)) != -1) {
    	        checkedOut.write(buffer, 0, len);
    	    }
    	    checkedOut.flush();
    	    zipOut.closeEntry();
    	    dataIn.close();
	    }
	    // Closing the outer stream also closes the zip stream and the underlying file.
	    checkedOut.close();
	}

	/**
	 * Aggiunge una classe di ascolto.
	 * @param listener Lista degli ascoltatori.
	 */
	public synchronized void addPrintEventListener(PrintEventListener listener) {
		// Adding and removing are synchronized; firing iterates without taking the lock.
		eventListeners.add(listener);
	}

	/**
	 * Rimuove l'ascoltatore.
	 * @param listener
	 */
	public synchronized void removePrintEventListener(PrintEventListener listener) {
		eventListeners.remove(listener);
	}

	/**
	 * Lancia l'evento.
	 * @param printEvent
	 */
	protected void firePrintEvent(PrintNetEvent printEvent) {
		// Calls run on the caller's thread, which during direct printing can be the Display
		// thread.
		for(PrintEventListener i : eventListeners) {
			i.printNetEvent(printEvent);
		}
	}

	/**
	 * Evento.
	 * @param listener Lista degli ascoltatori.
	 */
	public synchronized void addPDFEventListener(PrintPDFListener listener) {
		pdfListeners.add(listener);
	}

	/**
	 * Rimuove l'ascoltatore.
	 * @param listener Evento da rimuovere.
	 */
	public synchronized void removePDFEventListener(PrintPDFListener listener) {
		pdfListeners.remove(listener);
	}

	/**
	 * Lancia l'evento.
	 * @param printEvent Evento da stampare.
	 */
	protected void firePDFEvent(PrintPDFEvent printEvent) {
		for(PrintPDFListener i : pdfListeners) {
			i.printPDFEvent(printEvent);
		}
	}

	/**
	 * Evento di ritorno dall'invio del messaggio.
	 * @param mse
	 */
	public void mailSendEvent(MailSendEvent mse) {
	    // Wraps the mail event's source in a PrintNetEvent so that mail progress reaches the same
	    // listeners as print events.
	    firePrintEvent(new PrintNetEvent(mse.getSource()));
	}

    /**
     * Evento di conversione PDF.
     * @see com.pelladex.print.interfaces.PrintConversionListener#printConversionEvent(com.pelladex.print.events.PrintConversionEvent)
     */
    public void printConversionEvent(PrintConversionEvent evt) {
        // Wraps the conversion event's source in a PrintNetEvent so that conversion progress
        // reaches the same listeners as print events.
        firePrintEvent(new PrintNetEvent(evt.getSource()));

    }

}

/*
 * Sends one email through SMTP with JavaMail, built either from command-line flags parsed in main
 * or from constructor arguments. The outcome is reported to standard output or a log file, and
 * also to registered listeners. sendMail builds a mixed multipart from a plain-text part or an
 * HTML part with inline images, plus attachments that zipFile may compress, then sends it with up
 * to four attempts. Addresses and attachment paths arrive as single strings that getAddress and
 * getFiles split. Each outcome message follows the same pattern: print it or pass it to writeLog,
 * depending on whether a log path was set, then call fireMailEvent.
 */
package com.pelladex.email;

import com.sun.mail.smtp.SMTPMessage;
import com.pelladex.email.events.MailSendEvent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

/**
 * Extends Thread, but sendMail does its work on the thread that calls it, and its retry pause
 * blocks that thread.
 */
public class EmailSender extends Thread {
    /**
     * Settings copied from the constructor; the code treats a null fil, log or html as "not
     * given".
     */
    private String mitt = null, dest = null, sogg = null, test = null, fil = null, smtp = null, aut = null, usr = null, pw = null, log = null, html = null;
    private boolean  cpr = false;
    /**
     * The switch in main picks cases by index into this array after sorting, so the sorted order
     * matters: the "--" flags sort first (--auth 0, --authp 1, --authu 2, --html 3, --smtp 4, --t1
     * 5), then -a 6 through -t 13. Adding a flag shifts these indexes.
     */
    private static final String[] paramsl = new String[]{"-m", "-d", "-s", "-t", "--t1", "-a", "-c", "--smtp", "--auth", "--authu", "--authp", "-o", "-l", "--html"};
    /**
     * When true, sendMail requests delivery status notifications and adds a read-receipt header.
     */
    private boolean ans = true;
    /**
     * Separator getFiles uses to split the attachment list; only the 14-argument constructor
     * changes it, so the command line always uses ":".
     */
    private String sepAll = ":";

    public EmailSender(String mittente, String destinatario, String soggetto, String testo, String file, boolean compress, String smtpServer, String autor, String user, String pwd, boolean risposta, String logFile, String htmlFile, String sepAll) {
      this(mittente, destinatario, soggetto, testo, file, compress, smtpServer, autor, user, pwd, risposta, logFile, htmlFile);
      this.sepAll=sepAll;
    }
	public EmailSender(String mittente, String destinatario, String soggetto, String testo, String file, boolean compress, String smtpServer, String autor, String user, String pwd, boolean risposta, String logFile, String htmlFile) {
		mitt = mittente;
		dest = destinatario;
		sogg = soggetto;
		test = testo;
		fil = file;
		cpr = compress;
		smtp = smtpServer;
		log = logFile;
		aut = autor;
		usr = user;
		pw = pwd;
		ans = risposta;
		html = htmlFile;
		// The field's "= null" initializer runs before this constructor body, so this assignment
		// leaves the listener list non-null for both constructors.
		eventListeners = new Vector();
	}

	/**
	 * Aggiunge il testo come parte text/plain, trasformando ogni "&n" in un a capo.
	 */
	protected void formattaTesto(Multipart mp, String testo) throws Exception {
		// Splits on each "&n" and ends every piece with a newline: "riga1&nriga2" gives
		// "riga1\nriga2\n". With a trailing "&n", as in "a&n", ini reaches the length and the loop
		// stops, giving just "a\n". Empty text adds an empty part.
		StringBuffer sb = new StringBuffer();
		int pos = 0;
		for (int ini = 0; ini < testo.length(); ini = pos + 2) {
			pos = testo.indexOf("&n", ini);
			if (pos == -1) pos = testo.length();
			sb.append(testo.substring(ini, pos) + "\n");
		}
		MimeBodyPart mbp1 = new MimeBodyPart();
		mbp1.setContent(sb.toString(), "text/plain");
		mp.addBodyPart(mbp1);
	}
	protected InternetAddress[] getAddress(String dest)throws Exception {
		Vector ia = new Vector();
		int pos = 0;
    	for(int ini=0;ini<dest.length();ini=pos+1) {
			pos = dest.indexOf(":", ini);
			if(pos==-1) pos=dest.length();
			ia.add(dest.substring(ini,pos));
		}
		InternetAddress[] address = new InternetAddress[ia.size()];
		for(int i=0;i<ia.size();i++){
			address[i] = new InternetAddress((String)ia.get(i));
		}
		return address;
	}
	private String getDomain(String mitt){
        int ini=mitt.indexOf("@");
        if(ini==-1) return "null";
        return mitt.substring(ini+1);
	}
	/**
	 * Uses the same splitting loop as getAddress, but on sepAll; with the default ":" the string
	 * "a.txt:b.pdf" gives {"a.txt", "b.pdf"}.
	 */
	protected String[] getFiles(String file)throws Exception {
		Vector fl = new Vector();
		int pos = 0;
    	for(int ini=0;ini<file.length();ini=pos+1) {
			pos = file.indexOf(sepAll, ini);
			if(pos==-1) pos=file.length();
			fl.add(file.substring(ini,pos));
		}
		String[] oFile = new String[fl.size()];
		for(int i=0;i<fl.size();i++){
			oFile[i] = (String)fl.get(i);
		}
		return oFile;
	}
	/**
	 * Each argument starting with "-" selects an option, and the plain arguments that follow are
	 * its values, so one flag can take several values.
	 */
	public static void main(String[] args) {
		String mittente = new String();
		String destinatario = new String();
		String soggetto = new String();
		String testo = new String();
		String file = null, smtp = null, aut = null, usr = null, pw = null, log = null, html = null;
		boolean compress=false;
  		boolean risposta=false;
		// Sorts the shared static array in place so that binarySearch works and the case numbers
		// match; sorting it again leaves it unchanged.
		java.util.Arrays.sort(paramsl);
		try {
			// Starts at -1, so values given before any flag fall to the default case and are
			// dropped; an unknown flag gets a negative binarySearch result and its values are
			// dropped too.
			int param = -1;
			for (int i = 0; i < args.length; i++) {
				if (args[i].startsWith("-")) {
					// indice nell'array paramsl ordinato
					param = java.util.Arrays.binarySearch(paramsl, args[i]);
				}
				else {
					// Sender, recipients, subject and body append each value with no separator, so
					// "-s Hello World" gives the subject "HelloWorld"; most other options keep
					// only their last value.
					switch (param) {
						case 8: {
							//destinatario
							destinatario += args[i];
							break;
						}
						case 12: {
							//soggetto
							soggetto += args[i];
							break;
						}
						case 13: {
							//testo
							testo += args[i];
							break;
						}
						// "--t1" adds to the same body text as "-t".
						case 5: {
							testo += args[i];
							break;
						}
						case 6: {
							//file da allegare (null == nessun file)
							if (!args[i].equals("null")) file = args[i];
							break;
						}
						case 7: {
							//comprimere il file
							compress=Boolean.valueOf(args[i]).booleanValue();
							break;
						}
						case 10: {
							//mittente
							mittente += args[i];
							break;
						}
						case 4:{
							//smtp server
							smtp=args[i];
							break;
						}
						case 0:{
							//Tipo di autenticazione
							aut=args[i];
							break;
						}
						case 2:{
							//Utente autenticazione
							usr=args[i];
							break;
						}
						case 1:{
							//Password
							pw=args[i];
							break;
						}
						case 11: {
							//richiesta conferma lettura
							risposta=Boolean.valueOf(args[i]).booleanValue();
							break;
						}
						case 9: {
							//file di log
							log=args[i];
							break;
						}
						case 3: {
							//file html da allegare
							html=args[i];
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
		catch (Exception e) {
			System.out.println("I parametri passati non sono corretti! \nI parametri richiesti sono:");
			System.out.println("-m indirizzo e-mail mittente");
			System.out.println("-d indirizzo e-mail destinatario (Indirizzi multipli separati da ':')");
			System.out.println("-s soggetto");
			System.out.println("-t testo del messaggio");
			System.out.println("--t1 testo del messaggio (agg))");
			System.out.println("-a file da allegare (nessuno 'null') (file multipli separati da ':'");
			System.out.println("-c comprimere il file true/false");
			System.out.println("--smtp smtp server[:porta]");
			System.out.println("--auth Tipo di autenticazione 'NONE' o 'AUTH'");
			System.out.println("--authu Utente per AUTH");
			System.out.println("--authp Password per AUTH");
			System.out.println("-o richiesta conferma lettura true/false");
			System.out.println("-l file di log (opzionale)");
			System.out.println("--html file html da allegare (opzionale)");
			System.exit(1);
		}
		// Uses the 13-argument constructor, so sepAll stays ":".
		EmailSender emas = new EmailSender(mittente, destinatario, soggetto, testo, file, compress, smtp,aut,usr,pw,risposta,log,html);
		// Failures that sendMail catches are only reported, so the process still exits with 0
		// after them.
		emas.sendMail();
		System.exit(0);
	}

	public void sendMail() {
		String smtphost=smtp;
		// Without a ":" in the server string the port defaults to 25; "mail.host:587" splits into
		// host "mail.host" and port "587".
		String smtpport="25";
		if(smtp.indexOf(":")!=-1){
			smtphost=smtp.substring(0,smtp.indexOf(":"));
			smtpport=smtp.substring(smtp.indexOf(":")+1);
		}
		// A copy for this send only, backed by the system properties: the values set here,
		// including the DSN settings, do not stay for later sends.
		Properties props = new Properties(System.getProperties());
		props.put("mail.smtp.host", smtphost);
		props.put("mail.smtp.port", smtpport);
		// The name the client announces to the server comes from the sender's domain.
		props.put("mail.smtp.localhost",getDomain(mitt));
		if(ans){
			props.put("mail.smtp.dsn.notify","SUCCESS,FAILURE");
			props.put("mail.smtp.dsn.ret","FULL");
		}
		// Only the exact string "AUTH" turns on SMTP authentication; any other value sends without
		// logging in.
		if(aut.equals("AUTH"))props.put("mail.smtp.auth", "true");
		Session session = Session.getInstance(props, null);
		// Built once before sending, so the date and time recorded are from when the message was
		// composed, not from the last attempt; each outcome appends its status after "Stato:".
		String msgInfo="Destinatario:"+dest+";Soggetto:"+sogg+";inviato il:"+DateFormat.getDateInstance().format(new Date())+";alle:"+DateFormat.getTimeInstance().format(new Date())+";Stato:";
		try {
			SMTPMessage msg = new SMTPMessage(session);
			if(ans){
				// Read-receipt request that gives the trimmed sender as both display name and
				// address.
				msg.addHeaderLine("Disposition-Notification-To: \"" + mitt.trim() + "\" <" + mitt.trim() + ">");
			}
			msg.setFrom(new InternetAddress(mitt));
			msg.setRecipients(Message.RecipientType.TO,getAddress(dest));
			msg.setSubject(sogg);
			MimeMultipart mp = new MimeMultipart();
			// When an HTML file is given, the plain-text body is left out.
			if (html == null) {
				formattaTesto(mp, test);
			}
			if (fil != null) {
				String[] oFile=getFiles(fil);
				for(int i=0;i<oFile.length;i++){
					// A missing attachment is reported and skipped, and the message still goes out
					// without it.
					if(new File(oFile[i]).exists()){
						MimeBodyPart mbp2 = new MimeBodyPart();
						// zipFile returns either the original path or a new ".zip" path beside it,
						// and the attachment name is taken from that file.
						FileDataSource fds = new FileDataSource(zipFile(oFile[i]));
						mbp2.setDataHandler(new DataHandler(fds));
						mbp2.setFileName(fds.getName());
						mp.addBodyPart(mbp2);
					}
					else {
						if(log==null){
							System.out.println("Il file "+oFile[i]+" non esiste");
						}
						else {
							writeLog("Il file "+oFile[i]+" non esiste");
						}
						fireMailEvent(new MailSendEvent("Il file "+oFile[i]+" non esiste"));
					}
				}
			}
			if(html!=null){
				if(new File(html).exists()){
					addHtml(html,mp);
				}
				else {
					if(log==null){
						System.out.println("Il file "+html+" non esiste");
					}
					else {
						writeLog("Il file "+html+" non esiste");
					}
					fireMailEvent(new MailSendEvent("Il file "+html+" non esiste"));
				}
			}
			// mp is a plain MimeMultipart, whose default subtype is "mixed"; any HTML part was
			// added after the attachments.
			msg.setContent(mp);
			msg.setSentDate(new Date());
			/**
			 * In caso di errore ritenta la spedizione fino a tre volte,
			 * aspettando un minuto prima di ogni nuovo tentativo
			 */
			boolean oksnd = false;
			int sndcnt = 0;
			while (!oksnd) {
				try {
					if(aut.equals("AUTH")){
						Transport tr = session.getTransport("smtp");
						tr.connect(smtphost, Integer.parseInt(smtpport),usr,
								pw);
						// Transport.sendMessage does not update the headers itself, unlike the
						// static Transport.send below, so saveChanges is called first.
						msg.saveChanges();
						tr.sendMessage(msg, msg.getAllRecipients());
						tr.close();
						oksnd=true;
					}
					else {
						Transport.send(msg);
						oksnd = true;
					}
				}
				catch (Exception e) {
					// Failures at counts 0, 1 and 2 each wait 60 seconds and retry; the fourth
					// failure is rethrown, so there are at most four attempts.
					if (sndcnt++ < 3) {
						this.sleep(60000);
					}
					else throw e;
				}
			}
			if(log==null){
				System.out.println(msgInfo+"Messaggio inviato correttamente");
			}
			else {
				writeLog(msgInfo+"Messaggio inviato correttamente");
			}
			fireMailEvent(new MailSendEvent(msgInfo+"Messaggio inviato correttamente"));
		}
		catch (MessagingException mex) {
			// Messaging errors, including rejected addresses and a rethrown final send failure of
			// that type, are reported by their message text; the catch below uses toString, which
			// also names the exception class.
			String err=mex.getMessage();
			if(log==null){
				System.out.println(msgInfo+err);
			}
			else {
				writeLog(msgInfo+err);
			}
			fireMailEvent(new MailSendEvent(msgInfo+err));
		}
		catch (Exception e) {
		    if(log==null){
				System.out.println(msgInfo+e.toString());
		    }
		    else {
				writeLog(msgInfo+e.toString());
		    }
		    fireMailEvent(new MailSendEvent(msgInfo+e.toString()));
		}
	}

	/**
	 * Aggiunge il file html, incorporando le immagini con percorso relativo ("./")
	 * come parti con Content-ID.
	 */
	private void addHtml(String html2, MimeMultipart mp)throws Exception {
		// Image paths are resolved against the HTML file's directory.
		String path=new File(html2).getAbsoluteFile().getParent();
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(html2));
		int value;
		StringBuffer tag=null;
		Vector imageBody = new Vector();
		boolean sitag=false;
		StringBuffer sb=new StringBuffer();
		// Reads one byte at a time and turns each into one char; text outside tags is copied to
		// sb, and each tag from "<" to ">" is collected for inspection.
		while ((value = bis.read()) != -1) {
			BodyPart mbp = null;
			char cValue=(char)value;
			if(cValue=='<'){
				sitag=true;
				tag=new StringBuffer();
			}
			if(sitag){
				tag.append(cValue);
				if(cValue=='>'){
					String sTag=tag.toString();
					sitag=false;
					int x=sTag.indexOf("src=");
					// Rewrites only <img> tags whose src value starts with ".", checked one
					// character after "src=", past the opening quote. For <img src="./logo.png">
					// the text from x+6 to the next quote is "/logo.png", which is joined to the
					// directory path, and the tag becomes <img src="cid:ID">; all other tags are
					// copied unchanged.
					if(sTag.startsWith("<img")&&(x!=-1)&&(sTag.substring(x+5,x+6).equals("."))){
						int y=sTag.indexOf("\"",x+5);
						String inizio=sTag.substring(0,x+5);
						String img=path+sTag.substring(x+6,y);
						String fine=sTag.substring(y);
						DataSource fds = new FileDataSource(img);
						mbp = new MimeBodyPart();
						mbp.setDataHandler(new DataHandler(fds));
						// The same toString() value is used as the Content-ID and as the cid
						// written into the HTML, so the two match.
						mbp.setHeader("Content-ID", "<" + mbp.toString() + ">");
						imageBody.add(mbp);
						sb.append(inizio+"cid:"+mbp.toString()+fine);
					}
					else sb.append(sTag);
				}
			}
			else sb.append(cValue);
		}
		bis.close();
		MimeMultipart multi=new MimeMultipart();
		MimeMultipart multi1=new MimeMultipart();
		BodyPart bp=new MimeBodyPart();
		bp.setContent(sb.toString(),"text/html");
		multi.addBodyPart(bp);
		BodyPart bp1=new MimeBodyPart();
		// The HTML sits in an inner alternative part, and the images are added after it in an
		// outer related multipart, so the cid references reach them.
		multi.setSubType("alternative");
		bp1.setContent(multi);
		multi1.addBodyPart(bp1);
		for(int i=0;i<imageBody.size();i++){
			multi1.addBodyPart((BodyPart)imageBody.elementAt(i));
		}
		multi1.setSubType("related");
		BodyPart bp2=new MimeBodyPart();
		bp2.setContent(multi1);
		// Nesting: mp (mixed) holds bp2, which holds multi1 (related); multi1 holds bp1 with multi
		// (alternative) and the HTML, then one part per image.
		mp.addBodyPart(bp2);

	}

	/**
	 * Riscrive il file di log aggiungendo in fondo la riga indicata.
	 */
	private synchronized void writeLog(String text) {
		// Rewrites the whole log rather than appending: the file is renamed to ".old", its lines
		// are copied into a new file under the original name, the new line is added, and ".old" is
		// deleted. synchronized keeps two calls on one sender from interleaving these steps, and
		// any error is only printed, so logging never stops a send.
		try{
			File fl=new File(log);
			File flo=new File(log+".old");
			if(flo.exists())flo.delete();
			// Creates an empty log first so that the rename and the later read of ".old" have a
			// file to work on.
			if(!fl.exists())fl.createNewFile();
			fl.renameTo(new File(log+".old"));
			RandomAccessFile raf=new RandomAccessFile(log+".old","r");
			File fx=new File(log);
			if(!fx.exists())fx.createNewFile();
			FileWriter fw=new FileWriter(log);
			String linea=null;
			while(true){
				if((linea=raf.readLine())!=null){
					fw.write(linea+"\r\n");
				}
				else break;
			}
			// Every line, old and new, ends in CRLF.
			fw.write(text+"\r\n");
			fw.flush();
			fw.close();
			raf.close();
			new File(log+".old").delete();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Se richiesto comprime il file in un archivio zip e ne restituisce il nome,
	 * altrimenti restituisce il file originale.
	 */
	private String zipFile(String file) throws IOException {
		// Without compression the path comes back unchanged and nothing is written.
		if(!cpr)return file;
		String file1=file.trim()+".zip";
		java.io.DataInputStream dis;
		CheckedOutputStream cos;
		ZipOutputStream zoe;
		File inpF = new File(file);
		// The whole file is read into one array sized from its length; the zip gets a single entry
		// named after the file without its directories.
		byte[] arrb = new byte[(int) inpF.length()];
		File outF = new File(file1);
		if(!outF.exists())outF.createNewFile();
		dis = new java.io.DataInputStream(new java.io.FileInputStream(inpF));
		zoe = new ZipOutputStream(new FileOutputStream(outF));
		cos = new CheckedOutputStream(zoe, new CRC32());
		java.util.zip.ZipEntry ze = new java.util.zip.ZipEntry(inpF.getName());
		zoe.putNextEntry(ze);
		dis.readFully(arrb);
		cos.write(arrb);
		cos.flush();
		zoe.closeEntry();
		// Closing the CRC32 wrapper also closes the zip stream beneath it, which finishes the
		// archive.
		cos.close();
		dis.close();

		return file1;
	}

	/**
	 * Registered mail event listeners
	 */
	private Vector eventListeners = null;
	/**
	 * Adds a listener for mail send events
	 * @param listener The listener to notify
	 */
	public synchronized void addMailEventListener(com.pelladex.email.interfaces.MailEventListener listener) {
		eventListeners.add(listener);
	}

	/**
	 * Removes a mail send event listener
	 * @param listener The listener to remove
	 */
	public synchronized void removeMailEventListener(com.pelladex.email.interfaces.MailEventListener listener) {
		eventListeners.remove(listener);
	}

	/**
	 * Notifies all registered listeners of a mail send event
	 * @param mailEvent The event to deliver
	 */
	protected void fireMailEvent(com.pelladex.email.events.MailSendEvent mailEvent) {
		// Delivers to a snapshot array, so a listener added or removed during delivery counts from
		// the next event; listeners run on the thread that called sendMail.
		Object[] listeners = eventListeners.toArray();
		for (int i = 0; i < listeners.length; i++) {
			((com.pelladex.email.interfaces.MailEventListener) listeners[i]).mailSendEvent(mailEvent);
		}
	}
}

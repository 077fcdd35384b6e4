package com.pelladex.print.network;

import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.ConnectionDroppedException;
import com.ibm.as400.access.SpooledFile;
import com.pelladex.email.EmailSender;
import com.pelladex.email.events.MailSendEvent;
import com.pelladex.email.interfaces.MailEventListener;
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

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PrintNetMajordomo extends Thread implements MailEventListener,PrintConversionListener
{
	SpoolServerUI spoolServer = null;
	Socket socket = null;
	private Vector <PrintEventListener>eventListeners=null;
	private Vector <PrintPDFListener>pdfListeners=null;
	private boolean verbose=false;
	
	public PrintNetMajordomo(SpoolServerUI spoolServer,Socket socket,boolean verbose)
	{
		super();
		this.spoolServer = spoolServer;
		this.verbose=verbose;
		this.socket=socket;
		eventListeners=new Vector<PrintEventListener>();
		pdfListeners=new Vector<PrintPDFListener>();
	} 

	@Override
	public void run()
	{
		super.run();
		try {
			this.work();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void work() throws IOException
	{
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
		
		String tipoAut=null;
		String utente=null;
		String password=null;
		
		String directory = null;
		
		boolean confInvio=false;
		boolean print=false;
		
		boolean printWithRequest=false;
		
		String html=null;
		
		PrintDocType exportType=PrintDocType.PDF;
		
		// ************* Registrazione Log
		addPrintEventListener(spoolServer);

		if (spoolServer.getSqlLog()!=null)
		{
			// Existing SQL Connection needed for log
			addPrintEventListener(spoolServer.getSqlLog());
		}
		
		addPDFEventListener(spoolServer);
		
		firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance().format(
				new Date())+ " Apertura connessione con host " + socket.getInetAddress().getHostAddress()));

		// input and output streams.
		BufferedReader in = new BufferedReader(new InputStreamReader(
				socket.getInputStream()));
		PrintWriter out = new PrintWriter(new OutputStreamWriter(socket
				.getOutputStream()));

		String request = null;

		// Loop until the socket reader returns a null
		// value.

		while ((request = in.readLine()) != null)
		{
			if (verbose==true)
			{
				firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance().format(
						new Date())+ " " + request+" "+socket.getInetAddress().getHostAddress()));
			}
			if (request.trim().equals("quit"))
			{
				// Send the goodbye and break.
				out.write("200 See you\n");
				out.flush();
				break;
			}
			else if (request.trim().equals("go"))
			{
				// Genera Stampa 
				try
				{
					sendMail(printerFile,job,user,jobNbr,printerNumber,resource,cpi,mittente, destinatario,
							soggetto, testo, smtp,allegati,cprAllegati,tipoAut,utente,password,confInvio,nomeFile,html,exportType,print,printWithRequest
							,directory,pageLen,pageWidth);

					out.write("200 OK\n");
					out.flush();

					
				}
				catch (Exception e)
				{
					firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance().format(
							new Date())+ " Errore comunicazioni con host " + socket.getInetAddress().getHostAddress()+
							e.toString()+" - 500"));
					out.write("500 BAD REQUEST:" + e.toString()+"\n");
					out.flush();
				}
			}
			else if (request.trim().startsWith("prtf"))
			{
				printerFile = getText(request, 5);
				out.write("200 OK\n");
				out.flush();
			}
			else if (request.trim().startsWith("type"))
			{
				String k = getText(request, 5);
				if (k.trim().equals("TIF"))
					exportType=PrintDocType.TIF;
				else if (k.trim().equals("GIF"))
					exportType=PrintDocType.GIF;
				else
					exportType=PrintDocType.PDF;
				
				out.write("200 OK\n");
				out.flush();
			}
			else if (request.trim().startsWith("job "))
			{
				job = getText(request, 4);
				out.write("200 OK\n");
				out.flush();
			}
			else if (request.trim().startsWith("usr"))
			{
				user = getText(request, 4);
				out.write("200 OK\n");
				out.flush();
			}
			else if (request.trim().startsWith("jobn"))
			{
				jobNbr = getText(request, 5);
				out.write("200 OK\n");
				out.flush();
			}
			else if (request.trim().startsWith("prtn"))
			{
				String tempPrinterNumber = getText(request, 5);
				
				printerNumber = Integer.parseInt(tempPrinterNumber);
				out.write("200 OK\n");
				out.flush();
			}
			else if (request.trim().startsWith("len"))
			{
				String tmpC = getText(request, 4);
				pageLen = Integer.parseInt(tmpC);
				out.write("200 OK\n");
				out.flush();
			}
			else if (request.trim().startsWith("width"))
			{
				String tmpC = getText(request, 6);
				pageWidth = Integer.parseInt(tmpC);
				out.write("200 OK\n");
				out.flush();
			}
			else if (request.trim().startsWith("nomf"))
			{
				nomeFile = getText(request, 5);
				out.write("200 OK\n");
				out.flush();
			}
			else if (request.trim().startsWith("res"))
			{
				resource = getText(request, 4);
				out.write("200 OK\n");
				out.flush();
			}
			else if (request.trim().startsWith("cpi"))
			{
				cpi = getText(request, 4);
				out.write("200 OK\n");
				out.flush();
			}
			else if (request.trim().startsWith("mitt"))
			{
				mittente = getText(request, 5);
				out.write("200 OK\n");
				out.flush();
			}
			else if (request.trim().startsWith("dest"))
			{
				destinatario = getText(request, 5);
				out.write("200 OK\n");
				out.flush();
			}
			else if (request.trim().startsWith("sogg"))
			{
				soggetto = getText(request, 5);
				out.write("200 OK\n");
				out.flush();
			}
			else if (request.trim().startsWith("text"))
			{
				testo = getText(request, 5);
				out.write("200 OK\n");
				out.flush();
			}
			else if (request.trim().startsWith("smtp"))
			{
				smtp = getText(request, 5);
				out.write("200 OK\n");
				out.flush();
			}
			else if (request.trim().startsWith("all"))
			{
				allegati = getText(request, 4);
				out.write("200 OK\n");
				out.flush();
			}
			else if (request.trim().startsWith("dir"))
			{
				directory = getText(request, 4);
				out.write("200 OK\n");
				out.flush();
			}
			else if (request.trim().startsWith("cpr"))
			{
				String cpr = getText(request, 4);
				if (cpr.equals("*YES"))
					cprAllegati = true;
				else
					cprAllegati = false;

				out.write("200 OK\n");
				out.flush();
			}
			else if (request.trim().startsWith("tipa"))
			{
				tipoAut = getText(request, 5);
				out.write("200 OK\n");
				out.flush();
			}
			else if (request.trim().startsWith("ausr"))
			{
				utente = getText(request, 5);
				out.write("200 OK\n");
				out.flush();
			}
			else if (request.trim().startsWith("apwd"))
			{
				password = getText(request, 5);
				out.write("200 OK\n");
				out.flush();
			}
			else if (request.trim().startsWith("conf"))
			{
				String cnf = getText(request, 5);
				if (cnf.equals("*YES"))
					confInvio = true;
				else
					confInvio = false;

				out.write("200 OK\n");
				out.flush();
			}
			// formato html?
			else if (request.trim().startsWith("html"))
			{
				html = getText(request, 5);
				out.write("200 OK\n");
				out.flush();
			}
			else if (request.trim().startsWith("print"))
			{
				String cnf = getText(request, 6);
				print=false;
				printWithRequest=false;
				if (cnf.equals("*YES"))
					print = true;
				if (cnf.equals("*RQS"))
					printWithRequest = true;
				
				
				out.write("200 OK\n");
				out.flush();
			}
			else
			{
				firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance().format(
						new Date())+ " Errore comunicazioni con host " + socket.getInetAddress().getHostAddress()+" - 500"));
				// Other commands are not interpreted
				out.write("500 BAD REQUEST");
				out.flush();
			}
		}
		
		// Close our connection.
		out.close();
		in.close();
		firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance().format(
				new Date())+ " Fine connessione con host " + socket.getInetAddress().getHostAddress()));
		if(!socket.isClosed())
			socket.close();
			
		removePrintEventListener(spoolServer);

		if (spoolServer.getSqlLog()!=null)
		{
			removePrintEventListener(spoolServer.getSqlLog());
		}
	}

	private String getText(String request, int i)
	{

		String text = null;

		if (request.length() <= i)
			return text;
		else
			return request.substring(i);
	}

	private void sendMail(String printerFile,String job, String user,String jobNbr,int printerNumber,String resource, String cpi,
			String mittente, String destinatario,
			String soggetto, String testo,String smtp,
			String allegati,boolean cprAllegati,
			String tipoAut,String utente,String password,boolean confInvio,String nomeFile,String html,PrintDocType exportType,boolean print
			,boolean printWithRequest,String directory,int pageLen, int pageWidth)
			throws Exception
	{
		// Server Ftp o di Rete?
		boolean isFtp=false;
		if (directory!=null && directory.toLowerCase().startsWith("ftp://"))
			isFtp=true;
		
		String tempDir=null;
		if (directory==null || isFtp==true)
		{
			// Directory temporanea per thread
			tempDir=System.getProperty("java.io.tmpdir")+File.separator+"VelaPDF_"+new Long(this.getId()).toString()+File.separator;
		}
		else
		{
			tempDir=directory+File.separator;
		}
		
		File dirTemp=null;
		File file=null;
		File fileL[]=null;
		
		if (printerFile!=null)
		{
			dirTemp=new File(tempDir);
			if (dirTemp.exists()==false)
			{
				dirTemp.mkdirs();
			}
			
			file=new File(tempDir+nomeFile);
	
			// Cancella File Precedente
			if (file.exists())
			{
				file.delete();
			}
			
			if (verbose==true)
				SpoolManager.addConversionEventListener(this);
			
			PrintParameter prPar=new PrintParameter();
			prPar.setJobName(job);
			prPar.setJobNumber(jobNbr);
			prPar.setJobUser(user);
			prPar.setName(printerFile);
			prPar.setNumber(printerNumber);
			prPar.setPageLen(pageLen);
			prPar.setPageWidth(pageWidth);
			
			prPar.setSpoolFile(null);
			
			try
			{
				if (verbose==true)
				{
					firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance().format(
							new Date())+ " Reperimento informazioni spool file " + socket.getInetAddress().getHostAddress()));
				}
				if (exportType==PrintDocType.TIF || exportType==PrintDocType.GIF)
				{
					prPar.setSpoolFile(new SpooledFile(spoolServer.getAs400(),printerFile,printerNumber,job,user,jobNbr));

				}
				
				fileL=SpoolManager.getPcSpoolFile(prPar, spoolServer.getAs400(), file, exportType, resource, cpi, false, spoolServer.getPropMgr(),null);
				
			}
			catch(SocketException e)
			{
				// Errore di socket: riconnessione e nuovo tentativo
				if (verbose==true)
				{
					firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance().format(
							new Date())+ " Reperimento informazioni spool file (retry)" + socket.getInetAddress().getHostAddress()));
				}
				
				spoolServer.reloadAS();
				if (exportType==PrintDocType.TIF || exportType==PrintDocType.GIF)
				{
					prPar.setSpoolFile(new SpooledFile(spoolServer.getAs400(),printerFile,printerNumber,job,user,jobNbr));
				}

				fileL=SpoolManager.getPcSpoolFile(prPar, spoolServer.getAs400(), file, exportType, resource, cpi, false, spoolServer.getPropMgr(),null);
				
			}
			catch(ConnectionDroppedException e)
			{
				// error disconnessione chiudo e ritento
				if (verbose==true)
				{
					firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance().format(
							new Date())+ " Reperimento informazioni spool file (retry)" + socket.getInetAddress().getHostAddress()));
				}
				spoolServer.reloadAS();
				if (exportType==PrintDocType.TIF || exportType==PrintDocType.GIF)
				{
					prPar.setSpoolFile(new SpooledFile(spoolServer.getAs400(),printerFile,printerNumber,job,user,jobNbr));
				}
				
				fileL=SpoolManager.getPcSpoolFile(prPar, spoolServer.getAs400(), file, exportType, resource, cpi, false, spoolServer.getPropMgr(),null);
				
			}
			catch (AS400SecurityException e)
			{
				// error credenziali
				if (verbose==true)
				{
					firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance().format(
							new Date())+ " Reperimento informazioni spool file (retry)" + socket.getInetAddress().getHostAddress()));
				}
				spoolServer.reloadAS();
				if (exportType==PrintDocType.TIF || exportType==PrintDocType.GIF)
				{
					prPar.setSpoolFile(new SpooledFile(spoolServer.getAs400(),printerFile,printerNumber,job,user,jobNbr));
				}
				
				fileL=SpoolManager.getPcSpoolFile(prPar, spoolServer.getAs400(), file, exportType, resource, cpi, false, spoolServer.getPropMgr(),null);
			}
		}
		// Stampa
		
		if (print==true)
		{
			if (verbose==true)
			{
				firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance().format(
						new Date())+ " Stampa PDF "+ socket.getInetAddress().getHostAddress()));
			}

			if (fileL!=null)
			{
				for (int i=0;i<fileL.length;i++)
				{
					// Copia di transito passata ai listener di stampa
					File transito=new File(fileL[i].getPath()+".tmp");
					if (transito.exists()==true)
						transito.delete();
					
					InputStream in=new FileInputStream(fileL[i]);
					OutputStream out=new FileOutputStream(transito);
					
					byte[] buf=new byte[1024];
					int len;
					while ((len=in.read(buf))>0)
						out.write(buf,0,len);
					in.close();
					out.close();					
					
					firePDFEvent(new PrintPDFEvent(transito));
					transito.deleteOnExit();
				}
			}
			
		}

		
		if (verbose==true)
		{
			SpoolManager.addConversionEventListener(this);
		}
		
		if (mittente!=null)
		{
			String fileAll=null;
			if (fileL!=null)
			{
				for (int i=0;i<fileL.length;i++)
				{
					if (i==0)
						fileAll=fileL[i].getPath();
					else
					{
						fileAll=fileAll+";"+fileL[i];
					}
				}
			}
			
			// Aggiungi eventuali file addizionali
			if (fileAll!=null && allegati!=null)
			{
				fileAll=fileAll+";"+allegati;				
			}
			// Se il file è solo di tipo addizionale lo imposta
			else if (allegati!=null)
			{
				fileAll=allegati;
			}
			
			EmailSender emas = new EmailSender(mittente, destinatario, soggetto,
					testo, fileAll, cprAllegati, smtp,tipoAut,utente,password,confInvio,null,html,";");

			emas.addMailEventListener(this);
			
			emas.sendMail();
			
			emas.removeMailEventListener(this);
			
			// lag mail server
			int timeout=spoolServer.getPropMgr().getMailTimeout();
			if (timeout>0)
				sleep(timeout*1000);
			
		}
		
		// Se in condizione di primaria cancella i file PDF generati
		if (printerFile !=null)
		{
			try
			{
				for (int i=0;i<fileL.length;i++)
				{
					if (directory==null)
					{
						if (fileL[i].exists())
							fileL[i].delete();
					}
					
					if (mittente!=null && cprAllegati)
					{
						try
						{
							// Se il file non esiste non da errore
							new File(fileL[i].getPath()+".zip").delete();
						}
						catch(Exception e)
						{
							
						}
					}
					
					// errore se dir non è vuota
					if (directory==null)
					{
						if (dirTemp.exists())
							dirTemp.delete();
					}
				}
				
				if (directory!=null && isFtp==false)
				{
					if (cprAllegati && mittente==null)
					{
						addToZip(fileL,directory+File.separator+nomeFile.trim()+".zip");
						for (int i=0;i<fileL.length;i++)
						{
							if (fileL[i].exists())
								fileL[i].delete();
						}
					}
				}
				else if(isFtp)
					sendFtpFiles(fileL,directory);
			}
			catch(Exception e)
			{
				
			}
		}
			
	}

	private void sendFtpFiles(File[] fileL,String directory)
	{
		if (verbose==true)
		{
			firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance().format(
					new Date())+ " Inizio trasferimento file verso server FTP "+ socket.getInetAddress().getHostAddress()));
		}

		try
		{
			PrintFtpServer pfs=new PrintFtpServer(directory);
			pfs.sendFiles(fileL);
			
			// Cancella i file trasmessi se sono andati a buon fine
			for (int i = 0; i < fileL.length; i++)
			{
				if (fileL[i].exists())
					fileL[i].delete();
			}
			
		}
		catch(FtpSpoolException e)
		{
			firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance().format(
					new Date())+ " Errore durante la connessione verso ftp server: "+e.toString()+" " + socket.getInetAddress().getHostAddress()+" - 500"));
		}
		
		if (verbose==true)
		{
			firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance().format(
					new Date())+ " Fine trasferimento file verso server FTP "+ socket.getInetAddress().getHostAddress()));
		}
		
	}
	
	private void addToZip(File [] fileL,String fileZip) throws IOException
	{
		byte[] arrb=new byte[1024];
		File outF=new File(fileZip);
		if (outF.exists())
			outF.delete();
		
		outF.createNewFile();
		ZipOutputStream zoe=new ZipOutputStream(new FileOutputStream(outF));
		CheckedOutputStream cos=new CheckedOutputStream(zoe, new CRC32());
		
		for (int i=0;i<fileL.length;i++)
		{
			if (fileL[i].exists())
			{
				DataInputStream dis=new DataInputStream(new FileInputStream(fileL[i]));
				ZipEntry ze=new ZipEntry(fileL[i].getName());
				zoe.putNextEntry(ze);
				int len=0;

				while ((len=dis.read(arrb))!=-1)
					cos.write(arrb,0,len);
				cos.flush();
				zoe.closeEntry();
				dis.close();
			}
		}
		cos.close();		
	}
	
	
	/** sistema di controllo dei PrintEvent da pager **/
	
	
	/**
	 * aggiunge un eventListener per le Notifiche di invio pagine
	 */
	public synchronized void addPrintEventListener(PrintEventListener listener)
	{
		eventListeners.add(listener);
	}
	
	/**
	 * Rimuove un eventListeners per le notifiche d'invio pagine
	 */
	public synchronized void removePrintEventListener(PrintEventListener listener)
	{
		eventListeners.remove(listener);
	}
	
	protected void  firePrintEvent(PrintNetEvent printEvent)
	{

		for(PrintEventListener i:eventListeners)
		{
			i.printNetEvent(printEvent);
		}
	}
	

	/** sistema di controllo dei PrintEvent PDF da pager **/
	
	
	/**
	 * aggiunge un eventListener per le Notifiche di invio pagine
	 */
	public synchronized void addPDFEventListener(PrintPDFListener listener)
	{
		pdfListeners.add(listener);
	}
	
	/**
	 * Rimuove un eventListeners per le notifiche d'invio pagine
	 */
	public synchronized void removePDFEventListener(PrintPDFListener listener)
	{
		pdfListeners.remove(listener);
	}
	
	protected void  firePDFEvent(PrintPDFEvent printEvent)
	{

		for(PrintPDFListener i:pdfListeners)
		{
			i.printPDFEvent(printEvent);
		}
	}
	
	

	/**
	 * Output dello stato delle email via server
	 */
	public void mailSendEvent(MailSendEvent mse)
	{
		firePrintEvent(new PrintNetEvent(mse.getSource()));		
		
	}
	
	/**
	 * Output di stato del convertitore
	 */
	public void printConversionEvent(PrintConversionEvent hfe)
	{
		firePrintEvent(new PrintNetEvent(hfe.getSource()));		
	}
}

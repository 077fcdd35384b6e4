package com.pelladex.print.network;

import com.pelladex.print.events.PrintNetEvent;
import com.pelladex.print.server.SpoolServerUI;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DateFormat;
import java.util.Date;

/**
 * Creazione listening port per socket
 */
 
public class PrintNetServer extends Thread

{
	private SpoolServerUI spoolServer=null;
	
	private boolean verbose=false;

 
	public PrintNetServer(SpoolServerUI spoolServer,boolean verbose)

	{
		super();
		
		this.spoolServer=spoolServer;
		this.verbose=verbose;

	}

	
	@Override
	public void run()
	{
		super.run();
		try
		{
			// Verifica connessioni in entrata e genera
			serverInAttesa();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// porta occupata o non valida: l'errore va all'icona, alla tabella e al log del server
			PrintNetEvent pne = new PrintNetEvent(DateFormat.getDateTimeInstance().format(new Date()) +
					" Errore server sulla porta " + spoolServer.getServerPort() + " " + e + " - 500");
			spoolServer.printNetEvent(pne);
			if (spoolServer.getSqlLog() != null)
				spoolServer.getSqlLog().printNetEvent(pne);
		}
		
	}
	
	

	private void serverInAttesa() throws IOException

	{
		ServerSocket ss=new ServerSocket(spoolServer.getServerPort());
		
		while (true)

		{

			Socket client = ss.accept();
			
			// un thread per ogni connessione
			PrintNetMajordomo nm=new PrintNetMajordomo(spoolServer,client,verbose);
			
			nm.start();

		}

	}  

 

	
	public synchronized void setVerbose(boolean verbose)
	{
		this.verbose=verbose;
	}

	
	
}

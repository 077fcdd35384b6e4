package com.pelladex.print.network;

import com.pelladex.print.exceptions.FtpSpoolException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Invio dei file convertiti ad un server FTP indicato come
 * ftp://utente:password@host[:porta]/directory
 */
public class PrintFtpServer
{
	private String host = null;
	private int port = FTP.DEFAULT_PORT;
	private String user = "anonymous";
	private String password = "";
	private String directory = null;

	public PrintFtpServer(String url) throws FtpSpoolException
	{
		try
		{
			URI uri = new URI(url);
			host = uri.getHost();
			if (host == null)
				throw new FtpSpoolException("Indirizzo FTP non valido: " + url);
			if (uri.getPort() != -1)
				port = uri.getPort();
			String userInfo = uri.getUserInfo();
			if (userInfo != null)
			{
				int sep = userInfo.indexOf(':');
				user = sep == -1 ? userInfo : userInfo.substring(0, sep);
				password = sep == -1 ? "" : userInfo.substring(sep + 1);
			}
			// il percorso e' relativo alla directory di login (come negli URL ftp)
			String path = uri.getPath();
			if (path != null && path.startsWith("/"))
				path = path.substring(1);
			directory = path;
		}
		catch (URISyntaxException e)
		{
			throw new FtpSpoolException("Indirizzo FTP non valido: " + e.getMessage());
		}
	}

	/**
	 * Trasferisce i file in binario nella directory indicata
	 */
	public void sendFiles(File[] files) throws FtpSpoolException
	{
		FTPClient ftp = new FTPClient();
		try
		{
			ftp.connect(host, port);
			if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()))
				throw new FtpSpoolException("Connessione rifiutata da " + host + ": " + ftp.getReplyString());
			if (!ftp.login(user, password))
				throw new FtpSpoolException("Accesso negato a " + user + "@" + host + ": " + ftp.getReplyString());
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			ftp.enterLocalPassiveMode();
			if (directory != null && directory.length() > 0 && !ftp.changeWorkingDirectory(directory))
				throw new FtpSpoolException("Directory " + directory + " non trovata: " + ftp.getReplyString());
			for (int i = 0; i < files.length; i++)
			{
				InputStream in = new FileInputStream(files[i]);
				try
				{
					if (!ftp.storeFile(files[i].getName(), in))
						throw new FtpSpoolException("Invio di " + files[i].getName() + " fallito: " + ftp.getReplyString());
				}
				finally
				{
					in.close();
				}
			}
			ftp.logout();
		}
		catch (IOException e)
		{
			throw new FtpSpoolException(e.toString());
		}
		finally
		{
			try
			{
				if (ftp.isConnected())
					ftp.disconnect();
			}
			catch (IOException e)
			{}
		}
	}
}

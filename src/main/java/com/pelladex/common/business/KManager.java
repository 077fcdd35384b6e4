/*
 * Checks a licence key for a named system by decrypting a hex string with a DES key picked by
 * type. It then requires the plaintext to start with that system name or the literal "ALLAS400",
 * and to end with an expiry time in milliseconds that is not yet past. kCheck is the only entry
 * point, and every failure surfaces as a KeyException. hex2Byte and getByteFromString turn the hex
 * text into the ciphertext bytes.
 */
package com.pelladex.common.business;

import com.pelladex.common.exceptions.KeyException;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class KManager {
	/**
	 * Values for kCheck's type argument: EXTENDER selects the kext key, and PRINT or any other
	 * value selects kpdf.
	 */
	public static final int EXTENDER = 0;
	public static final int PRINT = 1;


	public static void kCheck(String k, String sysName, int type) throws Exception {
		if (k == null || k.length() == 0 || sysName == null || sysName.length() == 0) 
			throw new com.pelladex.common.exceptions.KeyException("Inserire una chiave valida");
		char[] kext = { 'K', 'E', 'Y', '_', 'E', 'X', 'T', '0' };
		char[] kpdf = { 'K', 'E', 'Y', '_', 'P', 'D', 'F', '0' };

		String k2;
		if (type == EXTENDER) k2 = new String(kext);
		else k2 = new String(kpdf);

		SecretKeySpec desKey = new SecretKeySpec(k2.getBytes(), "DES");
		Cipher desCipher;

		// create the cipher
		desCipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		desCipher.init(Cipher.DECRYPT_MODE, desKey);
		byte[] data = null;
		String datiS;
		try {
			// An odd-length k makes getByteFromString's last substring run past the end; that
			// exception, like a bad pad, is caught here and becomes a KeyException.
			data = desCipher.doFinal(getByteFromString(k));
			datiS = new String(data);
		} catch (Exception e) {
			throw new com.pelladex.common.exceptions.KeyException("Chiave inserita non valida");
		}
		try {
			// The first 8 plaintext characters must match, so a sysName not exactly 8 characters
			// long only passes via "ALLAS400", and plaintext shorter than 8 lands in the catch.
			if (!datiS.substring(0, 8).equals(sysName) && !datiS.substring(0, 8).equals("ALLAS400"))
				throw new com.pelladex.common.exceptions.KeyException("Chiave non valida per questo sistema I5");
		} catch (Exception e) {
			throw new com.pelladex.common.exceptions.KeyException("Chiave inserita non valida");
		}
		//controllo se scaduta
		Date currentDate;
		currentDate = Calendar.getInstance().getTime();
		try {
			// Everything after position 8 must parse as a long; the key stays valid up to and
			// including that millisecond.
			if (currentDate.getTime() > Long.parseLong(datiS.substring(8)))
				throw new com.pelladex.common.exceptions.KeyException("Licenza scaduta!\nContattare il produttore per ottenere una licenza valida.");
		} catch (Exception e) {
			throw new com.pelladex.common.exceptions.KeyException("Chiave inserita non valida");
		}
	}

	/**
	 * Expects two uppercase hex digits; for example "3F" gives (3 << 4) + 15 = 63.
	 */
	private static byte hex2Byte(char[] buf) {
		char[] hexChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A',
				'B', 'C', 'D', 'E', 'F' };
		int result = Arrays.binarySearch(hexChars, buf[0]) << 4;
		result += Arrays.binarySearch(hexChars, buf[1]);
		return (byte) result;
	}
	/**
	 * Reads the string two characters at a time, so "0A1B" becomes {10, 27}.
	 */
	private static byte[] getByteFromString(String input) {
		byte[] output = new byte[input.length() / 2];
		int j = 0;
		for (int i = 0; i < input.length(); i = i + 2)
			output[j++] = hex2Byte(input.substring(i, i + 2).toCharArray());
		return output;
	}

}

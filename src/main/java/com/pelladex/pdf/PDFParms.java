/*
 * Scale factors and margin mapping text grid cells to page coordinates.
 */
package com.pelladex.pdf;

public class PDFParms {

	public static double COLMULT = 5.38462;
	public static double ROWMULT = 8;
	public static String FONTDIM = "9";
	public static final int BORDER = 5;
}

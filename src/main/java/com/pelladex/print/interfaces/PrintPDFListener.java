/*
 * Defines the callback through which a listener receives a PrintPDFEvent.
 */
package com.pelladex.print.interfaces;

import com.pelladex.print.events.PrintPDFEvent;

import java.util.EventListener;

public interface PrintPDFListener extends EventListener
{
  public void printPDFEvent(PrintPDFEvent evt);
}

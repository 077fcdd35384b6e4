package com.pelladex.print.interfaces;

import com.pelladex.print.events.PrintConversionEvent;

import java.util.EventListener;

public interface PrintConversionListener extends EventListener
{
  public void printConversionEvent(PrintConversionEvent evt);
}

package com.pelladex.print.interfaces;

import com.pelladex.print.events.PrintNetEvent;

import java.util.EventListener;

public interface PrintEventListener extends EventListener
{
  public void printNetEvent(PrintNetEvent evt);
}

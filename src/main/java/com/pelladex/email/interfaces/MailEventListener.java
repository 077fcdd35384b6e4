/*
 * Listener callback that receives a MailSendEvent through its single method mailSendEvent.
 */
package com.pelladex.email.interfaces;

import com.pelladex.email.events.MailSendEvent;

import java.util.EventListener;

public interface MailEventListener extends EventListener
{
  public void mailSendEvent(MailSendEvent evt);
}

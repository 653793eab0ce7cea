/*
 * IOException signalling refused event registration; EventNotificationChannel treats it as a retry
 * cause that advances to the next gateway.
 */
package com.gallenia.soss.client.messaging;

import java.io.IOException;

/*
 * Thrown when event registration is refused.
 */
class EventRegistrationRefusedException
    extends IOException
{
  private static final long serialVersionUID = 1L;

  public EventRegistrationRefusedException()
  {
  }

  public EventRegistrationRefusedException(String message)
  {
    super(message);
  }

  public EventRegistrationRefusedException(Throwable cause)
  {
    super.initCause(cause);
  }

  public EventRegistrationRefusedException(String message, Throwable cause)
  {
    super(message);
    super.initCause(cause);
  }
}

/*
 * Holds an epoch per timer and accepts timer completion notices.
 */
package com.gallenia.soss.client.messaging.io;

public interface Timeable {
  
  void setTimerEpoch(Timer timer, int epoch);
  
  int getTimerEpoch(Timer timer);

  void setTimerCompletion(Timer timer);

}

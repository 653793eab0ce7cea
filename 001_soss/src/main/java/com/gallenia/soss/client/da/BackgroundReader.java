package com.gallenia.soss.client.da;

import com.gallenia.soss.client.messaging.ClientConnectionChannel;
import com.gallenia.soss.client.messaging.messages.ReadObjectReply;
import com.gallenia.soss.client.messaging.messages.ReadObjectRequest;

import java.util.Observable;
import java.util.concurrent.Callable;

/**
 * Sends one read request on a pool thread and passes the reply to its observers on that same
 * thread.
 */
class BackgroundReader extends Observable implements Callable<Integer> {
  ReadObjectRequest _request;

  BackgroundReader(ReadObjectRequest request) {
    _request = request;
  }

  @Override
  public Integer call() throws Exception {
    ReadObjectReply reply = null;
    try {
      reply = ClientConnectionChannel.getInstance().send(_request);
    } finally {
      // Without setChanged, notifyObservers does nothing. A failed send is passed on as null, so
      // the observers still release the entry, and its exception still ends the call.
      setChanged();
      notifyObservers(reply);
    }
    return 1;
  }
}

/*
 * Writes a message object to an output stream, reporting failures as IOException.
 */
package com.gallenia.soss.client.messaging.io;

import java.io.IOException;
import java.io.OutputStream;

public interface IoMessageEncoder {

  void encode(OutputStream outputStream, Object message) throws IOException;
  
}

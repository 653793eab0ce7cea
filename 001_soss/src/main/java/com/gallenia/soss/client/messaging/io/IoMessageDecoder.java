package com.gallenia.soss.client.messaging.io;

import java.io.IOException;
import java.io.InputStream;

public interface IoMessageDecoder {

  // The header size must be fixed size
  int getHeaderSize();

  /**
   * headerBuffer is getHeaderSize() bytes and is reused for every decode on a session.
   */
  Object decode(InputStream inputStream, byte[] headerBuffer, IoHandler ioHandler) throws IOException;

}

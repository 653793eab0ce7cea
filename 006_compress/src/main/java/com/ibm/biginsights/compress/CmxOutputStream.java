/*
 * Compresses written bytes with a CmxCompressor and sends the result to the wrapped stream. Each
 * write passes its input to the compressor, then drains output through a fixed-size buffer.
 * close() finishes the compressor once, marks the stream closed and closes the wrapped stream;
 * after that, writes and resets throw IOException.
 */
package com.ibm.biginsights.compress;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.hadoop.io.compress.CompressionOutputStream;

/**
 * A class extended from {@link CompressionOutputStream} to support CMX
 * compression format.
 * 
 */
public class CmxOutputStream extends CompressionOutputStream {

  private static final String _COPYRIGHT =

  "Licensed Materials - Property of Northwind\n" + "(C) Copyright Northwind Ltd. 2014\n"
      + "US Government Users Restricted Rights - Use, duplication disclosure restricted by GSA ADP Schedule Contract with Northwind Ltd.";

  protected CmxCompressor compressor;

  protected byte[] compressedBytes;

  protected boolean closed = false;

  public CmxOutputStream (OutputStream out, CmxCompressor compressor,
      int bufferSize) {
    super(out);
    if (out == null || compressor == null) {
      throw new NullPointerException();
    } else if (bufferSize <= 0) {
      throw new IllegalArgumentException("Illegal bufferSize!");
    }

    this.compressor = compressor;
    // The buffer size caps each compress call's chunk, not the total output.
    compressedBytes = new byte[bufferSize];
  }

  private void checkClosed() throws IOException {
    if (closed) {
      throw new IOException("Stream is already closed!");
    }
  }

  @Override
  public void close() throws IOException {
    if (!closed) {
      try {
        finish();
      } finally {
        // Done in finally so a failing finish still leaves the stream closed and the wrapped
        // stream closed.
        closed = true;
        out.close();
      }
    }
  }

  @Override
  public void finish() throws IOException {
    compressor.finish();
    writeCompress();
  }

  /**
   * Reused by every single-byte write so none allocates.
   */
  private byte[] oneByte = new byte[1];

  @Override
  public void write(int b) throws IOException {
    oneByte[0] = (byte) (b & 0xff);
    write(oneByte, 0, oneByte.length);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    checkClosed();
    if (b == null) {
      throw new NullPointerException();
    } else if (off < 0 || len < 0 || off > b.length - len) {
      throw new ArrayIndexOutOfBoundsException();
    }
    compressor.setInput(b, off, len);
    writeCompress();
  }

  private void writeCompress() throws IOException {
    int numCompressedBytes;
    // Drains until compress returns zero, writing at most compressedBytes.length bytes per pass.
    while ((numCompressedBytes = compressor.compress(compressedBytes, 0,
        compressedBytes.length)) > 0) {
      out.write(compressedBytes, 0, numCompressedBytes);
    }
  }

  @Override
  public void resetState() throws IOException {
    checkClosed();
    compressor.reset();
  }
}

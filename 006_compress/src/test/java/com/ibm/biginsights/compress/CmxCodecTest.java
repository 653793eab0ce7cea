/*
 * Checks that CmxCodec compresses and restores data when Hadoop's CompressionCodecFactory picks it
 * by the ".cmx" file extension. codecFor registers only CmxCodec, roundTrip writes through the
 * codec and reads the file back, and the tests cover data spanning many blocks, empty input, a
 * decompressor reset partway through a block, and input too short to hold a block.
 */
package com.ibm.biginsights.compress;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.io.compress.Decompressor;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CmxCodecTest {
  /**
   * JUnit gives each test a fresh folder and deletes it afterwards, so the test files never clash
   * between tests.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The factory matches the name's suffix against the codecs listed in io.compression.codecs, so
   * "x.cmx" resolves to CmxCodec; a name with no matching extension would give null.
   */
  private static CompressionCodec codecFor(String name) {
    Configuration conf = new Configuration();
    conf.set("io.compression.codecs", CmxCodec.class.getName());
    return new CompressionCodecFactory(conf).getCodec(new Path(name));
  }

  /** Writes data to file through the codec its extension maps to and reads it back. */
  private static byte[] roundTrip(File file, byte[] data) throws IOException {
    CompressionCodec codec = codecFor(file.getName());
    OutputStream out = codec.createOutputStream(new FileOutputStream(file));
    out.write(data);
    // Closing the stream writes out the last, short block; reading before the close would miss it.
    out.close();
    ByteArrayOutputStream back = new ByteArrayOutputStream();
    // With close set to true, copyBytes closes both the decompressing input stream and the byte
    // buffer once the copy ends.
    IOUtils.copyBytes(codec.createInputStream(new FileInputStream(file)), back, 4096, true);
    return back.toByteArray();
  }

  @Test
  public void severalBlocksRoundTrip() throws IOException {
    // Text that ends blocks at the 256 KiB decompressed limit, then random bytes that fill 64 KiB
    // blocks and do not fit one block per 64 KiB chunk.
    byte[] data = new byte[1 << 20];
    // The fixed seed makes the random tail the same on every run; the loop below overwrites only
    // the first 600000 bytes, leaving 448576 random ones.
    new Random(1).nextBytes(data);
    // Each byte is a character of "cmx line\n" plus (i % 11) * (i % 5); for example, i = 12 gives
    // ' ' + 1 * 2.
    for (int i = 0; i < 600000; i++) {
      data[i] = (byte) ("cmx line\n".charAt(i % 9) + i % 11 * (i % 5));
    }
    File file = tmp.newFile("x.cmx");
    assertArrayEquals(data, roundTrip(file, data));
    // Several full blocks and a short last one.
    assertTrue(file.length() > 6 * 65536 && file.length() % 65536 != 0);
  }

  @Test
  public void emptyFileRoundTrips() throws IOException {
    File file = tmp.newFile("e.cmx");
    assertEquals(0, roundTrip(file, new byte[0]).length);
    // Empty input must produce no bytes at all, not even an empty block.
    assertEquals(0, file.length());
  }

  @Test
  public void resetInsideBlockRestartsAtHeader() throws IOException {
    byte[] data = "one line\n".getBytes("UTF-8");
    ByteArrayOutputStream packed = new ByteArrayOutputStream();
    CompressionCodec codec = codecFor("r.cmx");
    OutputStream out = codec.createOutputStream(packed);
    out.write(data);
    out.close();
    byte[] block = packed.toByteArray();
    Decompressor decompressor = codec.createDecompressor();
    // The decompressor gets only the first 30 bytes and is asked for all 9 bytes of "one line\n",
    // so it stops partway through the block.
    decompressor.setInput(block, 0, 30);
    decompressor.decompress(new byte[9], 0, 9);
    // After reset, the whole block from offset 0 must decode to the full line, so any partial
    // state left from the cut-off attempt has to be discarded.
    decompressor.reset();
    decompressor.setInput(block, 0, block.length);
    byte[] back = new byte[data.length];
    assertEquals(data.length, decompressor.decompress(back, 0, back.length));
    assertArrayEquals(data, back);
  }

  @Test(expected = IOException.class)
  public void rejectsBlockShorterThanHeader() throws IOException {
    // Thirty zero bytes are not a valid block; the first read must raise IOException.
    codecFor("b.cmx").createInputStream(new ByteArrayInputStream(new byte[30])).read();
  }
}

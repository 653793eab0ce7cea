package com.ibm.biginsights.compress.mapred;

import com.ibm.biginsights.compress.CmxInputStream;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.util.LineReader;

/**
 * A line {@link RecordReader} that skips the {@code CmxFileHeader} at the
 * beginning of each CMX file split for multiple-splitting CMX file.
 * 
 */
public class CmxLineRecordReader implements RecordReader<LongWritable, Text> {

  private static final String _COPYRIGHT =

  "Licensed Materials - Property of Northwind\n" + "(C) Copyright Northwind Ltd. 2014\n"
      + "US Government Users Restricted Rights - Use, duplication disclosure restricted by GSA ADP Schedule Contract with Northwind Ltd.";

  private static final Log LOG = LogFactory.getLog(CmxLineRecordReader.class);

  private FSDataInputStream fileIn;
  private long fileStart;
  private long fileEnd;
  private LineReader readerIn;
  private long readerPosition;

  /**
   * The codec found for the path must create a CmxInputStream, or the cast below throws.
   */
  public CmxLineRecordReader(InputSplit split, JobConf job) throws IOException {
    FileSplit fileSplit = (FileSplit) split;
    Path path = fileSplit.getPath();

    CompressionCodec codec = new CompressionCodecFactory(job).getCodec(path);
    FileSystem fs = path.getFileSystem(job);
    fileIn = fs.open(path);

    fileStart = fileSplit.getStart();
    fileEnd = fileStart + fileSplit.getLength();

    // LineReader reads decompressed bytes, so readerPosition counts decompressed offsets while
    // fileIn.getPos() counts raw offsets.
    CmxInputStream cis = (CmxInputStream) codec.createInputStream(fileIn);
    readerIn = new LineReader(cis, job);

    // The first split keeps readerPosition at 0; later splits seek the raw stream to their own
    // start.
    if (fileStart != 0) {
      fileIn.seek(fileStart);

      // If the fileSplit is CMX file split (except the 1st one), skip the first
      // line.
      // Make readerPosition initial value at the new start
      readerPosition = readerIn.readLine(new Text());
      // Add the length of fileHeader to the new start
      readerPosition += cis.getHeaderDecompressedPosition();
    }
  }

  @Override
  public synchronized void close() throws IOException {
    if (readerIn != null) {
      readerIn.close();
    }
  }

  @Override
  public LongWritable createKey() {
    return new LongWritable();
  }

  @Override
  public Text createValue() {
    return new Text();
  }

  @Override
  public synchronized long getPos() throws IOException {
    // Decompressed offset of the next line, not the raw file position.
    return readerPosition;
  }

  @Override
  public float getProgress() throws IOException {
    // An empty split reports 0 instead of dividing by zero.
    if (fileStart == fileEnd) {
      return 0.0f;
    } else {
      // Clamped to 1 because the last line may be read past fileEnd; e.g. start 65536, end 131072,
      // raw pos 98304 gives 0.5.
      return Math.min(1.0f, (fileIn.getPos() - fileStart)
          / (float) (fileEnd - fileStart));
    }
  }

  @Override
  public boolean next(LongWritable key, Text value) throws IOException {
    if (key == null) {
      key = new LongWritable();
    }
    if (value == null) {
      value = new Text();
    }

    int bytesRead = 0;
    // A line is still read while the raw position has not passed fileEnd, so the line crossing the
    // boundary belongs to this split and is the one the next split skips.
    if (fileIn.getPos() <= fileEnd) {
      key.set(readerPosition);
      bytesRead = readerIn.readLine(value);
      readerPosition += bytesRead;
    }

    // readLine returns 0 only at end of stream.
    if (bytesRead == 0) {
      return false;
    }
    return true;
  }
}

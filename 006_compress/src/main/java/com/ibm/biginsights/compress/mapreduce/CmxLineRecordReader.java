package com.ibm.biginsights.compress.mapreduce;

import com.ibm.biginsights.compress.CmxInputStream;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.util.LineReader;

/**
 * A line {@link RecordReader} that skips the {@code CmxFileHeader} at the
 * beginning of each CMX file split for multiple-splitting CMX file.
 * 
 */
public class CmxLineRecordReader extends RecordReader<LongWritable, Text> {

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
   * Created on the first nextKeyValue and reused afterwards; both getters return null before that
   * call.
   */
  private LongWritable key = null;
  private Text value = null;

  @Override
  public void initialize(InputSplit split, TaskAttemptContext context)
      throws IOException {
    Configuration job = context.getConfiguration();

    FileSplit fileSplit = (FileSplit) split;
    Path path = fileSplit.getPath();

    CompressionCodec codec = new CompressionCodecFactory(job).getCodec(path);
    FileSystem fs = path.getFileSystem(job);
    // Opens a private raw stream; the codec for the path must create a CmxInputStream for the cast
    // below.
    fileIn = fs.open(path);

    fileStart = fileSplit.getStart();
    fileEnd = fileStart + fileSplit.getLength();

    CmxInputStream cis = (CmxInputStream) codec.createInputStream(fileIn);
    // Line lengths come from decompressed data, so readerPosition is a decompressed offset.
    readerIn = new LineReader(cis, job);

    // Only splits after the first seek the raw stream; the first starts at offset 0 with
    // readerPosition 0.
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
  public LongWritable getCurrentKey() {
    return key;
  }

  @Override
  public Text getCurrentValue() {
    return value;
  }

  @Override
  public float getProgress() throws IOException {
    // A zero-length split would otherwise divide by zero.
    if (fileStart == fileEnd) {
      return 0.0f;
    } else {
      // Measured on raw positions and capped at 1 because the final line may end beyond fileEnd.
      return Math.min(1.0f, (fileIn.getPos() - fileStart)
          / (float) (fileEnd - fileStart));
    }
  }

  @Override
  public boolean nextKeyValue() throws IOException {
    if (key == null) {
      key = new LongWritable();
    }
    if (value == null) {
      value = new Text();
    }

    int bytesRead = 0;
    // Reading continues while the raw position is at or before fileEnd, so this split finishes the
    // boundary line that the next split discards.
    if (fileIn.getPos() <= fileEnd) {
      key.set(readerPosition);
      bytesRead = readerIn.readLine(value);
      readerPosition += bytesRead;
    }

    // Zero bytes means end of stream, which ends the split.
    if (bytesRead == 0) {
      return false;
    }
    return true;
  }
}

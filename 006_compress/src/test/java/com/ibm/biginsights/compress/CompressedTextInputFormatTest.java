/*
 * Checks that both the mapred and mapreduce CompressedTextInputFormat read every line exactly
 * once, keyed by its byte offset. The test directory holds a plain text file, a CmxCodec file with
 * the same bytes, and an empty CmxCodec file. writeInput fills that directory through the shared
 * JobConf and returns the sorted "offset:line" pairs expected across all splits, which each split
 * test compares with what its readers produce. A last test runs CmxLineCount on a local file and
 * checks the count it prints.
 */
package com.ibm.biginsights.compress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.biginsights.compress.example.CmxLineCount;
import com.ibm.biginsights.compress.mapred.CompressedTextInputFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CompressedTextInputFormatTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * JUnit 4 builds a new test instance for each test, so each test gets a fresh JobConf, which
   * writeInput then fills.
   */
  private final JobConf job = new JobConf();

  /**
   * Writes the same lines to plain.txt and data.cmx, plus an empty e.cmx, and returns
   * "offset:line" for each line of both non-empty files, sorted.
   */
  private List<String> writeInput() throws IOException {
    job.set("io.compression.codecs", CmxCodec.class.getName());
    FileInputFormat.setInputPaths(job, new Path(tmp.getRoot().getPath()));
    StringBuilder text = new StringBuilder();
    List<String> expected = new ArrayList<String>();
    Random r = new Random(1);
    // Lines are added until the text reaches 700000 characters. Each line is its index followed by
    // one to five base-36 longs, because r.nextInt(5) returns 0 to 4 and the inner loop runs that
    // many times plus one.
    for (int i = 0; text.length() < 700000; i++) {
      String line = Integer.toString(i);
      for (int j = r.nextInt(5); j >= 0; j--) {
        line += Long.toString(r.nextLong(), 36);
      }
      // The key is the line's offset in the uncompressed text, taken before the append. It equals
      // the UTF-8 byte offset because digits, letters and '-' are all ASCII.
      expected.add(text.length() + ":" + line);
      // A second copy is added because data.cmx holds the same bytes and must report the same
      // uncompressed offsets.
      expected.add(text.length() + ":" + line);
      text.append(line).append('\n');
    }
    byte[] bytes = text.toString().getBytes("UTF-8");
    OutputStream plain = new FileOutputStream(tmp.newFile("plain.txt"));
    plain.write(bytes);
    plain.close();
    CmxCodec codec = new CmxCodec();
    // The codec takes its configuration from the job before it creates any stream.
    codec.setConf(job);
    File data = tmp.newFile("data.cmx");
    OutputStream cmx = codec.createOutputStream(new FileOutputStream(data));
    cmx.write(bytes);
    cmx.close();
    // Closing a stream with nothing written leaves an empty compressed file, which must add no
    // lines to the result.
    codec.createOutputStream(new FileOutputStream(tmp.newFile("e.cmx"))).close();
    // Splits of 128 KiB start inside the file, the last one holds a short block.
    assertTrue(data.length() > 3 * 131072 && data.length() % 65536 != 0);
    // Sorting makes the comparison independent of the order of files and splits.
    Collections.sort(expected);
    return expected;
  }

  @Test
  public void mapredSplitsReadEveryLineOnce() throws IOException {
    List<String> expected = writeInput();
    // The 100 is only a hint for the number of splits; the 128 KiB minimum keeps splits at least
    // that long, so data.cmx is cut into several.
    job.setLong("mapred.min.split.size", 131072);
    CompressedTextInputFormat format = new CompressedTextInputFormat();
    List<String> got = new ArrayList<String>();
    for (InputSplit split : format.getSplits(job, 100)) {
      RecordReader<LongWritable, Text> reader = format.getRecordReader(split, job, Reporter.NULL);
      LongWritable key = reader.createKey();
      Text value = reader.createValue();
      while (reader.next(key, value)) {
        got.add(key + ":" + value);
      }
      reader.close();
    }
    Collections.sort(got);
    assertEquals(expected, got);
  }

  @Test
  public void mapreduceSplitsReadEveryLineOnce() throws Exception {
    List<String> expected = writeInput();
    // The new API caps splits at the maximum size, so splits of 128 KiB again start inside
    // data.cmx.
    job.setLong("mapred.max.split.size", 131072);
    com.ibm.biginsights.compress.mapreduce.CompressedTextInputFormat format =
        new com.ibm.biginsights.compress.mapreduce.CompressedTextInputFormat();
    TaskAttemptContext context = new TaskAttemptContext(job, new TaskAttemptID());
    List<String> got = new ArrayList<String>();
    for (Object split : format.getSplits(new Job(job))) {
      org.apache.hadoop.mapreduce.RecordReader<LongWritable, Text> reader =
          format.createRecordReader((org.apache.hadoop.mapreduce.InputSplit) split, context);
      // createRecordReader does not prepare the reader; initialize must come before the first
      // nextKeyValue.
      reader.initialize((org.apache.hadoop.mapreduce.InputSplit) split, context);
      while (reader.nextKeyValue()) {
        got.add(reader.getCurrentKey() + ":" + reader.getCurrentValue());
      }
      reader.close();
    }
    Collections.sort(got);
    assertEquals(expected, got);
  }

  @Test
  public void exampleCountsLinesInLocalJob() throws Exception {
    File text = tmp.newFile("lines.txt");
    PrintStream lines = new PrintStream(text);
    // There are 100000 lines, the count the assertion below expects.
    for (int i = 0; i < 100000; i++) {
      lines.println("line " + i);
    }
    lines.close();
    PrintStream stdout = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Standard output is swapped for an auto-flushing buffer so the count printed by main is
    // captured.
    System.setOut(new PrintStream(printed, true));
    try {
      CmxLineCount.main(new String[] {text.getPath()});
    } finally {
      // Restoring in finally gives later tests the real standard output even when main throws.
      System.setOut(stdout);
    }
    assertTrue(printed.toString().endsWith("100000 lines\n"));
  }
}

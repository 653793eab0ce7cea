/*
 * Writes a CMX-compressed copy of a text file beside it, then runs a job over that copy with
 * CompressedTextInputFormat and NullOutputFormat. The job writes nothing, and the line count is
 * read from the framework's map input record counter.
 */
package com.ibm.biginsights.compress.example;

import com.ibm.biginsights.compress.CmxCodec;
import com.ibm.biginsights.compress.mapred.CompressedTextInputFormat;

import java.io.FileInputStream;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.lib.NullOutputFormat;

/**
 * Example: compresses the text file args[0] to args[0].cmx, then counts the lines of that file
 * through a map-only local job and prints "N lines".
 */
public class CmxLineCount {

  public static void main(String[] args) throws Exception {
    JobConf job = new JobConf(CmxLineCount.class);
    // Registers CmxCodec as the only configured codec, so it can be found by the compressed file's
    // extension.
    job.set("io.compression.codecs", CmxCodec.class.getName());
    CmxCodec codec = new CmxCodec();
    codec.setConf(job);
    Path cmx = new Path(args[0] + codec.getDefaultExtension());
    // The final true closes both streams after copying, which completes the compressed file before
    // the job reads it.
    IOUtils.copyBytes(new FileInputStream(args[0]),
        codec.createOutputStream(FileSystem.getLocal(job).create(cmx)), job, true);

    job.setInputFormat(CompressedTextInputFormat.class);
    FileInputFormat.setInputPaths(job, cmx);
    // With no reducers, each input line is one map input record, so that counter equals the line
    // count.
    job.setNumReduceTasks(0);
    job.setOutputFormat(NullOutputFormat.class);
    // runJob blocks until the job ends; the counter is looked up by the old API's task counter
    // group name.
    long lines = JobClient.runJob(job).getCounters()
        .findCounter("org.apache.hadoop.mapred.Task$Counter", "MAP_INPUT_RECORDS").getValue();
    System.out.println(lines + " lines");
  }
}

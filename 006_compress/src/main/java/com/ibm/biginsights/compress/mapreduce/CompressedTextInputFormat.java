package com.ibm.biginsights.compress.mapreduce;

import com.ibm.biginsights.compress.CmxCodec;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.LineRecordReader;

/**
 * A {@link FileInputFormat} that reads input as {@code Text} from compressed
 * files, including CMX files with multiple splits.
 * 
 */
public class CompressedTextInputFormat extends FileInputFormat {

  private static final String _COPYRIGHT =

  "Licensed Materials - Property of Northwind\n" + "(C) Copyright Northwind Ltd. 2014\n"
      + "US Government Users Restricted Rights - Use, duplication disclosure restricted by GSA ADP Schedule Contract with Northwind Ltd.";

  private static final Log LOG = LogFactory
      .getLog(CompressedTextInputFormat.class.getName());

  /**
   * Built from the first configuration seen and reused for all later calls.
   */
  private CompressionCodecFactory compressionCodecFac = null;

  /**
   * For CMX compression format to support multipleing splitting file,
   * {@code splitSize} (i.e. the split size computed by
   * {@link FileInputFormat}) should be multiple of 65536. Otherwise, the CMX
   * file should be treated as non-splitting file.
   * 
   */
  @Override
  protected boolean isSplitable(JobContext job, Path file) {
    if (compressionCodecFac == null) {
      compressionCodecFac = new CompressionCodecFactory(
          job.getConfiguration());
    }
    CompressionCodec codec = compressionCodecFac.getCodec(file);

    if (codec == null) {
      return true; // uncompressed file
    } else if (codec instanceof CmxCodec) { // extended codec
      try {
        // computeSplitSize here is max(minSize, min(maxSize, blockSize)); with the default maxSize
        // the split size equals the block size, e.g. 134217728 = 2048 * 65536 passes.
        long minSize = Math.max(getFormatMinSplitSize(), getMinSplitSize(job));
        long maxSize = getMaxSplitSize(job);
        FileSystem fs = file.getFileSystem(job.getConfiguration());
        long splitSize = computeSplitSize(fs.getFileStatus(file)
            .getBlockSize(), minSize, maxSize);
        if (splitSize % 65536L == 0) {
          return true;
        }
        LOG.warn("Input files cannot be split (likely because block size is not multiple of 65536).");
        return false;
      } catch (IOException e) {
        LOG.warn("Input files cannot be split due to exception: "
            + e.getMessage());
        return false; // won't split any file
      }
    } else { // other codec
      // Every non-CMX codec, including those implementing SplittableCompressionCodec, is read
      // whole.
      return false;
    }
  }

  /**
   * Get a {@link RecordReader} for the {@link InputSplit}.
   * <ol>
   * <li>When the input file is compressed with extended CMX codec, always use
   * {@link CmxLineRecordReader}.</li>
   * <li>Otherwise, use the unmodified {@code LineRecordReader}.</li>
   * </ol>
   * 
   * @param split
   *          {@link InputSplit} to be read
   * @param taskAttempt
   *          context of the task attempt
   * @return a {@link RecordReader} for the {@link InputSplit}
   */
  @Override
  public RecordReader<LongWritable, Text> createRecordReader(InputSplit split,
      TaskAttemptContext taskAttempt) {

    FileSplit filesplit = (FileSplit) split;
    Path path = filesplit.getPath();

    if (compressionCodecFac == null) {
      compressionCodecFac = new CompressionCodecFactory(taskAttempt.getConfiguration());
    }
    CompressionCodec codec = compressionCodecFac.getCodec(path);
    if (codec != null && (codec instanceof CmxCodec)) { // CMX codec
      LOG.info("CMX line reader is used.");
      // Returned unconfigured; the framework calls initialize with the split before reading.
      return new CmxLineRecordReader();
    } else { // default
      LOG.info("Default line reader is used.");
      return new LineRecordReader();
    }
  }
}

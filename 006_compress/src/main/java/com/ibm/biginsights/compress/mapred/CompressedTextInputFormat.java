package com.ibm.biginsights.compress.mapred;

import com.ibm.biginsights.compress.CmxCodec;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.io.compress.SplittableCompressionCodec;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.LineRecordReader;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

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

  // minSplitSize is set to 1 by default
  private long minSplitSize = 1;

  /**
   * Use this method to permit sampling and RCFile like formats, which depends
   * on minimum split sizes.
   * 
   * @param minSplitSize
   */
  protected void setMinSplitSize(long minSplitSize) {
    // Must be set before getSplits, which folds it into minSize.
    this.minSplitSize = minSplitSize;
  }

  /**
   * Filled by getSplits and read by isSplitable, which the superclass calls during getSplits;
   * before that they are zero and job is null.
   */
  private long goalSize = 0L;
  private long minSize = 0L;
  private JobConf job = null;
  private CompressionCodecFactory compressionCodecFac = null;

  /**
   * Records the goal and minimum split sizes used by
   * {@link #isSplitable(FileSystem, Path)} before computing the splits.
   * 
   * @see org.apache.hadoop.mapred.FileInputFormat#getSplits(org.apache.hadoop.mapred.JobConf,
   *      int)
   * 
   * @param job
   *          the configuration of this job
   * @param numSplits
   *          the number of mappers set by user
   * 
   * @return an array of {@link org.apache.hadoop.mapred.InputSplit}s for the
   *         job.
   */
  @Override
  public InputSplit[] getSplits(JobConf job, int numSplits) throws IOException {
    FileStatus[] files = listStatus(job);

    long totalSize = 0L; // compute total size
    for (FileStatus file : files) { // check we have valid files
      // Directories are rejected rather than skipped.
      if (file.isDir()) {
        throw new IOException("Not a file: " + file.getPath());
      }
      totalSize += file.getLen();
    }

    /*
     * goalSize is the expected split size: the totalSize / numSplits, or the
     * totalSize when numSplits is "0".
     */
    goalSize = totalSize / (numSplits == 0 ? 1 : numSplits);
    // The larger of the configured minimum and minSplitSize; with both at their default of 1 it is
    // 1.
    minSize = Math.max(job.getLong("mapred.min.split.size", 1), minSplitSize);
    this.job = job;

    // The superclass calls isSplitable for each file, relying on the fields set above.
    return super.getSplits(job, numSplits);
  }

  /**
   * For CMX compression format to support multipleing splitting file,
   * {@code splitSize} (i.e. the split size computed by
   * {@link FileInputFormat}) should be multiple of 65536. Otherwise, the CMX
   * file should be treated as non-splitting file.
   * 
   */
  @Override
  protected boolean isSplitable(FileSystem fs, Path file) {
    // Built once from the job stored by getSplits and reused by every later call, including
    // getRecordReader.
    if (compressionCodecFac == null) {
      compressionCodecFac = new CompressionCodecFactory(job);
    }
    CompressionCodec codec = compressionCodecFac.getCodec(file);
    if (codec == null) {
      return true; // uncompressed file
    } else if (codec instanceof CmxCodec) { // extended codec
      try {
        // Same rule the superclass applies: max(minSize, min(goalSize, blockSize)).
        long splitSize = computeSplitSize(goalSize, minSize, fs.getFileStatus(
            file).getBlockSize());
        // A 134217728-byte block is 2048 * 65536 and passes; a goalSize of 100000000 below that
        // block size gives a split size that is not a multiple, so the file is read whole.
        if (splitSize % 65536L == 0) {
          return true;
        }
        LOG.warn("Input files cannot be split (likely because block size is not multiple of 65536).");
        return false;
      } catch (IOException e) {
        // Any failure reading the file status falls back to one split for the file.
        LOG.warn("Input files cannot be split due to exception: "
            + e.getMessage());
        return false; // won't split any file
      }
    } else if (codec instanceof SplittableCompressionCodec) { // built-in codec
      // Codecs such as bzip2 that implement SplittableCompressionCodec keep their own split
      // handling.
      return true;
    } else { // other codec
      // Other compressed files can only be decompressed from their beginning.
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
   * @see org.apache.hadoop.mapred.TextInputFormat#getRecordReader(org.apache.hadoop.mapred.InputSplit,
   *      org.apache.hadoop.mapred.JobConf,
   *      org.apache.hadoop.mapred.Reporter)
   * 
   * @param split
   *          {@link InputSplit} to be read
   * @param job
   *          job configuration
   * @param reporter
   *          {@link Reporter}
   * @return a {@link RecordReader} for the {@link InputSplit}
   */
  @Override
  public RecordReader<LongWritable, Text> getRecordReader(InputSplit split,
      JobConf job, Reporter reporter) throws IOException {

    FileSplit filesplit = (FileSplit) split;
    Path path = filesplit.getPath();
    // reporter must not be null.
    reporter.setStatus(split.toString());

    if (compressionCodecFac == null) {
      compressionCodecFac = new CompressionCodecFactory(job);
    }
    CompressionCodec codec = compressionCodecFac.getCodec(path);
    if (codec != null && (codec instanceof CmxCodec)) { // CMX codec
      LOG.info("CMX line reader is used.");
      return new CmxLineRecordReader(split, job);
    } else { // default
      LOG.info("Default line reader is used.");
      return new LineRecordReader(job, (FileSplit) split);
    }
  }
}

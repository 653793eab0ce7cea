/*
 * Abstract factory methods return task attempt ids, job and task attempt contexts in both the
 * mapreduce and mapred APIs, and mapper and reducer contexts wired to the hServer's record reader
 * and writer, key-value producer and combiner accumulator. Callers get everything
 * version-dependent through these methods. The nested iterator supplies an empty raw input for
 * reducer contexts whose keys come from elsewhere.
 */
package com.gallenia.soss.hserver.hadoop;

import com.gallenia.soss.hserver.MapOutputAccumulator;
import com.gallenia.soss.hserver.interop.KeyValueProducer;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobContext;
import org.apache.hadoop.mapred.RawKeyValueIterator;
import org.apache.hadoop.mapreduce.JobID;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.OutputCommitter;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.util.Progress;

/**
 * Builds the Hadoop objects whose constructors differ between Hadoop versions; one subclass per
 * supported version.
 */
public abstract class HadoopVersionSpecificCode {
    public abstract String getHadoopLibraryString();

    public abstract TaskAttemptID createTaskAttemptId(JobID jobId, boolean mapper, int taskId);

    public abstract TaskAttemptContext createTaskAttemptContext(Configuration configuration, TaskAttemptID id);

    public abstract JobContext createJobContext(JobConf conf, JobID id);

    /**
     * The return type is the raw Reducer.Context. The type parameters therefore only tie
     * transport's key and value-iterable types, and the output and combinerCallback types, to one
     * another at the call site.
     */
    public abstract <KEYIN, VALUEIN, KEYOUT, VALUEOUT>
    Reducer.Context getReducerContext(Configuration conf, TaskAttemptID taskid,
                                      OutputCommitter committer,
                                      RecordWriter<KEYOUT, VALUEOUT> output,
                                      KeyValueProducer<KEYIN, Iterable<VALUEIN>> transport,
                                      MapOutputAccumulator<KEYOUT, VALUEOUT> combinerCallback
                                      ) throws IOException, InterruptedException;

    /**
     * The returned context is raw, so the reader and writer passed in decide the key and value
     * types it carries.
     */
    public abstract <INKEY, INVALUE, OUTKEY, OUTVALUE>
    Mapper.Context getMapperContext(Configuration conf, TaskAttemptID taskid,
                                    RecordReader reader, RecordWriter writer) throws IOException, InterruptedException;

    /**
     * Counterpart of createTaskAttemptContext for code written against the old
     * org.apache.hadoop.mapred API, built from a JobConf.
     */
    public abstract org.apache.hadoop.mapred.TaskAttemptContext createTaskAttemptContextMapred(JobConf conf, org.apache.hadoop.mapred.TaskAttemptID id);

    /**
     * Input of a reducer context that reads its keys elsewhere: it holds no pairs.
     */
    public static class DummyRawIterator implements RawKeyValueIterator {
        public DataInputBuffer getKey() {
            return null;
        }

        public DataInputBuffer getValue() {
            return null;
        }

        /**
         * Reports no next pair at once. A consumer that checks next first never reaches the null
         * key and value above.
         */
        public boolean next() {
            return false;
        }

        /**
         * Nothing to release, since the iterator holds no resources.
         */
        public void close() {
        }

        public Progress getProgress() {
            // A fresh Progress on each call rather than null, so callers that read or report
            // progress get an object to use.
            return new Progress();
        }
    }
}

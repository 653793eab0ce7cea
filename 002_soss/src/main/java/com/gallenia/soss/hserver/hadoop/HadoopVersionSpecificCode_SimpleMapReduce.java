/*
 * Adapts hServer's Hadoop calls to the SimpleMapReduce library. It builds task attempt IDs and
 * contexts, and it creates job and mapred task contexts through reflective constructor calls.
 * Mapper and reducer contexts are made through nested Mapper and Reducer subclasses, because their
 * Context types are inner classes and need an enclosing instance. The reducer context takes keys
 * and grouped values from a KeyValueProducer instead of Hadoop's raw iterator. Its write() sends
 * output either to a combiner callback or to the RecordWriter.
 */
package com.gallenia.soss.hserver.hadoop;

import com.gallenia.soss.hserver.MapOutputAccumulator;
import com.gallenia.soss.hserver.interop.KeyValueProducer;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.concurrent.TimeoutException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobContext;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.JobID;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.OutputCommitter;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.TaskID;

/**
 * An instance of this class is used by the hServer to access Hadoop / SimpleMapReduce classes.
 */
public class HadoopVersionSpecificCode_SimpleMapReduce extends HadoopVersionSpecificCode {
    @Override
    public String getHadoopLibraryString() {
        return "SimpleMapReduce";
    }

    @Override
    public TaskAttemptID createTaskAttemptId(JobID jobId, boolean mapper, int taskId) {
        // The attempt number is fixed at 0, and the boolean picks whether the TaskID is a map or a
        // reduce task.
        return new TaskAttemptID(new TaskID(jobId, mapper, taskId), 0);
    }
   
    @Override
    public TaskAttemptContext createTaskAttemptContext(Configuration configuration, TaskAttemptID id) {
        return new TaskAttemptContext(configuration, id);
    }

    @Override
    public JobContext createJobContext(JobConf conf, JobID id) {
        try {
            // The constructor is looked up by its exact (JobConf, JobID) signature, and
            // setAccessible lets it be called even when it is not public. Any reflection failure
            // is rethrown as a RuntimeException that keeps the cause.
            Constructor<JobContext> constr = JobContext.class.getDeclaredConstructor(JobConf.class, JobID.class);
            constr.setAccessible(true);
            return constr.newInstance(conf, id);
        } catch (Exception e) {
            throw new RuntimeException("Cannot instantiate JobContextImpl.", e);
        }
    }

    @Override
    public <KEYIN,VALUEIN,KEYOUT,VALUEOUT>
    org.apache.hadoop.mapreduce.Reducer.Context getReducerContext(
                               Configuration conf, TaskAttemptID taskid, 
                               OutputCommitter committer,
                               RecordWriter<KEYOUT,VALUEOUT> output,
                               KeyValueProducer<KEYIN,Iterable<VALUEIN>> transport,
                               MapOutputAccumulator<KEYOUT, VALUEOUT> combinerCallback
                               ) throws IOException,InterruptedException {
        // A new WrappingReducer is created on each call only to act as the enclosing instance that
        // WrappingContext needs.
        return new WrappingReducer<KEYIN,VALUEIN,KEYOUT,VALUEOUT>().getReducerContext(conf,taskid,committer,output,transport, combinerCallback);
    }

    @Override
    public <INKEY, INVALUE, OUTKEY, OUTVALUE>
    Mapper.Context getMapperContext(Configuration conf, TaskAttemptID taskid,
                                    RecordReader reader, RecordWriter writer) throws IOException, InterruptedException {
        return new MapperContextHolder(conf, taskid, reader, writer).getContext();
    }

    @Override
    public org.apache.hadoop.mapred.TaskAttemptContext createTaskAttemptContextMapred(JobConf conf, org.apache.hadoop.mapred.TaskAttemptID id) {
        try {
            // This uses the same reflective pattern as createJobContext, but with the old mapred
            // API's (JobConf, TaskAttemptID) constructor.
            Constructor<org.apache.hadoop.mapred.TaskAttemptContext> constr = org.apache.hadoop.mapred.TaskAttemptContext.class.getDeclaredConstructor(JobConf.class, org.apache.hadoop.mapred.TaskAttemptID.class);
            constr.setAccessible(true);
            return constr.newInstance(conf, id);
        } catch (Exception e) {
            throw new RuntimeException("Cannot instantiate TaskAttemptContext.", e);
        }
    }

    // Mapper.Context is an inner class, so a Mapper instance is needed to create it.
    static class MapperContextHolder extends Mapper {
        private HServerContext context;
        public MapperContextHolder(Configuration conf, TaskAttemptID taskid, RecordReader reader, RecordWriter writer) throws IOException, InterruptedException {
            context = new HServerContext(conf,taskid,reader,writer);
        }
        public HServerContext getContext() {
            return context;
        }

        public class HServerContext extends Mapper.Context {
            public HServerContext(Configuration conf, TaskAttemptID taskid, RecordReader reader, RecordWriter writer) throws IOException, InterruptedException {
                // Only the configuration, task id, reader and writer are supplied; the remaining
                // superclass constructor arguments are passed as null.
                super(conf, taskid, reader, writer, null, null, null);
            }
        }
    }

    // Reducer.Context is an inner class as well, so a Reducer instance is needed to create it.
    static class WrappingReducer<KEYIN,VALUEIN,KEYOUT,VALUEOUT> extends Reducer<KEYIN,VALUEIN,KEYOUT,VALUEOUT> {
        public WrappingReducer() { }

        public Reducer.Context getReducerContext(Configuration conf, TaskAttemptID taskid,
                                                 OutputCommitter committer,
                                                 RecordWriter<KEYOUT,VALUEOUT> output,
                                                 KeyValueProducer<KEYIN,Iterable<VALUEIN>> transport,
                                                 MapOutputAccumulator<KEYOUT, VALUEOUT> combinerCallback
                                                 ) throws IOException,InterruptedException {
            return new WrappingContext(conf, taskid, committer, output, transport, combinerCallback);
        }

        public class WrappingContext extends Reducer.Context {
            // reducer input
            KeyValueProducer<KEYIN, Iterable<VALUEIN>> transport;
            /**
             * When this is non-null, the context is serving a combiner, and write() sends pairs
             * here instead of to the RecordWriter.
             */
            MapOutputAccumulator<KEYOUT, VALUEOUT> combinerCallback;

            WrappingContext(Configuration conf, TaskAttemptID taskid,
                            OutputCommitter committer,
                            RecordWriter<KEYOUT, VALUEOUT> output,
                            KeyValueProducer<KEYIN, Iterable<VALUEIN>> transport,
                            MapOutputAccumulator<KEYOUT, VALUEOUT> combinerCallback) throws IOException, InterruptedException {
                // A DummyRawIterator fills the superclass's raw-input parameter. The real input
                // comes from transport through the overridden nextKey, getCurrentKey and
                // getValues. Writable.class is passed as both the key and the value class.
                super(conf, taskid, new DummyRawIterator(), null, null ,output, committer, null, null, Writable.class, Writable.class);
                this.transport = transport;
                this.combinerCallback = combinerCallback;
            }

            public boolean nextKey() throws IOException, InterruptedException {
                try {
                    // With no transport the reducer sees no keys at all. A TimeoutException from
                    // readNext is wrapped in an IOException so that it fits the declared
                    // exceptions.
                    return transport == null ? false : transport.readNext();
                }
                catch(TimeoutException e) {
                    throw new IOException("Read operation timed out.",e);
                }
            }

            public boolean nextKeyValue() throws IOException, InterruptedException {
                // Only key-level iteration is supported, and the per-value accessors throw. A
                // reducer therefore has to walk its input with nextKey, getCurrentKey and
                // getValues, which is the pattern Hadoop's Reducer.run uses.
                throw new RuntimeException("Operation not supported");
            }

            public KEYIN getCurrentKey() {
                return  transport == null ? null : transport.getKey();
            }

            public VALUEIN getCurrentValue() {
                throw new RuntimeException("Operation not supported");
            }

            @Override
            public void write(Object key, Object value) throws IOException, InterruptedException {
                // For example, a combiner that sums counts and calls write(k, 7) stores that pair
                // through saveCombineResult, so nothing reaches the output RecordWriter during
                // combining.
                if(combinerCallback != null) {
                    // combiner
                    combinerCallback.saveCombineResult((KEYOUT)key, (VALUEOUT)value);
                } else
                    // reducer
                    super.write(key,value);
            }

            /**
             * Counters are not available, so a reducer that calls context.getCounter fails at
             * runtime with this exception.
             */
            public Counter getCounter(String s, String s1) {
                throw new RuntimeException("Operation not supported");
            }

            public void progress() {
                // status change doesn't cause a network call.
            }

            public void setStatus(String s) {
                // status change doesn't cause a network call.
            }

            public Iterable getValues() throws IOException, InterruptedException {
                // Returns the value group for the key most recently advanced to by nextKey, cast
                // to a raw Iterable. It returns null when there is no transport.
                return (Iterable) (transport == null ? null : transport.getValue());
            }
        }
    }
}

package com.gallenia.soss.hserver;

import com.gallenia.soss.client.util.HostToPartitionsMapping;
import com.gallenia.soss.client.util.SerializationMode;
import com.gallenia.soss.hserver.interop.HServerConstants;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;

/**
 * Describes a job to the map step's invocation workers. The reduce step is invoked with the app
 * id alone, so each worker keeps the parameters it received for the map step, by app id, for the
 * jobs that may run at once.
 */
public class SimpleInvocationParameters<T> implements Serializable {
    private static final Map<Integer, SimpleInvocationParameters> receivedByAppId = Collections.synchronizedMap(new LinkedHashMap<Integer, SimpleInvocationParameters>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry entry) {
            return size() > HServerConstants.MAX_SIMULTANEOUS_JOBS;
        }
    });

    private final Configuration configuration;
    private final int appId;
    private final int[] hadoopPartitionToSossRegionMapping;
    private final HostToPartitionsMapping hostToRegionsMapping;
    private final int numberOfSlotsPerNode;
    private final List<T> inputSplits;
    private final Map<InetAddress, List<Integer>> inputSplitAssignment;
    private final boolean singleResultOptimisation;
    private final boolean sortingEnabled;
    private final Object jobParameter;

    /**
     * The configuration is null for simple map/reduce jobs. The split class, job type and
     * serialization mode are accepted for the call's form and not kept: the job parameter
     * carries what the steps read.
     */
    public SimpleInvocationParameters(Configuration configuration, int appId, int[] hadoopPartitionToSossRegionMapping,
                                      HostToPartitionsMapping hostToRegionsMapping, int numberOfSlotsPerNode,
                                      Class<T> inputSplitClass, List<T> inputSplits,
                                      Map<InetAddress, List<Integer>> inputSplitAssignment,
                                      boolean singleResultOptimisation, boolean sortingEnabled, String jobType,
                                      Object jobParameter, SerializationMode serializationMode) {
        this.configuration = configuration;
        this.appId = appId;
        this.hadoopPartitionToSossRegionMapping = hadoopPartitionToSossRegionMapping;
        this.hostToRegionsMapping = hostToRegionsMapping;
        this.numberOfSlotsPerNode = numberOfSlotsPerNode;
        this.inputSplits = inputSplits;
        this.inputSplitAssignment = inputSplitAssignment;
        this.singleResultOptimisation = singleResultOptimisation;
        this.sortingEnabled = sortingEnabled;
        this.jobParameter = jobParameter;
    }

    /**
     * Finds the parameters this worker received for the map step of job appId.
     */
    public static SimpleInvocationParameters retrieveFromCache(int appId) throws IOException {
        SimpleInvocationParameters parameters = receivedByAppId.get(appId);
        if (parameters == null) {
            throw new IOException("No invocation parameters were received for app id " + appId);
        }
        return parameters;
    }

    /**
     * A worker receives the parameters by deserializing them, and keeps them then.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        receivedByAppId.put(appId, this);
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public boolean isSimpleMapReduce() {
        return configuration == null;
    }

    public int getAppId() {
        return appId;
    }

    public int[] getHadoopPartitionToSossRegionMapping() {
        return hadoopPartitionToSossRegionMapping;
    }

    public HostToPartitionsMapping getHostToRegionsMapping() {
        return hostToRegionsMapping;
    }

    public int getNumberOfSlotsPerNode() {
        return numberOfSlotsPerNode;
    }

    public List<T> getInputSplits() {
        return inputSplits;
    }

    public Map<InetAddress, List<Integer>> getInputSplitAssignment() {
        return inputSplitAssignment;
    }

    public boolean isSingleResultOptimisation() {
        return singleResultOptimisation;
    }

    public boolean isSortingEnabled() {
        return sortingEnabled;
    }

    public Object getJobParameter() {
        return jobParameter;
    }

    @Override
    public String toString() {
        return "appId=" + appId + ", slotsPerNode=" + numberOfSlotsPerNode;
    }
}

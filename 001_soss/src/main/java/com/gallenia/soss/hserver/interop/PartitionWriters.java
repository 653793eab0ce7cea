package com.gallenia.soss.hserver.interop;

import com.gallenia.soss.client.map.impl.ServerConnectionPool;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides wrapper around the `DataGridChunkedCollectionWriter` to allow open multiple
 * `DataGridChunkedCollectionWriter` providing `.close` logic for committing the data to the grid.
 *
 * @param <K> the type of the key that will be transported
 * @param <V> the type of the value that will be transported
 */
public class PartitionWriters<K, V> {

    protected final Logger _logger = LogManager.getLogger(this.getClass());
    RunMapContext<K, V> runMapperContext;
    ServerConnectionPool writeThreadPool;
    private final int[] partitionMapping;
    private DataGridChunkedCollectionWriter[] partitionTransports;

    public PartitionWriters(RunMapContext<K, V> runMapperContext) throws NoSuchMethodException {
        this.partitionMapping = runMapperContext.getPartitionMapping();
        this.writeThreadPool = ServerConnectionPool.getInstance();
        this.runMapperContext = runMapperContext;
        int len = 0;
        if (this.partitionMapping == null) {
            _logger.info("Init: Hadoop partition to SOSS region mapping was null.");
            len = 1024; // Setting it to just some big value
        } else {
            len = this.partitionMapping.length;
        }

        this.partitionTransports = new DataGridChunkedCollectionWriter[len];
    }

    public DataGridChunkedCollectionWriter<K, V> getGridWriter(DataGridWriterParameters<K, V> params) throws IOException {

        int hadoopPartitionNumber = params.getHadoopPartition();
        if (this.partitionTransports[hadoopPartitionNumber] == null) {
            params.setRegion(this.partitionMapping[hadoopPartitionNumber]);
            this.partitionTransports[hadoopPartitionNumber] = createGridWriter(params);
        }
        return this.partitionTransports[hadoopPartitionNumber];
    }

    public void close() throws IOException {
        for (int i = 0; i < this.partitionTransports.length; i++) {
            if (this.partitionTransports[i] != null) {
                this.partitionTransports[i].close();
                this.partitionTransports[i] = null;
            }
        }
    }

    private DataGridChunkedCollectionWriter<K, V> createGridWriter(DataGridWriterParameters<K, V> params) throws IOException {
        return new DataGridChunkedCollectionWriter<K, V>(params);
    }
}

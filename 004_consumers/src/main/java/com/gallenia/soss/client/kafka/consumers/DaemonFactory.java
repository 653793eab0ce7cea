/*
 * Keeps one Kafka consumer daemon per cache name and runs each on its own background thread. That
 * thread manually assigns this host a share of a topic's partitions, polls records and hands them
 * to a record poster that posts them into a cache pipeline. It then commits the offsets that were
 * posted and seeks back to the last committed offset wherever posting failed. The share is derived
 * from how the cache's own partitions are spread over hosts, and a membership polling thread
 * notifies the daemon so it can recompute the split and restart its consumer thread. A daemon only
 * consumes after start() or startAll() is called.
 */
package com.gallenia.soss.client.kafka.consumers;

import com.gallenia.soss.client.CacheFactory;
import com.gallenia.soss.client.NamedCache;
import com.gallenia.soss.client.NamedCacheException;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.kafka.config.KafkaConsumerConfiguration;
import com.gallenia.soss.client.kafka.streaming.KafkaRecordPoster;
import com.gallenia.soss.client.util.HostToPartitionsMapping;
import com.gallenia.soss.client.util.NetUtils;
import com.gallenia.soss.reactive.Pipeline;

import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
    class that produces KafkaConsumerDaemon instances; one for each ScaleOut cache
 */
public class DaemonFactory {
    /**
     * Keyed by cache name and filled only by getConsumerDaemon, so startAll and stopAll reach
     * every daemon created through it.
     */
    static ConcurrentHashMap<String, KafkaConsumerDaemon> factory = new ConcurrentHashMap<>();

    /**
     * Synchronized so two callers with the same cache name can't both build a daemon. A later call
     * with the same cache name returns the existing daemon even if the rest of its configuration
     * differs. If construction throws, nothing is stored and the next call tries again.
     */
    static synchronized KafkaConsumerDaemon getConsumerDaemon(KafkaConsumerConfiguration kafkaConsumerConfiguration) throws NamedCacheException {
        KafkaConsumerDaemon daemon;
        if( factory.containsKey(kafkaConsumerConfiguration.getCacheName()) ) {
            daemon = factory.get(kafkaConsumerConfiguration.getCacheName());
        } else {
            // if one does not exist yet, create it and add it to the mapping
            daemon = new KafkaConsumerDaemonImpl(kafkaConsumerConfiguration);
            factory.put(kafkaConsumerConfiguration.getCacheName(), daemon);
        }
        return daemon;
    }

    /*
        stops all KafkaConsumerDaemon instances
     */
    public static void stopAll() {
        // Each stop only interrupts its thread and doesn't wait for it to end.
        for(Map.Entry<String,KafkaConsumerDaemon> entry : factory.entrySet()) {
            entry.getValue().stop();
        }
    }

    /*
        starts all KafkaConsumerDaemon instances
     */
    public static void startAll() {
        for(Map.Entry<String,KafkaConsumerDaemon> entry : factory.entrySet()) {
            entry.getValue().start();
        }
    }

    /**
     * Serves both as the Runnable of the consumer thread and as the Observer of the membership
     * polling thread.
     */
    static class KafkaConsumerDaemonImpl implements KafkaConsumerDaemon, Observer, Runnable {
        static Logger _log = LogManager.getLogger(KafkaConsumerDaemon.class);

        /**
         * Thread currently running run(); it is replaced on each start and compared in run's
         * finally block, so an old thread doesn't clear its successor's flag.
         */
        Thread _operatingThread;
        /**
         * Set by start before the thread launches, and cleared by stop or when the thread ends.
         */
        boolean _running;
        Consumer _consumer;
        String _cacheName;
        String _topic;
        int _numKafkaPartitions;
        Pipeline _pipeline;
        KafkaRecordPoster _poster;
        NamedCache _cache;
        MembershipPollingThread _pollingThread;
        /**
         * Latest cache host-to-partition layout; update replaces it before the Kafka split is
         * recomputed from it.
         */
        HostToPartitionsMapping _mapping;
        /**
         * Kafka partition numbers per host as computed by evaluatePartitions; only the local
         * host's list is used for assignment.
         */
        Map<InetAddress, List<Integer>> _hostToKafkaPartitionMapping;

        /**
         * Offsets the broker reports as committed for each assigned partition; refreshed after
         * every commit and used as the rewind point on errors.
         */
        private Map<TopicPartition, OffsetAndMetadata> _lastCommit;
        private Set<TopicPartition> _kafkaPartitions; // all kafka partitions that this host will be listening to

        KafkaConsumerDaemonImpl(KafkaConsumerConfiguration kcc) throws NamedCacheException {
            try {
                _log.info("Initializing consumer.");

                // Written before the KafkaConsumer is created, which is when Kafka reads the login
                // configuration named by the JVM property.
                writeOutJaasConfigFile(kcc.getProperties()); // used when jaas.config is injected into the KafkaConsumerConfiguration properties

                // Removed so the file contents are not passed on to the KafkaConsumer as a client
                // property.
                kcc.getProperties().remove("jaas.config");

                _cacheName = kcc.getCacheName();
                _cache = CacheFactory.getCache(_cacheName);
                _topic = kcc.getTopic();

                _consumer = new KafkaConsumer(kcc.getProperties());
                _pipeline = new Pipeline(_cacheName, kcc.getInvocationGridName());
                _log.info("consumer " + _consumer);
                _log.info("topic " + _topic);

                // The partition count is read once here, and every later split is computed from
                // this number.
                _numKafkaPartitions = _consumer.partitionsFor(_topic).size();
                _pollingThread = new MembershipPollingThread();

                Thread t = new Thread(_pollingThread);
                // The observer is added before the polling thread is started, so update is
                // registered before that thread begins running.
                _pollingThread.addObserver(this);
                _poster = kcc.getKafkaRecordPoster();
                t.setDaemon(true);
                t.start();
                // Initial layout; after this, update supplies replacements.
                _mapping = _pollingThread.getCurrent();
                _hostToKafkaPartitionMapping = evaluatePartitions();
                _log.info("Consumer initialized and ready to process messages.");
                _log.info(String.format("Consumer poster: %s", _poster.getClass()));
            } catch (Exception e) {
                _log.error("Consumer initialization failed.", e);
                _log.info(e.toString());
                _log.info(e.getMessage());
                // Any failure, including a jaas.config write error, is wrapped as a
                // NamedCacheException naming the cache.
                throw new NamedCacheException(String.format("Couldn't get ScaleOut NamedCache '%s'", _cacheName), e);
            }
        }

        /*
            This method takes the current HostToPartitionsMapping and computes which Kafka partitions each host
            listens to. It tries to minimize Kafka consumer rebalances by trying to listen for the same Kafka
            partitions on the same host as the ScaleOut State Server(s).
        */
        private Map<InetAddress, List<Integer>> evaluatePartitions() throws StateServerException {
            HostToPartitionsMapping sossMapping = _mapping;

            Map<InetAddress, List<Integer>> mapping = new HashMap<>();
            Map<InetAddress, List<Integer>> mostUsedPerHost = new HashMap<>();
            int numHosts = sossMapping.getNumberOfHosts();
            // Upper bound per host used when spreading partitions; e.g. 10 Kafka partitions over 3
            // hosts gives ceil(10 / 3) = 4.
            int slotSize = (int)Math.ceil((double)_numKafkaPartitions / numHosts);
            for(InetAddress host : sossMapping.getHosts()) {
                mapping.put(host, new LinkedList<>());
                HashMap<Integer,Integer> partitionUsageStatistics = new HashMap<>();

                for(Integer sossPart : sossMapping.getPartitions(host)) {
                    // Folds each cache partition onto a Kafka partition number and counts how
                    // often each number occurs on this host; e.g. cache partition 25 with 10 Kafka
                    // partitions maps to 5.
                    int tolisten = sossPart % _numKafkaPartitions;
                    if(partitionUsageStatistics.containsKey(tolisten)) {
                        partitionUsageStatistics.put(tolisten,partitionUsageStatistics.get(tolisten) + 1);
                    } else {
                        partitionUsageStatistics.put(tolisten, 1);
                    }
                }

                // Orders the host's Kafka partition numbers by count, most frequent first. The
                // position in this list becomes the host's rating for that partition, so 0 means
                // the host's most common one. Equal counts keep the HashMap's iteration order.
                Map<Integer, Integer> mostUsed = partitionUsageStatistics.entrySet()
                    .stream()
                    .sorted(Map.Entry.<Integer, Integer>comparingByValue().reversed())
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a, LinkedHashMap::new));


                List<Integer> list = new LinkedList<>();
                for(Map.Entry<Integer, Integer> kvp : mostUsed.entrySet()) {
                    list.add(kvp.getKey());
                }
                mostUsedPerHost.put(host, list);
            }

            for(int kafkaPartition = 0; kafkaPartition < _numKafkaPartitions; kafkaPartition++) {
                InetAddress host = null;
                // Ratings and hosts share an index taken from one pass over mostUsedPerHost. A
                // rating of -1 means the host has no cache partition that folds onto this Kafka
                // partition.
                int[] ratings = new int[numHosts];
                InetAddress[] hosts = new InetAddress[numHosts];
                int hostNum = 0;

                for(Map.Entry<InetAddress, List<Integer>> entry : mostUsedPerHost.entrySet()) {
                    ratings[hostNum] = entry.getValue().indexOf(kafkaPartition);
                    hosts[hostNum] = entry.getKey();
                    hostNum++;
                }

                int min = Integer.MAX_VALUE;
                List<Integer> tie = new ArrayList<>();
                Stack<Integer> remaining = new Stack<>();

                // Tie collects every host whose rating is at or below the lowest seen so far when
                // it is reached, in host order; other rated hosts go to remaining. E.g. ratings
                // [2, 0, -1, 1] give tie [0, 1] and remaining [3].
                for(int i = 0; i < ratings.length; i++) {
                    int cur = ratings[i];
                    if( cur != -1 && cur <= min) {
                        min = cur;
                        tie.add(i);
                    } else if (cur != -1) {
                        remaining.push(i);
                    }
                }

                // Picks the first tie host that still has room under slotSize; host stays null
                // when all of them are full.
                for(Integer index : tie) {
                    host = hosts[index];
                    if(mapping.get(host).size() < slotSize) {
                        break;
                    } else {
                        host = null;
                    }
                }

                // assign to round robin; assign host evenly among hosts
                if(host == null) {
                    // When no other host rated this partition either, all hosts become candidates.
                    if(remaining.isEmpty()) {
                        //no other host rates this partition...consider every host
                        for(int i = 0; i < hosts.length; i++) {
                            remaining.push(i);
                        }
                    }
                    int save = 0;
                    int roundRobin = 0;
                    // Pops from the top, so the highest index pushed is tried first and the first
                    // host with room wins. If none has room, the last index popped is used, which
                    // can put that host above slotSize.
                    while(!remaining.isEmpty()) {
                        roundRobin = remaining.pop();
                        if(mapping.get(hosts[roundRobin]).size() < slotSize) {
                            break;
                        } else {
                            save = roundRobin;
                        }
                    }
                    host = (roundRobin == hosts.length) ? hosts[save] : hosts[roundRobin];
                }

                // Partitions are appended in ascending order, so each host's list is sorted, and
                // each partition goes to exactly one host.
                List<Integer> list = mapping.get(host);
                list.add(kafkaPartition);
                mapping.put(host, list);

            }

            return mapping;

        }

        private boolean hostAssignedPartitions() throws StateServerException {
            InetAddress localHost = getLocalHost();
            List<Integer> partitions = _hostToKafkaPartitionMapping.get(localHost);
            // Checks the local host's share in the current split; run calls this on every loop, so
            // a host with an empty share sleeps instead of polling.
            return partitions.size() > 0;
        }

        /*
            Method that assigns specific Kafka partitions to the local host. This helps avoid a full rebalance of the
            consumer group.
         */
        private void assignPartitions() throws StateServerException {
            // Expects the split to have an entry for the local host, which getLocalHost resolves
            // from the cache's current layout.
            InetAddress localHost = getLocalHost();

            List<Integer> partitions = _hostToKafkaPartitionMapping.get(localHost);
            Collection<TopicPartition> kafkaPartitions = new LinkedList<>();
            StringBuilder build = new StringBuilder("Host: " + localHost + " listening for: ");
            for (Integer partition : partitions) {
                kafkaPartitions.add(new TopicPartition(_topic, partition));
                build.append(partition + " ");
            }

            _log.info(build.toString());

            StringBuilder local = new StringBuilder("host: " + localHost + " local parts: ");
            for (Integer part : _mapping.getPartitions(localHost)) {
                local.append(part + " ");
            }

            _log.info(local.toString());

            // unsubscribe and assign specific kafka partitions to this client
            _consumer.unsubscribe();
            // Manual assignment replaces any group subscription, so Kafka does not rebalance these
            // partitions between consumers; coverage of all partitions comes from the split alone.
            _consumer.assign(kafkaPartitions);
            // Kept for run, which reads back committed offsets for exactly these partitions.
            _kafkaPartitions = new HashSet<>(kafkaPartitions);
        }

        private InetAddress getLocalHost() throws StateServerException {
            // Reads the static current layout rather than _mapping, so it may reflect a newer
            // layout than the one the split was computed from.
            HostToPartitionsMapping mapping = HostToPartitionsMapping.getCurrent();
            Set<InetAddress> hosts = mapping.getHosts();
            // use first one
            for(InetAddress host : NetUtils.getLocalInterfaces()) {
                // Returns the first local interface address, in NetUtils order, that the layout
                // lists as a host.
                if( hosts.contains(host) ) {
                    return host;
                }
            }
            // This is not a StateServerException, so in run it ends the consumer thread through
            // the general catch.
            throw new IllegalArgumentException("Partition split not found for local hosts.");
        }

        /**
         * Reports a change when the host count differs, a host is new, or a host now has a
         * partition it lacked. A partition removed from one host is caught too, because each split
         * gives every partition to exactly one host, so it appears as new on another.
         */
        boolean mappingChanged(Map<InetAddress, List<Integer>> cur) {
            if (_hostToKafkaPartitionMapping.keySet().size() != cur.keySet().size()) {
                return true;
            }

            for (InetAddress host : cur.keySet()) {
                if (!_hostToKafkaPartitionMapping.containsKey(host))
                    return true;

                List<Integer> oldPartitions = _hostToKafkaPartitionMapping.get(host);
                for (Integer listening : cur.get(host)) {
                    if (!oldPartitions.contains(listening))
                        return true;
                }
            }
            return false;
        }

        /*
            main method called when consumer starts running; this loop uses exponential backoff
        */
        @Override
        public void run() {
            try {
                int retryCount = 0;
                // Assignment happens on the consumer thread itself, since a KafkaConsumer must
                // only be used from one thread at a time.
                assignPartitions();
                while(true) {
                    if (hostAssignedPartitions()) {
                        // Waits up to 5000 ms for records.
                        ConsumerRecords records = _consumer.poll(5000);
                        PostResultMetadata metadata = runPostEvent(records);

                        Map<TopicPartition, OffsetAndMetadata> toCommit = metadata.getToCommit();
                        Map<TopicPartition, OffsetAndMetadata> errors = metadata.getErrors();

                        // When nothing was polled, sleeps with a growing delay; any polled batch
                        // resets the delay.
                        if (toCommit.size() == 0 && records.isEmpty()) {
                            Thread.sleep(getWaitTimeExponentialBackoffMs(retryCount++));
                            continue;
                        }

                        retryCount = 0; // reset exponential backoff retry count

                        // Commits the offsets the poster reported as posted before errors are
                        // handled, so a partition that failed part way still keeps its earlier
                        // progress.
                        _consumer.commitSync(toCommit);

                        //logging
                        for (Map.Entry<TopicPartition, OffsetAndMetadata> entry : toCommit.entrySet()) {
                            _log.debug("Commit offsets " + entry.getKey().topic() + " partition: " + entry.getKey().partition() + " offset: " + entry.getValue());
                        }

                        _lastCommit = new HashMap<>();

                        for (TopicPartition partition : _kafkaPartitions) {
                            // Asks the broker for each assigned partition's committed offset,
                            // which becomes that partition's rewind point.
                            _lastCommit.put(partition, _consumer.committed(partition));
                        }

                        for (Map.Entry<TopicPartition, OffsetAndMetadata> entry : _lastCommit.entrySet()) {
                            if (errors.containsKey(entry.getKey())) {
                                _log.debug("Seeking last commit offset: " + entry.getKey().topic() + " partition: " + entry.getKey().partition() + " offset: " + entry.getValue());
                                // Rewinds a failed partition to its committed offset so the next
                                // poll returns its unposted records again; partitions without
                                // errors continue from their polled position.
                                _consumer.seek(entry.getKey(), entry.getValue().offset());
                            }
                        }
                    } else {
                        // this host isn't assigned any kafka partitions
                        // use exponential backoff here too
                        Thread.sleep(getWaitTimeExponentialBackoffMs(retryCount++));
                    }
                }
            } catch (Exception e) {
                // don't log exceptions caused by interruption
                if(e.getCause() == null || !(e.getCause() instanceof InterruptedException)) {
                    // Logging is skipped only when the exception's cause is an
                    // InterruptedException; any exception ends the loop and the thread.
                    _log.error("Exception thrown in KafkaConsumer thread.", e);
                }
            } finally {
                // The thread ends here, so start may launch a new one. A thread that a restart has
                // already replaced leaves the flag to the new one.
                if (_operatingThread == Thread.currentThread()) {
                    _running = false;
                }
            }
        }

        /*
            v = min(cap, base * 2 ^ attempt)
         */
        public static long getWaitTimeExponentialBackoffMs(int retryCount) {
            // E.g. retries 0 to 4 give 200, 400, 800, 1600 and 3200 ms; from retry 5 on, the 6400
            // ms product is capped at 5000.
            long initialDelay = 200;
            // limit the exponent so the multiplication can't overflow
            long waitTime = ((long) Math.pow(2, Math.min(retryCount, 30))) * initialDelay;
            return Math.min(waitTime, 5000);
        }

        private PostResultMetadata runPostEvent(ConsumerRecords records) throws NamedCacheException {
            // The poster decides per record what counts as committed or failed; run acts on the
            // PostResultMetadata it returns.
            return _poster.processAndPostRecords(_cache,_pipeline,records);
        }

        /*
            instructs the daemon to start listening to Kafka messages
         */
        @Override
        public void start() {
            // Calling start while running does nothing. The flag is set before the thread starts,
            // so running() reports true at once.
            if(!running()) {
                _running = true;
                _operatingThread = new Thread(this);
                _operatingThread.setDaemon(true);
                _operatingThread.start();
            }
        }

        /*
            commands the daemon to stop listening to Kafka messages
         */
        @Override
        public void stop() {
            // Interrupts but doesn't join, so the old thread may still be finishing when this
            // returns; update joins it before restarting.
            if(running()) {
                if (_operatingThread.isAlive()) {
                    _operatingThread.interrupt();
                }
                _running = false;
            }
        }

        /*
            return true if this client is currently polling Kafka messages
         */
        @Override
        public boolean running() {return _running;}

        /*
            the observer's method called whenever the HostToPartitionsMapping has changed
         */
        @Override
        public void update(Observable o, Object arg) {
            // Stores the new layout first, since evaluatePartitions reads _mapping.
            _mapping = (HostToPartitionsMapping) arg;
            try {
                Map<InetAddress, List<Integer>> cur = evaluatePartitions();
                // Only a changed split restarts the consumer. The join makes sure the old thread
                // has left run before a new one reassigns the shared consumer, and the daemon
                // restarts only if it was running before.
                if (mappingChanged(cur)) {
                    _hostToKafkaPartitionMapping = cur;
                    boolean wasRunning = running();
                    Thread old = _operatingThread;
                    stop();
                    if (old != null) {
                        old.join();
                    }
                    if (wasRunning) {
                        start();
                    }
                }
            } catch (StateServerException e) {
                _log.error("Exception thrown while evaluating partition mapping.", e);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the new split is kept, but the consumer thread is
                // not restarted.
                Thread.currentThread().interrupt();
            }
        }

        /*
            creates the jaas.config file on the file system if jaas.config is given in the
            KafkaConsumerConfiguration properties.
         */
        private void writeOutJaasConfigFile(Map<String,String> properties) throws IOException {
            final String configKey = "jaas.config";
            final String jvmKey = "java.security.auth.login.config";

            // The target is the file named by the JVM login-config property. Without jaas.config
            // in the properties nothing is written, and an unset property causes no error.
            String configPath = System.getProperty(jvmKey);
            String fileContents = null;

            if (properties.containsKey(configKey)) {
                fileContents = properties.get(configKey);

                if (configPath == null) {
                    throw new IOException(String.format("Could not write jaas.config: system property %s is not set", jvmKey));
                }
                // Overwrites any existing file at that path.
                try (FileWriter writer = new FileWriter(configPath)) {
                    writer.write(fileContents);
                    writer.flush();
                } catch (IOException e) {
                    _log.error("Could not write jaas.config to file system.", e);
                    String msg = String.format("Unexpected error occured. Could not write jaas.config to file system at path: %s", configPath);
                    throw new IOException(msg, e);
                }
            }
        }
    }
}

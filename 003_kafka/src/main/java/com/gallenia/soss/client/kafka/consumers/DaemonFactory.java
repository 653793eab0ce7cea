/*
 * Keeps one Kafka consumer daemon per cache name, and for each daemon decides which Kafka
 * partitions of its topic this host reads, based on how grid partitions are spread over hosts. The
 * constructor builds the Kafka consumer and pipeline, starts a MembershipPollingThread that it
 * observes, and computes a first host-to-Kafka-partition mapping. start launches a worker thread
 * that assigns this host's partitions, then loops over poll, post through the configured poster,
 * and commit. When the polling thread reports a snapshot, update recomputes the mapping; if it
 * differs, update stops the worker, waits for it to end and restarts it if it had been running.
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
import java.util.Comparator;
import java.util.HashMap;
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
import org.apache.kafka.common.TopicPartition;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class DaemonFactory {
    /**
     * Keyed by cache name, so a later configuration with the same cache name gets the daemon built
     * from the first configuration's topic and properties.
     */
    static ConcurrentHashMap<String, KafkaConsumerDaemon> factory = new ConcurrentHashMap<String, KafkaConsumerDaemon>();
    /**
     * Synchronized so that two callers with the same new cache name can't both build a daemon;
     * containsKey followed by put on the ConcurrentHashMap is not atomic by itself. If the
     * constructor throws, nothing is stored and the next call tries again.
     */
    static synchronized KafkaConsumerDaemon getConsumerDaemon(KafkaConsumerConfiguration kafkaConsumerConfiguration) throws NamedCacheException {
        KafkaConsumerDaemon daemon;
        if (factory.containsKey(kafkaConsumerConfiguration.getCacheName())) {
            daemon = factory.get(kafkaConsumerConfiguration.getCacheName());
        } else {
            daemon = new KafkaConsumerDaemonImpl(kafkaConsumerConfiguration);
            factory.put(kafkaConsumerConfiguration.getCacheName(), daemon);
        }
        return daemon;
    }


    /**
     * Serves as the daemon, as the observer of membership snapshots and as its own worker
     * Runnable. Its fields are touched from callers of start and stop, from the worker thread, and
     * from the polling thread through update.
     */
    static class KafkaConsumerDaemonImpl implements KafkaConsumerDaemon, Observer, Runnable {
        static Logger _log = LogManager.getLogger(KafkaConsumerDaemon.class);
        Thread _operatingThread;
        /**
         * Set by start before the worker thread exists, so a second start in between sees it;
         * cleared by stop, or by the worker's finally block when that worker is still the current
         * one.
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
         * Latest grid host-to-partitions snapshot; update replaces it on each polling
         * notification.
         */
        HostToPartitionsMapping _mapping;
        /**
         * Result of evaluatePartitions: each grid host maps to a list, possibly empty, of the
         * Kafka partition numbers it should read.
         */
        Map<InetAddress, List<Integer>> _hostToKafkaPartitionMapping;

        KafkaConsumerDaemonImpl(KafkaConsumerConfiguration kcc) throws NamedCacheException {
            try {
                _log.info("Initializing consumer.");
                // The jaas.config entry is written to a file first and then removed, so only the
                // remaining entries reach the KafkaConsumer constructor.
                writeOutJaasConfigFile(kcc.getProperties());
                kcc.getProperties().remove("jaas.config");

                _cacheName = kcc.getCacheName();
                _cache = CacheFactory.getCache(_cacheName);
                _topic = kcc.getTopic();
                _consumer = new KafkaConsumer(kcc.getProperties());
                _pipeline = new Pipeline(_cacheName, kcc.getInvocationGridName());
                _log.info("consumer " + _consumer);
                _log.info("topic " + _topic);
                // Read only once here; evaluatePartitions uses this count as both modulus and loop
                // bound, so partitions added to the topic later are never assigned.
                _numKafkaPartitions = _consumer.partitionsFor(_topic).size();
                _pollingThread = new MembershipPollingThread();
                Thread t = new Thread(_pollingThread);
                // The observer is registered before the thread starts, so no notification from its
                // first pass is lost.
                _pollingThread.addObserver(this);
                _poster = kcc.getKafkaRecordPoster();
                t.setDaemon(true);
                t.start();
                // Taken from the snapshot the polling thread read in its own constructor, so
                // evaluatePartitions has grid data before any notification arrives.
                _mapping = _pollingThread.getCurrent();
                _hostToKafkaPartitionMapping = evaluatePartitions();
                _log.info("Consumer initialized and ready to process messages.");
                _log.info(String.format("Consumer poster: %s", _poster.getClass()));
            }
            catch(Exception e) {
                _log.error("Consumer initialization failed.", e);
                _log.info(e.toString());
                _log.info(e.getMessage());
                // Every failure, including the IOException from the JAAS write and Kafka errors,
                // is rethrown as NamedCacheException; _cacheName is still null if the failure came
                // before it was set.
                throw new NamedCacheException(String.format("Couldn't get ScaleOut NamedCache '%s'", _cacheName), e);
            }
        }

        /**
         * Two phases. First, each grid partition a host holds is folded onto a Kafka partition by
         * modulo, and that host's Kafka partitions are ranked by how many grid partitions fold
         * onto them. Second, each Kafka partition in turn goes to a host that ranks it, with at
         * most slotSize partitions per host. Example: 4 Kafka partitions and 2 hosts, where host A
         * holds grid partitions 0,1,4,5; A counts {0:2, 1:2}, and slotSize is ceil(4/2)=2.
         */
        private Map<InetAddress, List<Integer>> evaluatePartitions() throws StateServerException {
            HostToPartitionsMapping sossMapping = _mapping;
            Map<InetAddress, List<Integer>> mapping = new HashMap<InetAddress, List<Integer>>();
            Map<InetAddress, List<Integer>> mostUsedPerHost = new HashMap<InetAddress, List<Integer>>();


            //first sort each hosts memberships to get a ranking of most listening into kafka partition
            int numHosts = sossMapping.getNumberOfHosts();
            // Caps each host's share, rounding up: 5 Kafka partitions over 2 hosts gives
            // ceil(2.5)=3.
            int slotSize = (int) Math.ceil(((double)_numKafkaPartitions)/numHosts);
            for(InetAddress host : sossMapping.getHosts()) {
                mapping.put(host, new LinkedList<Integer>());
                HashMap<Integer,Integer> partitionUsageStatistics = new HashMap<Integer, Integer>();
                for(Integer sossPart : sossMapping.getPartitions(host)) {
                    // With 3 Kafka partitions, grid partition 7 folds onto Kafka partition 1.
                    int tolisten = sossPart % _numKafkaPartitions;
                    if(partitionUsageStatistics.containsKey(tolisten)) {
                        partitionUsageStatistics.put(tolisten,partitionUsageStatistics.get(tolisten)+1);
                    } else {
                        partitionUsageStatistics.put(tolisten,1);
                    }//else
                }//for partitions
                // Sorted by count, highest first, into a LinkedHashMap so that order survives;
                // equal counts keep the HashMap's iteration order. Keys are already unique, so the
                // merge function is never called.
                Map<Integer,Integer> mostUsed = partitionUsageStatistics.entrySet().stream()
                        .sorted(Map.Entry.<Integer,Integer>comparingByValue(Comparator.reverseOrder()))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a, LinkedHashMap::new));
                //now have sorted list
                List<Integer> list = new LinkedList<Integer>();
                // Only the keys are kept, so a Kafka partition's index in the list is its rank for
                // this host, 0 being the most used; partitions the host never folds onto are
                // absent.
                for(Map.Entry<Integer, Integer> kvp : mostUsed.entrySet()) {
                    list.add(kvp.getKey());
                }
                mostUsedPerHost.put(host, list);
            }//for hosts

            //at this point mostUsedPerHost has each hosts listening kafkapartitions sorted by usage

            //now iterate over all kafka partitions and choose a host that listens to it first
            for(int kafkaPartition = 0; kafkaPartition < _numKafkaPartitions; kafkaPartition++) {
                InetAddress host = null;
                //select lowest value
                int[] ratings = new int[numHosts];
                InetAddress[] hosts = new InetAddress[numHosts];
                int hostNum = 0;
                for(Map.Entry<InetAddress, List<Integer>> entry : mostUsedPerHost.entrySet()) {
                    // indexOf gives this host's rank for the partition, or -1 when the host
                    // doesn't rank it; hosts and ratings share indices in the HashMap's iteration
                    // order.
                    ratings[hostNum] = entry.getValue().indexOf(kafkaPartition);
                    hosts[hostNum] = entry.getKey();
                    hostNum++;
                }//ready for comparison
                //lowest value
                int min = Integer.MAX_VALUE;
                List<Integer> tie = new ArrayList<>();
                Stack<Integer> remaining = new Stack<>();
                for(int i = 0; i < ratings.length; i++) {
                    int cur = ratings[i];
                    // A host that ranks the partition goes into tie when its rating is no worse
                    // than the lowest seen so far, and onto remaining otherwise; hosts rating -1
                    // go into neither.
                    if(cur != -1 && cur <= min) {
                        min = cur;
                        tie.add(i);//array index related
                    } else if (cur != -1) {
                        remaining.push(i);
                    }//else
                }//for rating
                //loop over tie and ensure selected host is not maxed out
                for(Integer index : tie) {
                    // The first tie host still under slotSize takes the partition; host stays null
                    // if every tie host is full.
                    host = hosts[index];
                    //test for max
                    if(mapping.get(host).size() >= slotSize) {
                        host = null;
                    }//if
                    else {
                        //ready for use
                        break;
                    }//else
                }//for tie
                int save = 0;
                int roundRobin = 0;
                //selected host is maxed out...iterate remaining looking for new host
                if(host == null) {
                    // remaining is empty when no host outside tie ranks this partition; then every
                    // host becomes a candidate, full ones included.
                    if(remaining.isEmpty()) {
                        //no other host rates this partition...consider every host
                        for(int i = 0; i < hosts.length; i++) {
                            remaining.push(i);
                        }
                    }
                    // Pops the highest index first and stops at the first host under the cap,
                    // leaving roundRobin on that host.
                    while(!remaining.isEmpty()) {
                        roundRobin = remaining.pop();
                        //test for max
                        if(mapping.get(hosts[roundRobin]).size() >= slotSize) {
                            save = roundRobin;
                        }//if
                        else {
                            //ready for use
                            break;
                        }//else
                    }//while
                    if(roundRobin == hosts.length) {
                        //all hosts are maxed out...load unbalanced but work redundant
                        roundRobin = save;
                    }
                    // If every candidate was full, the loop leaves roundRobin on the last index
                    // popped, and that host goes over slotSize so the partition is not left
                    // unassigned.
                    host = hosts[roundRobin];
                }//if
                //ready for mapping
                List<Integer> list = mapping.get(host);
                // Each Kafka partition from 0 to _numKafkaPartitions-1 is added to exactly one
                // host's list.
                list.add(kafkaPartition);
                mapping.put(host, list);
            }//over kafkaPartitions

            return mapping;
        }

        /**
         * The run loop polls only while this is true; it looks up the local host again on every
         * check.
         */
        private boolean hostAssignedPartitions() throws StateServerException {
            InetAddress localHost = getLocalHost();
            List<Integer> partitions = _hostToKafkaPartitionMapping.get(localHost);
            return partitions.size() > 0;
        }

        /**
         * Replaces any previous assignment: unsubscribe drops the old partitions, then assign pins
         * the consumer to exactly the listed partitions of _topic. Manual assign skips Kafka group
         * rebalancing, so placement is decided only by evaluatePartitions.
         */
        private void assignPartitions() throws StateServerException {
            InetAddress localHost = getLocalHost();
            List<Integer> partitions = _hostToKafkaPartitionMapping.get(localHost);
            Collection<TopicPartition> kafkaPartitions = new LinkedList<TopicPartition>();
            StringBuilder build = new StringBuilder("Host: " + localHost + " listening for: ");
            for(Integer partition : partitions) {
                kafkaPartitions.add(new TopicPartition(_topic,partition));
                build.append(partition + " ");
            }
            _log.info(build.toString());
            StringBuilder local = new StringBuilder("host: " + localHost + " local parts: ");
            // Logs the grid partitions this host holds next to its Kafka partitions, for comparing
            // the two mappings.
            for(Integer part : _mapping.getPartitions(localHost)) {
                local.append(part + " ");
            }
            _log.info(local.toString());
            _consumer.unsubscribe();
            _consumer.assign(kafkaPartitions);
        }

        /**
         * Returns the first local interface address found among the hosts of a fresh snapshot, not
         * of _mapping. The IllegalArgumentException when none matches ends the worker through
         * run's catch.
         */
        private InetAddress getLocalHost() throws StateServerException {
            HostToPartitionsMapping mapping = HostToPartitionsMapping.getCurrent();
            Set<InetAddress> hosts = mapping.getHosts();
            for(InetAddress host : NetUtils.getLocalInterfaces()) {
                if(hosts.contains(host)) {
                    return host;
                }//if
            }//for
            throw new IllegalArgumentException("Partition split not found for local hosts.");
        }

        /**
         * Reports a change when the host sets differ or a host has gained a Kafka partition.
         * Losses are not checked directly, but each partition belongs to exactly one host in both
         * mappings, so a partition a host lost shows up as another host's gain.
         */
        boolean mappingChanged(Map<InetAddress, List<Integer>> cur) {
            if(_hostToKafkaPartitionMapping.keySet().size() != cur.keySet().size()) {
                return true;
            }//if
            for(InetAddress host : cur.keySet()) {
                if(!_hostToKafkaPartitionMapping.containsKey(host)) {
                    return true;
                }//if
                List<Integer> oldPartitions = _hostToKafkaPartitionMapping.get(host);
                for(Integer listening : cur.get(host)) {
                    if(!oldPartitions.contains(listening)){
                        return true;
                    }
                }//for
            }//for
            return false;
        }

        /**
         * Worker body: assigns partitions once, then polls, posts and commits in a loop until
         * interrupted. Any exception ends the loop; one whose cause is an InterruptedException is
         * not logged.
         */
        @Override
        public void run() {
            try {
                // Assignment happens only once per worker thread, so a new mapping takes effect
                // only when update restarts the worker.
                assignPartitions();
                //read in data and fire off events for consumer, by consumer group
                while(!Thread.currentThread().isInterrupted()) {
                    if (hostAssignedPartitions()) {
                        // poll with a zero timeout returns at once with whatever is buffered, so
                        // this call never waits for records.
                        ConsumerRecords records = _consumer.poll(0L);
                        runPostEvent(records);
                        // Runs after posting, so if the poster throws, the loop ends before this
                        // batch's offsets are committed.
                        _consumer.commitSync();
                    }//if
                }//while
            } catch(Exception e) {
                if(e.getCause() != null && e.getCause() instanceof InterruptedException){

                } else {
                    _log.error("Exception thrown in KafkaConsumer thread.", e);
                }//else
            } finally {
                // The thread ends here, so start may launch a new one. A thread that a restart has
                // already replaced leaves the flag to the new one.
                if(_operatingThread == Thread.currentThread()) {
                    _running = false;
                }//if
            }
        }

        private void runPostEvent(ConsumerRecords records) throws NamedCacheException {
            _poster.processAndPostRecords(_cache, _pipeline, records);
        }

        @Override
        public void start() {
            // Does nothing while _running is set, so repeated Start actions don't create a second
            // worker on the same consumer, which Kafka does not support across threads.
            if(!running()) {
                _running = true;
                _operatingThread = new Thread(this);
                _operatingThread.setDaemon(true);
                _operatingThread.start();
            }//if
        }

        @Override
        public void stop() {
            // Only interrupts and clears the flag; it does not wait, so the old worker may still
            // be inside poll or posting when this returns.
            if(running()) {
                if(_operatingThread.isAlive()) {
                    _operatingThread.interrupt();
                }//if
                _running = false;
            }//if
        }

        @Override
        public boolean running() {
            return this._running;
        }

        @Override
        public void update(Observable o, Object arg) {
            _mapping = (HostToPartitionsMapping)arg;
            try {
                Map<InetAddress, List<Integer>> cur = evaluatePartitions();
                if(mappingChanged(cur)) {
                    _hostToKafkaPartitionMapping = cur;
                    boolean wasRunning = running();
                    Thread old = _operatingThread;
                    stop();
                    // Joining before start makes sure the old worker has stopped using the shared
                    // consumer before a new thread touches it; the polling thread blocks until
                    // then.
                    if(old != null) {
                        old.join();
                    }
                    // Restarts only a daemon that was running; a stopped daemon keeps the new
                    // mapping but stays stopped.
                    if(wasRunning) {
                        start();
                    }
                }//if
            } catch(StateServerException e) {
                _log.error("Exception thrown while evaluating partition mapping.", e);
            } catch(InterruptedException e) {
                // Restores the interrupt flag on the polling thread after an interrupted join; the
                // restart is skipped.
                Thread.currentThread().interrupt();
            }//catch
        }

        /**
         * Acts only when jaas.config is present: its value overwrites the file named by the JVM
         * property java.security.auth.login.config, which the JAAS login code reads. A missing
         * property or a failed write raises IOException, which the constructor turns into
         * NamedCacheException.
         */
        private void writeOutJaasConfigFile(Map<String, String> properties) throws IOException {
            final String configKey = "jaas.config";
            final String jvmKey = "java.security.auth.login.config";
            String configPath = System.getProperty(jvmKey);
            String fileContents = null;
            //if contains jaas configuration write out to config path
            if(properties.containsKey(configKey)) {
                fileContents = properties.get(configKey);
                if(configPath == null) {
                    throw new IOException(String.format("Could not write jaas.config: system property %s is not set", jvmKey));
                }
                try (FileWriter writer = new FileWriter(configPath)) {
                    writer.write(fileContents);
                    writer.flush();
                } catch (IOException e) {
                    _log.error("Could not write jaas.config to file system.", e);
                    String msg = String.format("Unexpected error occured. Could not write jaas.config to file system at path: %s", configPath);
                    throw new IOException(msg, e);
                }//catch
            }//if
        }
    }

}

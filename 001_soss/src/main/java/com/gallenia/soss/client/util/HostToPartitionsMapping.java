package com.gallenia.soss.client.util;

import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.messaging.ClientConnectionChannel;
import com.gallenia.soss.client.messaging.GatewayDescriptor;
import com.gallenia.soss.client.messaging.messages.GetGatewayListReply;
import com.gallenia.soss.client.messaging.messages.GetGatewayListRequest;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 *
 * This class represents a mapping between hosts (network interfaces) and the partitions they store.
 *  
 */
public class HostToPartitionsMapping implements Serializable {

    /**
     * Each int in a gateway's partition map holds the bits of 32 consecutive partitions.
     */
    private static final int PART_DEF_CHUNKSZ = 32;
    /**
     * Captured once from NetUtils when this class loads.
     */
    private static final Set<InetAddress> localInterfaces = NetUtils.getLocalInterfaces();    
    
    // 0xAF is a "magic number" used to detect corrupt data when deserializing.
    private static final byte MAGIC = (byte) 0xAF;

    /**
     * Transient because writeObject and readObject write their own compact form.
     */
    private transient Map<InetAddress, Set<Integer>> mapping;
    private transient int numberOfPartitions;

    
    /**
     *  Constructs a HostToPartitionsMapping from the given host-to-partitions map.
     * 
     */
    public HostToPartitionsMapping(Map<InetAddress, Set<Integer>> mapping){
        this.mapping = mapping;
        // The map is kept by reference, so the cached total does not follow later changes to it.
        this.numberOfPartitions = calculateNumberOfPartitions(mapping);
    }

    /**
     * Returns the partitions that reside on the local host (its listening interfaces).
     *
     * @return A set of partitions on the local host, or empty if the local host stores no partitions.
     */
    public Set<Integer> getLocalPartitions() {     
        // The first local interface found in the mapping wins and its set is returned directly; an
        // unmatched host gets a new empty set.
        for (InetAddress address : localInterfaces) {      
            if (mapping.containsKey(address)) {
               return mapping.get(address);
            }
        }
        return new HashSet<Integer>();
    }

    /**
     * Returns the host serving a partition.
     *
     * @param partition Partition in the pool server collection.
     * @return Address of the host storing the partition, or null if the partition is not in this mapping.
     */
    public InetAddress getForPartition(int partition){
        // If a partition were listed under two hosts, whichever the map iterates first is
        // returned.
        for(InetAddress host : mapping.keySet()) {
            if(mapping.get(host).contains(partition)){
                return host;
            }
        }
        return null;
    }

    /**
     * Returns the number of hosts represented by this object.
     * 
     * @return The number of hosts mapped.
     */
    public int getNumberOfHosts() {
        return mapping.size();
    }

    
    /**
     * Returns the hosts represented by this object.
     * 
     * @return A set of host addresses in the pool server collection.
     */
    public Set<InetAddress> getHosts() {
        return mapping.keySet();
    }

    /**
     * Returns the partition numbers a specified host manages.
     * 
     * @param host Host (in the pool server collection) to obtain partition numbers for.
     * @return A set of partition numbers, or null if the host is not in this mapping.
     */
    public Set<Integer> getPartitions(InetAddress host) {
        return mapping.get(host);
    }

    /**
     * Generates a distribution of items to distinct partitions, taking partitions from the hosts in turn.
     * 
     * @param numItems Number of items to distribute.
     * @return  An array of partition numbers, one per item in the result.
     */    
    public int[] generateEvenItemDistribution(int numItems) {
        // A negative count fails when the array is allocated.
        if(numItems == 0) {
            return new int[0];
        }
        if(numItems > numberOfPartitions) {
            throw new IllegalArgumentException("Not enough partitions for items.");
        }        
        Set<Integer> takenPartitions = new HashSet<Integer>();
        int[] itemsToPartitions = new int[numItems];
        int count = 0;
        // Each pass takes at most one untaken partition from each host, spreading items across
        // hosts. For A{0,1,2}, B{3,4} and four items, one iteration order gives 0, 3, 1, 4.
        while(true) {
            for(InetAddress host : mapping.keySet()) {
                Set<Integer> candidatePartitions = mapping.get(host);
                for(Integer partition : candidatePartitions) {
                    if(!takenPartitions.contains(partition)) {
                        takenPartitions.add(partition);
                        itemsToPartitions[count] = partition;
                        count++;
                        if(count == numItems) return itemsToPartitions;
                        break;
                    }
                }
            }
        }
    }

    private int calculateNumberOfPartitions(Map<InetAddress,Set<Integer>> mapping){
        int count = 0;
        for(InetAddress host : mapping.keySet()){
            count += mapping.get(host).size();
        }
        return count;
    }

    /**
     * Compact serialization of the mapping; partition numbers are written as shorts.
     */ 
    private void writeObject(ObjectOutputStream out) throws IOException{
        // Layout: total partitions, host count, then per host the address length and bytes, the
        // marker byte, the partition count and each partition as a short. An IPv4 host with three
        // partitions takes 2+4+1+2+6 = 15 bytes.
        out.writeInt(numberOfPartitions);
        out.writeInt(mapping.size());
        for(InetAddress key : mapping.keySet()){
            final byte[] address = key.getAddress();
            out.writeShort(address.length);
            out.write(address);
            out.write(MAGIC);
                        
            Set<Integer> partitions = mapping.get(key);            
            out.writeShort(partitions.size());
            for(Integer i : partitions){
                if(i > 65535){
                    throw new IOException("Cannot serialize partition mapping");
                }
                out.writeShort(i);
            }
        }
    }

    /**
     * Deserialization counterpart of writeObject; partition numbers are read as shorts.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{
        numberOfPartitions = in.readInt();
        mapping = new HashMap<InetAddress,Set<Integer>>();
        final int size = in.readInt();
        for (int i = 0; i < size; i++){
            final byte[] address = new byte[in.readShort()];
            in.readFully(address);
            // read() returns -1 at end of stream, which masks to 0xFF and fails the marker check.
            if ((byte) (in.read() & 0xFF) != MAGIC) {
                throw new IOException("Corrupt partition mapping");
            }
            final int numPartitions = in.readShort();
            Set<Integer> partitions = new HashSet<Integer>(numPartitions);
            for(int j = 0; j < numPartitions;j++){
               partitions.add(new Integer(in.readShort()));
            }
            mapping.put(InetAddress.getByAddress(address), partitions);
        }
        // The stored total must equal the sum of the decoded sets, which catches truncated or
        // mismatched data.
        if(calculateNumberOfPartitions(mapping) != numberOfPartitions) {
            throw new IOException("Corrupt partition mapping");
        }
    }

    private boolean validateChangedPartitionMapping(Map<InetAddress,Set<Integer>> aMapping){
        // Returns true when the mappings differ. Equal host counts, equal set sizes and every new
        // partition present in the current set together mean identical sets.
        if(this.mapping.keySet().size()  != aMapping.keySet().size()) return true;
        for(InetAddress host : aMapping.keySet()){
            if(!this.mapping.containsKey(host)) return true;
            Set<Integer> curSet = this.mapping.get(host);
            Set<Integer> aSet = aMapping.get(host);
            if(curSet.size() != aSet.size()) return true;
            
            // Partition numbers must lie in 0..1023; anything else throws
            // ArrayIndexOutOfBoundsException.
            boolean[] curPartitions = new boolean[1024];
            for(Integer part : curSet){
                curPartitions[part] = true;
            }            
            for(Integer part : aSet){
                if(!curPartitions[part]){
                    return true;
                }
            }
        }        
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final HostToPartitionsMapping that = (HostToPartitionsMapping) o;

        // The cached total is not compared; only the host-to-partition sets decide equality.
        if(validateChangedPartitionMapping(that.mapping)){
            return false;
        }
        
        return true;
    }

    @Override
    public int hashCode() {
        // Equal mappings have equal Map hash codes, which keeps this consistent with equals.
        return mapping.hashCode();
    }

    @Override
    public String toString() {
        return "HostToPartitionsMapping{mapping=" + mapping + '}';
    }

    public static HostToPartitionsMapping getCurrent() throws StateServerException{
        ClientConnectionChannel channel = ClientConnectionChannel.getInstance();
        GetGatewayListRequest request = new GetGatewayListRequest(true);

        GetGatewayListReply reply = channel.send(request);
        HostToPartitionsMapping mapping = getCurrent(reply.gateways());
        
        // Retry until the gateway list covers every partition.
        while( mapping == null){
            // The loop ends only when a reply yields a complete mapping.
            reply = channel.send(request);
            mapping = getCurrent(reply.gateways());
        }
        return mapping;
    }
    
    
    
    
    
    public static HostToPartitionsMapping getCurrent(Iterable<GatewayDescriptor> gatewayDescriptors) throws StateServerException{
        
        Map<InetAddress, Set<Integer>> hostNameToPartition = new HashMap<InetAddress, Set<Integer>>();        
        int partSet = 0;

        for (GatewayDescriptor gatewayDescriptor : gatewayDescriptors) {            
            final int[] partitionMap = gatewayDescriptor.partitionMap();            
            final InetAddress hostname = gatewayDescriptor.address().getAddress();
            for (int chunkIndex = 0; chunkIndex < partitionMap.length; chunkIndex++) {
                int chunk = partitionMap[chunkIndex];
                
                // The unsigned shift feeds in zeros, so the loop ends after the highest set bit
                // even when bit 31 is set; a signed shift would keep a negative chunk nonzero
                // forever.
                for (int bitIndex = 0; chunk != 0; bitIndex++, chunk >>>= 1) {
                    if ((chunk & 1) == 0) continue;
                    if (bitIndex >= PART_DEF_CHUNKSZ){
                        break;
                    }                    
                    // Chunk 2 with value 0b101 yields partitions 64 and 66.
                    final int partitionNumber = chunkIndex * PART_DEF_CHUNKSZ + bitIndex;                    
                    if (hostNameToPartition.containsKey(hostname)) {
                        hostNameToPartition.get(hostname).add(partitionNumber);
                    } else {
                        hostNameToPartition.put(hostname, new HashSet<Integer>(Arrays.asList(partitionNumber)));
                    }
                    // Counts every set bit across all gateways, so the total must come to exactly
                    // 1024 below.
                    partSet++;
                }
            }            
        }
        
        // The mapping is only complete when all 1024 partitions are assigned.
        return partSet == 1024 ? new HostToPartitionsMapping(hostNameToPartition) : null;
    }       
}

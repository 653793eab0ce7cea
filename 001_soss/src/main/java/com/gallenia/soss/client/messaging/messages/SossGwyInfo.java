/*
 * Pooled fixed-layout record that holds a code, an IPv4 address, a port and a 32-slot map. The
 * recycler pools up to four of these. Instances are taken with get() and returned with recycle().
 * The two getters decode the raw fields on first use, check the code against the constant set in
 * initialize, and cache the result. conditionResource drops those cached values so a reused
 * instance decodes fresh.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.messaging.MessageDeserializationException;
import com.gallenia.soss.client.util.NetUtils;
import com.gallenia.soss.client.util.RecyclableResource;
import com.gallenia.soss.client.util.ResourceFactory;
import com.gallenia.soss.client.util.SossStruct;
import com.gallenia.soss.client.util.StructRecycler;

import java.net.InetSocketAddress;
import java.net.UnknownHostException;

class SossGwyInfo extends SossStruct implements RecyclableResource {
    /**
     * Passed to StructRecycler as its limit on pooled instances.
     */
    private static final int MAX_RECYCLED_STRUCT_COUNT = 4;
    private static final StructRecycler<SossGwyInfo> _gwyInfoRecycler =
            new StructRecycler<SossGwyInfo>(
                    new ResourceFactory<SossGwyInfo>() {
                        public SossGwyInfo getNewResource() {
                            return new SossGwyInfo();
                        }
                    }, MAX_RECYCLED_STRUCT_COUNT);

    SossStruct.Int32 code = new SossStruct.Int32();
    SossStruct.Int32 ip = new SossStruct.Int32();
    SossStruct.Int32 port = new SossStruct.Int32();
    SossStruct.Int32[] mastmap = array(new SossStruct.Int32[32]);
    private InetSocketAddress _socketAddress = null;
    private int[] _partitionMap = null;


    private SossGwyInfo() {
    }

    public static SossGwyInfo get() {
        return _gwyInfoRecycler.getResource();
    }

    @Override
    public void initialize() {
        // Same constant the getters compare against, so reading fields that were never overwritten
        // passes the check.
        code.set(-1515911422);
    }

    @Override
    public void conditionResource() {
        // Without this, a reused instance would return the previous record's address and map.
        _socketAddress = null;
        _partitionMap = null;
    }

    @Override
    public void recycle() {
        _gwyInfoRecycler.releaseResource(this);
    }

    static int getStructSize() {
        return _gwyInfoRecycler.getResourceSize();
    }

    InetSocketAddress getSocketAddress() {
        // Decoded once; later writes to ip or port go unseen until conditionResource clears the
        // cache.
        if (_socketAddress == null) {
            if (code.get() != -1515911422) {
                // Wrapped in an unchecked AssertionError, so callers catching checked exceptions
                // do not see it.
                throw new AssertionError(new MessageDeserializationException("SossGwyInfo code doesn't match expected magic number"));
            }

            try {
                _socketAddress = new InetSocketAddress(NetUtils.iPAddressFromUInt(ip.get()), port.get());
            } catch (UnknownHostException e) {
                throw new AssertionError(e);
            }
        }
        return _socketAddress;
    }

    int[] getPartitionMap() {
        if (_partitionMap == null) {
            // The code check is skipped once a socket address is cached, because getSocketAddress
            // already performed it.
            if (_socketAddress == null && code.get() != -1515911422) {
                throw new AssertionError(new MessageDeserializationException("SossGwyInfo code doesn't match expected magic number"));
            }

            // Built once and then shared: later calls return the same array, so a caller that
            // modifies it alters the cached map.
            _partitionMap = new int[mastmap.length];
            for (int i = 0; i < mastmap.length; i++) {
                _partitionMap[i] = mastmap[i].get();
            }
        }
        return _partitionMap;
    }

}

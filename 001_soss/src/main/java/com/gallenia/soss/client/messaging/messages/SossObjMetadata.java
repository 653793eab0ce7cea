/*
 * Maps object metadata onto a fixed-layout byte struct and back, using pooled instances so that
 * each conversion reuses an existing struct. Instances come from a shared recycler:
 * get(ObjectMetadata) takes one and writes the index values of a metadata object into it, and the
 * caller must later call recycle to return it. createObjectMetadata goes the other way. It copies
 * received bytes into a pooled struct through the private get(byte[]), decodes the fields into a
 * new metadata object and returns the struct to the pool itself. verifyOffsets asserts the byte
 * offset of every field, which fixes a total struct size of 448 bytes.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.BackingStoreAsyncPolicy;
import com.gallenia.soss.client.CoherencyPolicy;
import com.gallenia.soss.client.ExtendedObjectMetadata;
import com.gallenia.soss.client.IndexCollection;
import com.gallenia.soss.client.IndexValue;
import com.gallenia.soss.client.NotifyCoherencyPolicy;
import com.gallenia.soss.client.ObjectMetadata;
import com.gallenia.soss.client.ObjectPreemptionPriority;
import com.gallenia.soss.client.PollingCoherencyPolicy;
import com.gallenia.soss.client.TimeSpan;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.messaging.MessageDeserializationException;
import com.gallenia.soss.client.util.RecyclableResource;
import com.gallenia.soss.client.util.ResourceFactory;
import com.gallenia.soss.client.util.SossStruct;
import com.gallenia.soss.client.util.Struct;
import com.gallenia.soss.client.util.StructRecycler;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Assert;

final class SossObjMetadata extends SossStruct implements RecyclableResource {
    /**
     * Passed to the recycler below as its count limit for kept instances.
     */
    private static final int MAX_RECYCLED_METADATA_COUNT = 8;

    /**
     * Shared by every caller. The anonymous factory is the only code here that calls the private
     * constructor, so new instances are created only through the pool.
     */
    private static final StructRecycler<SossObjMetadata> _metadataRecycler =
            new StructRecycler<SossObjMetadata>(new ResourceFactory<SossObjMetadata>() {
                @Override
                public SossObjMetadata getNewResource() {
                    return new SossObjMetadata();
                }
            }, MAX_RECYCLED_METADATA_COUNT);

    /**
     * Eight index slots at the start of the struct. Slot i describes index i of the index
     * collection, and each slot spans 40 bytes: index at offset 0, flags at 2 and a 32-byte value
     * at 8.
     */
    private final SossIndexSpec[] index_spec  = array(new SossIndexSpec[8],
        new Struct.InstanceFactory<SossIndexSpec>() {
            @Override
            public SossIndexSpec createInstance() {
                return new SossIndexSpec();
            }
        });

    /**
     * The scalar fields are laid out in declaration order after the index slots, starting at
     * offset 320 (8 slots × 40 bytes). verifyOffsets asserts each position, so adding, removing or
     * reordering a field here must match those assertions.
     */
    Unsigned32 size            = new Unsigned32();
    Unsigned32 timeout         = new Unsigned32();
    /**
     * Read as a code: 1 and 2 each set one of the two timeout flags passed to MetadataImpl, and
     * any other value sets neither.
     */
    Unsigned8  absolute_timeout= new Unsigned8();
    Bool       allow_lru       = new Bool();
    Bool       allow_repl      = new Bool();
    /**
     * 1 means refresh-ahead and 2 means write-behind; every other value decodes as no asynchronous
     * backing-store policy.
     */
    Unsigned8  backstore_mode  = new Unsigned8();
    /**
     * Only the first two parent keys are decoded, because parent_list has two entries; a count
     * above 2 still yields at most two parents.
     */
    Unsigned16 num_parents     = new Unsigned16();
    Bool       immutable       = new Bool();
    Unsigned8  timeout_granularity  = new Unsigned8();
    Unsigned32 backstore_timeout= new Unsigned32();
    Unsigned32 coherency_timeout = new Unsigned32();
    Unsigned32 param0          = new Unsigned32();
    Unsigned32 param1          = new Unsigned32();
    /**
     * Two embedded keys of 40 bytes each, at offsets 352 and 392 as verifyOffsets checks.
     */
    private final SossObjKey[] parent_list = array(new SossObjKey[2],
        new InstanceFactory<SossObjKey>() {
            @Override public SossObjKey createInstance() { return new SossObjKey(); }
        });
    Unsigned32 takeover_count = new Unsigned32();
    /**
     * 0 means no coherency policy, 1 means polling using coherency_timeout in seconds, and 2 or
     * any other value means notify.
     */
    Unsigned8  coherency_policy = new Unsigned8();
    Unsigned8  replication_status = new Unsigned8();
    Unsigned8  is_proxy        = new Unsigned8();
    Bool       allow_remote    = new Bool();
    Unsigned32 create_tm       = new Unsigned32();
    Unsigned32 update_tm       = new Unsigned32();

    /**
     * Private, so that callers obtain instances from the recycler instead of creating them.
     */
    private SossObjMetadata() {}

    @Override
    public void initialize() {
        // The struct may start at a nonzero position in the shared byte array. Zeroing from that
        // position for size() bytes clears only this struct's region and leaves the rest of the
        // array untouched.
        int startingPosition = getByteBufferPosition();
        Arrays.fill(array(), startingPosition, startingPosition + size(), (byte) 0);
    }

    /**
     * Nothing to prepare when the recycler hands out an instance.
     */
    @Override
    public void conditionResource() {
        //no-op
    }

    @Override
    public void recycle() {
        // After this call the instance belongs to the pool again and must not be used by the
        // caller.
        _metadataRecycler.releaseResource(this);
    }

    /**
     * Takes a pooled struct and fills one index slot for each entry of the metadata's index
     * collection. The caller owns the returned struct and must recycle it.
     */
    public static SossObjMetadata get( ObjectMetadata objectMetadata){
        SossObjMetadata som = _metadataRecycler.getResource();
        try{
            IndexCollection ic = objectMetadata.getIndexCollection();
            byte[] structBytes = som.array();

            for(int i = 0; i < ic.size(); i++){
                IndexValue v = ic.get(i);
                SossIndexSpec sossIndex = som.index_spec[i];
                // A present value sets flag 1 and copies its bytes into the slot's value field. An
                // absent (null) value sets flag 0, and the slot still records its index so the
                // position stays defined.
                if(v != null){
                    sossIndex.flags.set(1);
                    sossIndex.index.set(i);
                    // Writes directly into the struct's backing array at the value field's offset
                    // rather than through a field setter.
                    v.CopyTo(structBytes, sossIndex.value.getByteBufferPosition());
                }
                else{
                    sossIndex.flags.set(0);
                    sossIndex.index.set(i);
                }
            }
            return som;
        }
        catch (RuntimeException re){
            som.recycle();
            throw re;
        }
    }

    /**
     * Rebuilds a struct from received bytes. The caller must recycle the result, as
     * createObjectMetadata does in its finally block.
     */
    private static SossObjMetadata get(byte[] serializedBytes) throws MessageDeserializationException{
        // The input must be exactly one struct long; a shorter or longer array is rejected before
        // any pooled instance is taken.
        if(_metadataRecycler.getResourceSize() != serializedBytes.length){
            throw new MessageDeserializationException("SossObjMetadata: length of serialized bytes (" + serializedBytes.length + "(" +
                    " doesn't match expected length (" + _metadataRecycler.getResourceSize() +")");
        }

        SossObjMetadata som = _metadataRecycler.getResource();
        try {
            byte[] underlyingArray = som.array();
            // Copies size() bytes into this struct's region of its backing array, starting at its
            // own position rather than at 0.
            System.arraycopy(serializedBytes, 0, underlyingArray, som.getByteBufferPosition(), som.size());
            return som;
        } catch (RuntimeException re) {
            som.recycle();
            throw re;
        }
    }

    /**
     * Decodes received metadata bytes into a new metadata object. Enum-like codes are mapped
     * through the switches below, booleans and counts are read directly, and set index slots
     * become index values. The temporary struct is recycled on both success and failure.
     */
    public static ExtendedObjectMetadata createObjectMetadata(byte[] serializedSossObjMetadata) throws MessageDeserializationException{
        SossObjMetadata som = get(serializedSossObjMetadata);
        try{
            BackingStoreAsyncPolicy backingStoreMode = BackingStoreAsyncPolicy.None;
            switch (som.backstore_mode.get())
            {
                case 1:
                    backingStoreMode = BackingStoreAsyncPolicy.RefreshAhead;
                    break;
                case 2:
                    backingStoreMode = BackingStoreAsyncPolicy.WriteBehind;
                    break;
            }
            // A set, so two equal parent keys collapse into one entry.
            Set<StateServerKey> parentSet = new HashSet<StateServerKey>();

            if(som.num_parents.get() > 0){
                parentSet.add(som.parent_list[0].toStateServerKey());
            }
            if(som.num_parents.get() > 1){
                parentSet.add(som.parent_list[1].toStateServerKey());
            }

            CoherencyPolicy coherencyPolicy;
            switch(som.coherency_policy.get()){
                case 0:coherencyPolicy = null;break;
                case 1:
                    coherencyPolicy = new PollingCoherencyPolicy(TimeSpan.fromSeconds(som.coherency_timeout.get()));
                    break;
                case 2:
                    coherencyPolicy = new NotifyCoherencyPolicy();
                    break;
                default:
                    coherencyPolicy = new NotifyCoherencyPolicy();
                    break;
            }

            // Example: a stored value of 2 gives false for the first flag and true for the second;
            // 0 gives false for both.
            int  absolute_timeout= som.absolute_timeout.get();
            // When allow_lru is true the object gets normal preemption priority; when it is false
            // the object becomes not removable. Any is_proxy value above zero counts as a proxy.
            ExtendedObjectMetadata om = new MetadataImpl(som.size.get(), som.timeout.get(), absolute_timeout == 1, absolute_timeout ==2, som.allow_repl.get(), (som.allow_lru.get())
                    ? ObjectPreemptionPriority.Normal : ObjectPreemptionPriority.NotRemovable, parentSet, backingStoreMode, som.backstore_timeout.get(),
                    coherencyPolicy,som.allow_remote.get(), som.is_proxy.get() > 0, som.create_tm.get(), som.update_tm.get());

            IndexCollection ic = om.getIndexCollection();
            byte[] underlyingStructArray = som.array();
            // Walks the new object's index collection and adds a value only where the slot's flag
            // bit 0 is set. Example: flags 3 gives 3 & 1 = 1, so the value is added; flags 0 or 2
            // skip that slot.
            for(int i = 0; i < ic.size(); i++){
                SossIndexSpec sossIndex = som.index_spec[i];
                if((sossIndex.flags.get()&1) != 0){
                    // Reads 32 bytes starting at the slot's value offset in the struct's backing
                    // array.
                    IndexValue v = new IndexValue(underlyingStructArray, sossIndex.value.getByteBufferPosition(), 32);
                    ic.add(i,v);
                }
            }
            return om;
        }
        finally {
            // Runs after the metadata object has been built, on both return and exception, so the
            // pooled struct is released in every case.
            som.recycle();
        }
    }

    /**
     * Asserts the byte position of every field against the fixed layout. Index slots step by 40,
     * scalar fields follow from 320, the two parent keys check their own offsets from 352 and 392,
     * and the last field ends at 448.
     */
    void verifyOffsets() {
        Assert.assertEquals("index_spec[ 0].index",                                           0L, index_spec[0].index.position());
        Assert.assertEquals("index_spec[ 0].flags",                                           2L, index_spec[0].flags.position());
        Assert.assertEquals("index_spec[ 0].value.u64_comp[ 0]",                              8L, index_spec[0].value.s64_comp[0].position());
        Assert.assertEquals("index_spec[ 0].value.u64_comp[ 1]",                             16L, index_spec[0].value.s64_comp[1].position());
        Assert.assertEquals("index_spec[ 0].value.s64_comp[ 2]",                             24L, index_spec[0].value.s64_comp[2].position());
        Assert.assertEquals("index_spec[ 0].value.s64_comp[ 3]",                             32L, index_spec[0].value.s64_comp[3].position());
        Assert.assertEquals("index_spec[ 1].index",                                          40L, index_spec[1].index.position());
        Assert.assertEquals("index_spec[ 1].flags",                                          42L, index_spec[1].flags.position());
        Assert.assertEquals("index_spec[ 1].value.s64_comp[ 0]",                             48L, index_spec[1].value.s64_comp[0].position());
        Assert.assertEquals("index_spec[ 1].value.s64_comp[ 1]",                             56L, index_spec[1].value.s64_comp[1].position());
        Assert.assertEquals("index_spec[ 1].value.s64_comp[ 2]",                             64L, index_spec[1].value.s64_comp[2].position());
        Assert.assertEquals("index_spec[ 1].value.s64_comp[ 3]",                             72L, index_spec[1].value.s64_comp[3].position());
        Assert.assertEquals("index_spec[ 2].index",                                          80L, index_spec[2].index.position());
        Assert.assertEquals("index_spec[ 2].flags",                                          82L, index_spec[2].flags.position());
        Assert.assertEquals("index_spec[ 2].value.s64_comp[ 0]",                             88L, index_spec[2].value.s64_comp[0].position());
        Assert.assertEquals("index_spec[ 2].value.s64_comp[ 1]",                             96L, index_spec[2].value.s64_comp[1].position());
        Assert.assertEquals("index_spec[ 2].value.s64_comp[ 2]",                            104L, index_spec[2].value.s64_comp[2].position());
        Assert.assertEquals("index_spec[ 2].value.s64_comp[ 3]",                            112L, index_spec[2].value.s64_comp[3].position());
        Assert.assertEquals("index_spec[ 3].index",                                         120L, index_spec[3].index.position());
        Assert.assertEquals("index_spec[ 3].flags",                                         122L, index_spec[3].flags.position());
        Assert.assertEquals("index_spec[ 3].value.s64_comp[ 0]",                            128L, index_spec[3].value.s64_comp[0].position());
        Assert.assertEquals("index_spec[ 3].value.s64_comp[ 1]",                            136L, index_spec[3].value.s64_comp[1].position());
        Assert.assertEquals("index_spec[ 3].value.s64_comp[ 2]",                            144L, index_spec[3].value.s64_comp[2].position());
        Assert.assertEquals("index_spec[ 3].value.s64_comp[ 3]",                            152L, index_spec[3].value.s64_comp[3].position());
        Assert.assertEquals("index_spec[ 4].index",                                         160L, index_spec[4].index.position());
        Assert.assertEquals("index_spec[ 4].flags",                                         162L, index_spec[4].flags.position());
        Assert.assertEquals("index_spec[ 4].value.s64_comp[ 0]",                            168L, index_spec[4].value.s64_comp[0].position());
        Assert.assertEquals("index_spec[ 4].value.s64_comp[ 1]",                            176L, index_spec[4].value.s64_comp[1].position());
        Assert.assertEquals("index_spec[ 4].value.s64_comp[ 2]",                            184L, index_spec[4].value.s64_comp[2].position());
        Assert.assertEquals("index_spec[ 4].value.s64_comp[ 3]",                            192L, index_spec[4].value.s64_comp[3].position());
        Assert.assertEquals("index_spec[ 5].index",                                         200L, index_spec[5].index.position());
        Assert.assertEquals("index_spec[ 5].flags",                                         202L, index_spec[5].flags.position());
        Assert.assertEquals("index_spec[ 5].value.s64_comp[ 0]",                            208L, index_spec[5].value.s64_comp[0].position());
        Assert.assertEquals("index_spec[ 5].value.s64_comp[ 1]",                            216L, index_spec[5].value.s64_comp[1].position());
        Assert.assertEquals("index_spec[ 5].value.s64_comp[ 2]",                            224L, index_spec[5].value.s64_comp[2].position());
        Assert.assertEquals("index_spec[ 5].value.s64_comp[ 3]",                            232L, index_spec[5].value.s64_comp[3].position());
        Assert.assertEquals("index_spec[ 6].index",                                         240L, index_spec[6].index.position());
        Assert.assertEquals("index_spec[ 6].flags",                                         242L, index_spec[6].flags.position());
        Assert.assertEquals("index_spec[ 6].value.s64_comp[ 0]",                            248L, index_spec[6].value.s64_comp[0].position());
        Assert.assertEquals("index_spec[ 6].value.s64_comp[ 1]",                            256L, index_spec[6].value.s64_comp[1].position());
        Assert.assertEquals("index_spec[ 6].value.s64_comp[ 2]",                            264L, index_spec[6].value.s64_comp[2].position());
        Assert.assertEquals("index_spec[ 6].value.s64_comp[ 3]",                            272L, index_spec[6].value.s64_comp[3].position());
        Assert.assertEquals("index_spec[ 7].index",                                         280L, index_spec[7].index.position());
        Assert.assertEquals("index_spec[ 7].flags",                                         282L, index_spec[7].flags.position());
        Assert.assertEquals("index_spec[ 7].value.s64_comp[ 0]",                            288L, index_spec[7].value.s64_comp[0].position());
        Assert.assertEquals("index_spec[ 7].value.s64_comp[ 1]",                            296L, index_spec[7].value.s64_comp[1].position());
        Assert.assertEquals("index_spec[ 7].value.s64_comp[ 2]",                            304L, index_spec[7].value.s64_comp[2].position());
        Assert.assertEquals("index_spec[ 7].value.s64_comp[ 3]",                            312L, index_spec[7].value.s64_comp[3].position());
        // 320 = 8 index slots × 40 bytes each.
        Assert.assertEquals("size",                                                         320L, size.position());
        Assert.assertEquals("timeout",                                                      324L, timeout.position());
        Assert.assertEquals("absolute_timeout",                                             328L, absolute_timeout.position());
        Assert.assertEquals("allow_lru",                                                    329L, allow_lru.position());
        Assert.assertEquals("allow_repl",                                                   330L, allow_repl.position());
        Assert.assertEquals("backstore_mode",                                               331L, backstore_mode.position());
        Assert.assertEquals("num_parents",                                                  332L, num_parents.position());
        Assert.assertEquals("immutable",                                                    334L, immutable.position());
        Assert.assertEquals("timeout_granularity",                                          335L, timeout_granularity.position());
        Assert.assertEquals("backstore_timeout",                                            336L, backstore_timeout.position());
        Assert.assertEquals("coherency_timeout",                                            340L, coherency_timeout.position());
        Assert.assertEquals("param0",                                                       344L, param0.position());
        Assert.assertEquals("param1",                                                       348L, param1.position());
        // The parent_list length is checked first, so the two element checks that follow cannot
        // run past the array.
        Assert.assertEquals("parent_list.length",                                             2L, parent_list.length);
        parent_list[0].verifyOffsets(352);
        parent_list[1].verifyOffsets(392);
        Assert.assertEquals("takeover_count",                                               432L, takeover_count.position());
        Assert.assertEquals("coherency_policy",                                             436L, coherency_policy.position());
        Assert.assertEquals("reserved",                                                     437L, replication_status.position());
        Assert.assertEquals("reserved1",                                                    438L, is_proxy.position());
        Assert.assertEquals("reserved1",                                                    439L, allow_remote.position());
        Assert.assertEquals("reserved1",                                                    440L, create_tm.position());
        Assert.assertEquals("event_app_id",                                                 444L, update_tm.position());
    }
}

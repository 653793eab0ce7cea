/*
 * Base class for filters that match objects by tags. The filter's tags become a sparse bitmap
 * through the application's TagMap, that bitmap is registered as a query value, and it is compared
 * against the object's "Tags" property slot. The comparison is a five-byte instruction whose
 * opcode the subclass supplies.
 */
package com.gallenia.soss.client.query;

import com.gallenia.soss.client.Filter;
import com.gallenia.soss.client.NamedCacheException;
import com.gallenia.soss.client.NamedCacheIndexAttributeException;
import com.gallenia.soss.client.util.BitConverter;

import java.util.Arrays;

abstract class TagsFilter extends Filter
{
    private static final String tagPropertyName = "Tags";

    String []tags;

    /**
     * An empty tag list is allowed; only a null array is rejected.
     */
    public TagsFilter(String... tags)
    {
        if (tags==null)
            throw new IllegalArgumentException("Tag list cannot be null");

        this.tags=tags;
    }

    @Override
    public ByteQuery setupFilter(QueryContext qc) throws NamedCacheIndexAttributeException
    {
        SparseBitmap sb;
        try
        {
            // Unknown tags are added to the shared tag map on the server, so setting up a filter
            // can write to storage.
            sb = TagMap.getTagMap(qc.getAppId()).getBitsCorrespondingTo(Arrays.asList(tags));
        }
        catch (NamedCacheException e)
        {
            throw new NamedCacheIndexAttributeException("Unable to generate sparse bitmap for tag list");
        }

        int slotNumber = qc.getSlotNumber(tagPropertyName);
        ValueType type = qc.getValueType(tagPropertyName);
        // The queried type must expose a Tags property of SPARSEBITMAP type; a negative slot
        // number is rejected.
        if (slotNumber < 0 || type != ValueType.SPARSEBITMAP)
            throw new NamedCacheIndexAttributeException("Invalid tag holder");

        int querySlotNumber;
        try
        {
            // The bitmap becomes a new query value slot, and its number is the second operand of
            // the instruction.
            querySlotNumber = qc.addTypeValue(new TypedIndexValue(type, sb));
        }
        catch (IllegalArgumentException e)
        {
            throw new NamedCacheIndexAttributeException("Index value in filter is of wrong type", e);
        }

        return new ByteQuery(getBytecode(slotNumber, querySlotNumber));
    }

    /**
     * The layout is the opcode followed by the first two bytes of each slot number as produced by
     * BitConverter.getBytes, giving exactly five bytes.
     */
    byte[] getBytecode(int firstSlotNumber, int secondSlotNumber)
    {
        byte[] firstSlotBytes = BitConverter.getBytes(firstSlotNumber),
                secondSlotBytes = BitConverter.getBytes(secondSlotNumber);
        return new byte[]{getCode().getValue(),
                firstSlotBytes[0], firstSlotBytes[1],
                secondSlotBytes[0], secondSlotBytes[1]};
    }

    abstract QueryContext.OP_CODE getCode();
}

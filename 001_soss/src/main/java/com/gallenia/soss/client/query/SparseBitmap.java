package com.gallenia.soss.client.query;

import com.gallenia.soss.client.util.BitConverter;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A List of 32 bit Integers that has been presorted together with their offsets.
 * e.g. (2, 54654), (5, 64654), (7, 1113), ...
 */

//This SparseBitmap implementation is based on 32bit chunks.

public class SparseBitmap
        implements Externalizable
{
    private static final long serialVersionUID = 1L;

    /**
     * Bits are stored in 32-bit chunks. Bit 35 lives in the chunk at offset 32, as bit 35 & 31 =
     * 3.
     */
    private static final int bitsPerChunk = 32;
    private static final int bytesPerInteger = bitsPerChunk / 8;
    private static final int indexMask = ~(bitsPerChunk - 1);

    /**
     * The first _chunkCount entries stay sorted by ascending chunkOffset with no duplicates; the
     * later entries are spare capacity.
     */
    OffsetValuePair[] _bitChunks;
    int _chunkCount = 0;
    /**
     * Set to one past the highest index passed to set, or to the last offset + 32 after init. get
     * and the match methods don't read it.
     */
    int _bitLength;



    private class OffsetValuePair
    {

        /*package*/ static final int SIZE = 4 + 4;

        public int chunkOffset;
        public int bits;

         /**
          * Only the low 5 bits of bitIndex select the bit: index 35 gives mask 1 << 3 = 8. The
          * compound assignment only produces the return value.
          */
         public int combineBits(int bitIndex, int bits, boolean value)
        {
            int bitToSet = (1 << (bitIndex & (bitsPerChunk - 1)));
            if (value)
                return bits |= bitToSet;
            else
                return bits &= ~bitToSet;
        }
        public OffsetValuePair()
        {
        }

        /**
         * With value false, bits starts at 0; set() never creates a chunk this way.
         */
        public OffsetValuePair(int bitIndex, boolean value)
        {
            chunkOffset = getChunkOffset(bitIndex);
            bits = combineBits(bitIndex, 0, value);
        }

        public boolean getBit(int bitIndex)
        {
            // Guards against reading a bit through the wrong chunk.
            if (getChunkOffset(bitIndex) != chunkOffset)
                throw new IllegalArgumentException("Supplied bitIndex is not contained in chunk");

            return ((1 << (bitIndex & (bitsPerChunk - 1))) & bits) != 0;
        }

        public void setBit(int bitIndex, boolean value)
        {
            if (getChunkOffset(bitIndex) != chunkOffset)
                throw new IllegalArgumentException("Supplied bitIndex is not contained in chunk");

            bits = combineBits(bitIndex, bits, value);
        }
    }

    public SparseBitmap()
    {
        // Starts with room for one chunk and no chunks in use.
        _bitChunks = new OffsetValuePair[1];
        _bitLength = 0;
    }


    public SparseBitmap(int initialBitLength)
    {
        _bitChunks = new OffsetValuePair[1];
        // Only records the length; no chunks are allocated.
        _bitLength = initialBitLength;
    }


    /**
     * Expects 8-byte records, each an offset int followed by a bits int, in the order getBytes
     * writes them. Sort order is not checked. Chunks with zero bits are kept as read.
     */
    public void init(byte[] bytes) {
        // Rejects a length that is not a multiple of 8: 12 bytes fail, 16 bytes give two chunks.
        if (bytes.length / OffsetValuePair.SIZE * OffsetValuePair.SIZE != bytes.length)
            throw new IllegalArgumentException("Invalid serialized SparseBitmap");

        _chunkCount = bytes.length / OffsetValuePair.SIZE;
        _bitLength = 0;
        // An empty array leaves capacity 0; ensureCapacity then grows it to 4.
        _bitChunks = new OffsetValuePair[_chunkCount];
        for (int i = 0; i < _chunkCount; i++)
        {
            _bitChunks[i] = new OffsetValuePair();
            int chunkOffset = BitConverter.getInt(bytes, i * OffsetValuePair.SIZE);
            _bitChunks[i].chunkOffset = chunkOffset;
            // Ends as the last offset + 32. For example, a last offset of 64 gives 96.
            _bitLength = chunkOffset + bitsPerChunk; // will be adjusted by at least 32 after each chunk offset is read
            _bitChunks[i].bits = BitConverter.getInt(bytes, i * OffsetValuePair.SIZE + bytesPerInteger);
        }

    }


    public int getChunkOffset(int bitIndex)
    {
        // Clears the low 5 bits: 35 gives 32, and -1 gives -32.
        return bitIndex & ~(bitsPerChunk - 1);
    }

    public boolean get (int index)
    {
        int bitListIndex = findChunkIndexFor(index);
        // A bit with no chunk reads as false.
        if (bitListIndex < 0)
            return false;

        return _bitChunks[bitListIndex].getBit(index);

    }
    
    public void set(int index, boolean value)
    {
        if (index + 1 > _bitLength)
            _bitLength = index + 1;

        int bitListIndex = findChunkIndexFor(index);

        // For an unset bit in a missing chunk nothing is stored. Otherwise ~bitListIndex recovers
        // the insertion point that keeps the offsets sorted.
        if (bitListIndex < 0)
        {
            if (value == false) //if we are setting it to false, and it doesnt exist, we don't create it
                return;

            //insert a new chunk at the position where it belongs
            insert(~bitListIndex, new OffsetValuePair(index, value));
        }
        else
        {
            _bitChunks[bitListIndex].setBit(index, value);
            // A chunk cleared to zero is removed, so set() never leaves an empty chunk.
            if (value == false && _bitChunks[bitListIndex].bits == 0)
                removeAt(bitListIndex);
        }
    }


  
    


    /**
     * Performs an "Or" on (this, obj) and replaces the elements in (this) with the result.
     *
     * @param value Object to compare
     */
    public SparseBitmap Or(SparseBitmap value)
    {
        // Merges two sorted chunk lists. Chunks taken from value are stored as copies, so later
        // changes through either bitmap stay separate. After an insert,
        // thisIndex moves past the new chunk and the current chunk is compared again.
        int thisIndex = 0;
        int valueIndex = 0;
        while (thisIndex < _chunkCount && valueIndex < value._chunkCount)
        {
            int thisOffset = _bitChunks[thisIndex].chunkOffset;
            int valueOffset = value._bitChunks[valueIndex].chunkOffset;

            if (thisOffset < valueOffset)
                thisIndex++;
            else if (thisOffset > valueOffset)
                insert(thisIndex++, copyOf(value._bitChunks[valueIndex++]));
            else
                _bitChunks[thisIndex++].bits |= value._bitChunks[valueIndex++].bits;
        }

        // Value chunks left over lie beyond every chunk here and can simply be appended.
        while (valueIndex < value._chunkCount)
            add(copyOf(value._bitChunks[valueIndex++]));

        if (value._bitLength > _bitLength)
            _bitLength = value._bitLength;

        return this;
    }

    /**
     * Subtract the elements specified in "bitsToClear" from "This."  For example
     * 1001.Clear(0111) would result in 1000
     *
     * @param bitsToClear Object to compare
     */
    public SparseBitmap clear(SparseBitmap bitsToClear)
    {
        // Clears bits chunk by chunk in offset order. _bitLength is left unchanged.
        int thisIndex = 0;
        int bitsToClearIndex = 0;
        while (thisIndex < _chunkCount && bitsToClearIndex < bitsToClear._chunkCount)
        {
            int thisOffset = _bitChunks[thisIndex].chunkOffset;
            int bitsToClearOffset = bitsToClear._bitChunks[bitsToClearIndex].chunkOffset;

            if (thisOffset < bitsToClearOffset)
                thisIndex++;
            else if (thisOffset > bitsToClearOffset)
                bitsToClearIndex++;
            else
            {
                _bitChunks[thisIndex].bits &= ~bitsToClear._bitChunks[bitsToClearIndex++].bits;
                // removeAt shifts the next chunk into thisIndex, so the index is not advanced.
                if (_bitChunks[thisIndex].bits == 0)
                    removeAt(thisIndex);
                else
                    thisIndex++;
            }
        }
        return this;
    }



    /**
     * Does (this) contain ANY of the elements specified in (value)?
     *
     * @param value Object to compare
     */
    public boolean matchesAny(SparseBitmap value)
    {
        // An empty value, or one with no common offsets, gives false.
        int thisIndex = 0;
        int valueIndex = 0;
        while (thisIndex < _chunkCount && valueIndex < value._chunkCount)
        {
            int thisOffset = _bitChunks[thisIndex].chunkOffset;
            int valueOffset = value._bitChunks[valueIndex].chunkOffset;

            if (thisOffset < valueOffset)
                thisIndex++;
            else if (thisOffset > valueOffset)
                valueIndex++;
            else
            {
                if ((_bitChunks[thisIndex].bits & value._bitChunks[valueIndex].bits) != 0)
                    return true;

                thisIndex++;
                valueIndex++;
            }
        }

        return false;
    }

    /**
     * Does (this) contain ALL of the elements specified in (value)?
     *
     * @param value Object to compare
     */
    public boolean matchesAll(SparseBitmap value)
    {
        // Value chunks with no matching offset here pass only if their bits are zero. An empty
        // value gives true.
        int thisIndex = 0;
        int valueIndex = 0;
        while (thisIndex < _chunkCount && valueIndex < value._chunkCount)
        {
            int thisOffset = _bitChunks[thisIndex].chunkOffset;
            int valueOffset = value._bitChunks[valueIndex].chunkOffset;

            if (thisOffset < valueOffset)
                thisIndex++;
            else if (thisOffset > valueOffset)
            {
                if (value._bitChunks[valueIndex].bits == 0)
                    valueIndex++;
                else
                    return false;
            }
            else
            {
            	int thisBits = _bitChunks[thisIndex].bits;
            	int valueBits = value._bitChunks[valueIndex].bits;
                if ((thisBits & valueBits) != valueBits)
                    return false;

                thisIndex++;
                valueIndex++;
            }
        }

        while (valueIndex < value._chunkCount)
        {
            if (value._bitChunks[valueIndex++].bits != 0)
                return false;
        }

        return true;
    }


    private OffsetValuePair copyOf(OffsetValuePair pair)
    {
        OffsetValuePair copy = new OffsetValuePair();
        copy.chunkOffset = pair.chunkOffset;
        copy.bits = pair.bits;
        return copy;
    }

    /**
     * Appends without an order check; the caller must supply an offset above every stored one.
     */
    private void add(OffsetValuePair pair)
    {
        if (_chunkCount == _bitChunks.length)
            ensureCapacity(_chunkCount + 1);
        _bitChunks[_chunkCount++] = pair;
    }

    /**
     * Shifts the tail right by one to keep the offsets sorted.
     */
    private void insert(int index, OffsetValuePair pair)
    {
        if (_chunkCount == _bitChunks.length)
            ensureCapacity(_chunkCount + 1);
        if (index < _chunkCount)
            System.arraycopy(_bitChunks, index, _bitChunks, index + 1, _chunkCount - index);
        _bitChunks[index] = pair;
        _chunkCount++;
    }

    private  void removeAt(int index)
    {
        if (index >= _chunkCount)
            throw new IllegalArgumentException("Index to Remove doesn't exist");

        _chunkCount--;
        if (index < _chunkCount)
            System.arraycopy(_bitChunks, index + 1, _bitChunks, index, _chunkCount - index);
        // Fills the vacated slot so no stale reference stays past _chunkCount.
        _bitChunks[_chunkCount] = new OffsetValuePair();//TODO not really needed
    }


    /**
     * Checks to see that a new capacity is within the allowable range. New
     * capacity is rounded up until it is equal to or greater than the required capacity.
     *  @param min The minimum capacity to ensure.
     */
    private void ensureCapacity(int min)
    {
        if (_bitChunks.length < min)
        {
            // Capacity doubles (1 to 2, 2 to 4), a length of 0 jumps to 4, and min wins when it is
            // larger.
            int num = (_bitChunks.length == 0
                    ? 4
                    : _bitChunks.length * 2);
            if (num < min)
                num = min;

            setCapacity(num);
        }
    }

    /**
     * Sets the number of elements the SparseBitmap can contain.
     */
    private void setCapacity(int value)
    {
        if (value != _bitChunks.length)
        {
            if (value < _chunkCount)
                throw new IllegalArgumentException("Attempted to set SparseBitmap.Capacity to a value smaller than the current number of elements");

            if (value > 0)
            {
                OffsetValuePair[] newArray = new OffsetValuePair[value];
                if (_chunkCount > 0)
                    System.arraycopy(_bitChunks, 0, newArray, 0, _chunkCount);
                _bitChunks = newArray;
            }
            else
                _bitChunks = new OffsetValuePair[0];
        }
    }

    /**
     * Finds the chunk that holds the given bit.
     * Offsets are aligned to natural 32 bit word boundaries,
     * so bit 35 would hit offset 32 with the  bit at (35 - 32 = 3) set.
     *
     * @param bitIndex the bit whose chunk is looked up
     * @return The index of the found chunk.  If negative, it is the ones complement of
     *         where the chunk would be inserted.
     */
    private int findChunkIndexFor(int bitIndex)
    {
        // Binary search over the sorted offsets. A miss returns ~insertPoint, so insertion at 0
        // gives -1.
        int chunkOffset = getChunkOffset(bitIndex);

        int left = 0;
        int right = _chunkCount - 1;
        while (left <= right)
        {
            // Computes the midpoint without overflowing left + right.
            int mid = left + ((right - left) >> 1);
            int comparison = _bitChunks[mid].chunkOffset - chunkOffset;
            if (comparison == 0)
                return mid;
            if (comparison < 0)
                left = mid + 1;
            else
                right = mid - 1;
        }
        return ~left;
    }


    /* package */byte[] getBytes()
    {
        // 8 bytes per chunk, in the layout init reads back.
        byte[] bytes = new byte[_chunkCount * OffsetValuePair.SIZE];
        for (int i = 0; i < _chunkCount; i++)
        {
            BitConverter.putInt(bytes, i * OffsetValuePair.SIZE, _bitChunks[i].chunkOffset);
            BitConverter.putInt(bytes, i * OffsetValuePair.SIZE + bytesPerInteger, _bitChunks[i].bits);
        }
        return bytes;
    }


    /* java-similar serialization functions*/

    public void writeExternal(ObjectOutput out) throws IOException
    {
        byte[] bytes = getBytes();
        // Length prefix, then the bytes; readExternal reads in the same order.
        out.writeInt(bytes.length);
        out.write(bytes);
    }


    public void readExternal(ObjectInput in) throws IOException
    {
        int length = in.readInt();
        byte[] data = new byte[length];
        // Fills the whole array; a stream that ends early is reported as an IOException.
        in.readFully(data);
        init(data);
    }

    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("{");
        for (int i = 0; i < _chunkCount; i++)
        {
            buf.append("" + _bitChunks[i].chunkOffset);
            buf.append(":[");
            // Prints the lowest bit first.
            for (int j = 0; j < 32; j++)
                buf.append("" + ((_bitChunks[i].bits >> j) & 1));
            buf.append("] ");
        }
        buf.append("}");

        return buf.toString();
    }
}

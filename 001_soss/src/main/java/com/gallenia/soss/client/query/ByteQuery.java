package com.gallenia.soss.client.query;

import com.gallenia.soss.client.util.BitConverter;

/**
 * Represents a tree query as an array of bytes.
 * 
 * <p>Users don't instantiate a ByteQuery themselves; instances of ByteQuery are returned by
 * {@link com.gallenia.soss.client.Filter#setupFilter} instead.
 *
 */
public class ByteQuery
{
    public final byte[] fullQuery;
    public final HashQueryExpression hashExpression;

    public ByteQuery(byte[] fullQuery, HashQueryExpression hashExpression)
    {
        this.fullQuery = fullQuery;
        this.hashExpression = hashExpression;
    }

    /**
     * The query carries an empty hash expression, so it offers no hash lookup.
     */
    public ByteQuery(byte[] fullQuery)
    {
        this(fullQuery, new HashQueryExpression());
    }

    /**
     * Six bytes: opcode, spec (comparison op in the low 4 bits, comparands above), then the first
     * two bytes of each slot number. Example: op 1, comparands 2 gives spec 0x21.
     */
    static byte[] getBytecode(QueryContext.OP_CODE code, QueryContext.COMPARISON_OP op, QueryContext.COMPARANDS comparands, int firstSlotNumber, int secondSlotNumber)
    {
        byte opcode = code.getValue();
        byte spec = (byte) (op.getValue() | (comparands.getValue() << 4));

        byte[] firstSlotBytes = BitConverter.getBytes(firstSlotNumber);
        byte[] secondSlotBytes = BitConverter.getBytes(secondSlotNumber);

        return new byte[]{opcode, spec, firstSlotBytes[0], firstSlotBytes[1], secondSlotBytes[0], secondSlotBytes[1]};
    }
}

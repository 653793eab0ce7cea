/*
 * Builds an equality query matching objects whose type-signature property equals the query
 * context's type signature, adding a hash lookup when that property's slot has a hash table.
 */
package com.gallenia.soss.client.query;

import com.gallenia.soss.client.Filter;
import com.gallenia.soss.client.NamedCacheIndexAttributeException;

class CheckClassFilter extends Filter
{
    @Override
    public ByteQuery setupFilter(QueryContext qc) throws NamedCacheIndexAttributeException
    {
        int propertySlot = qc.getTypeSignatureSlot();
        int querySlot = qc.addTypeValue(new TypedIndexValue(ValueType.TYPESIGNATURE, qc.getTypeSignature()));

        HashQueryExpression hqo;
        int hashtableNumber = qc.getHashSlot(propertySlot);

        // A negative hash slot means no hash table, so the default HashQueryExpression goes with
        // the bytecode.
        if (hashtableNumber >= 0)
        {
            hqo = new HashQueryExpression(hashtableNumber, propertySlot, querySlot);
        }
        else
        {
            hqo = new HashQueryExpression();
        }

        byte[] byteQuery = ByteQuery.getBytecode(QueryContext.OP_CODE.Compare, QueryContext.COMPARISON_OP.Equal, QueryContext.COMPARANDS.PropertySpecWithQuerySpec, propertySlot, querySlot);
        return new ByteQuery(byteQuery, hqo);
        
    }
}

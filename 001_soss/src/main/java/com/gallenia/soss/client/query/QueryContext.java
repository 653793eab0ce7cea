/*
 * Builds the slot-numbered TypedIndexCollection that encodes a query over an indexed class. The
 * constructor loads the class's IndexPropertyManager and reserves slot 0 for the query bytes and
 * slot 1 for the hash expression bytes; while a filter tree is set up, operands are stored through
 * addTypeValue in slots from 2 upward. generateQuery then prepends a CheckClassFilter, runs
 * setupFilter and fills slots 0 and 1. The collection and slot counter last as long as the
 * context, so values from each generateQuery call accumulate.
 */
package com.gallenia.soss.client.query;

import com.gallenia.soss.client.Filter;
import com.gallenia.soss.client.NamedCacheIndexAttributeException;
import com.gallenia.soss.client.util.ArrayUtil;

public class QueryContext<T> {
	public static final int QUERY_EXPRESSION_SLOT = 0;
	public static final int HASH_EXPRESSION_SLOT = 1;
	public static final int FIRST_AVALIABLE_SLOT = 2; 



	private TypedIndexCollection _collection = new TypedIndexCollection();
	private int _nextAvaliableSlot;
	private IndexPropertyManager _ipm;
	private int _appId;
	private int[] _hashedProperties;

	/*package*/ enum OP_CODE {
		/**
		 * Each constant stores its number as a byte, read back through getValue.
		 */
		Compare(1),
		Not(2),
		And(3),
		Or(4),
		Equals(5),
		HasAnyTag(6),
		HasAllTags(7),
		HasTags(8),
		StringContains(9);


		private byte _value;

		OP_CODE(int value)
		{
			_value = (byte)value;
		}
		public byte getValue(){ return _value; }
	}


	/*package*/ enum COMPARISON_OP {
		Equal(0),
		NotEqual(1),
		LessThan(2),
		LessOrEqual (3),
		GreaterOrEqual(4),
		GreaterThan(5),
		CaseSensitive(6),
		CaseInsensitive(7);

		private byte _value;

		COMPARISON_OP(int value)
		{
			_value = (byte)value;
		}
		public byte getValue(){ return _value; }
	}

	/*package*/enum COMPARANDS
	{
		PropertySpecWithQuerySpec(0),
		PropertySpecWithPropertySpec(1),
		QuerySpecWithPropertySpec(2);

		private byte _value;

		COMPARANDS(int value)
		{
			_value = (byte)value;
		}
		public byte getValue(){ return _value; }
	}


	public QueryContext(Class<T> clazz, int appId) throws NamedCacheIndexAttributeException {
		_collection.setContainsQuery(true);
		_collection.setQuerySlot(QUERY_EXPRESSION_SLOT);
		_collection.setHashQuerySlot(HASH_EXPRESSION_SLOT);
		_nextAvaliableSlot = FIRST_AVALIABLE_SLOT;//2 at startup, advanced as typed values are added.
		_appId = appId;
		try {
			_ipm = IndexPropertyManager.getInstance(clazz);
			_hashedProperties = _ipm.getHashedProperties(8);
		}
		catch (ClassStructureParsingException e)
		{
			throw new NamedCacheIndexAttributeException("Error occurred while generating a query", e);
		}
		// Reached only when loading succeeded; a class hierarchy without index values is refused
		// here rather than producing a query.
		if (!_ipm.isAnnotated())
			throw new NamedCacheIndexAttributeException("The class and its superclasses do not contain index values.");
	}

	/**
	 * Example: on a new context the first call stores at slot 2 and returns 2, the next returns 3.
	 */
	public int addTypeValue(TypedIndexValue value)
	{
		_collection.add(_nextAvaliableSlot, value);
		_nextAvaliableSlot++;
		return _nextAvaliableSlot - 1;
	}

	public ValueType getValueType(String name)
	{
		return _ipm.getValueType(name);
	}

	public int getSlotNumber(String name)
	{
		return _ipm.getSlotNumber(name);
	}

	public int getHashSlot(int slotNumber)
	{
		return ArrayUtil.search(_hashedProperties, slotNumber);
	}

	public TypedIndexCollection generateQuery(Filter userFilter) throws NamedCacheIndexAttributeException {
		Filter filter;
		// A null filter yields a query that only checks the item's class.
		if (userFilter == null)
			filter = new CheckClassFilter();
		else
			filter = new AndFilter(new CheckClassFilter(), userFilter);

		ByteQuery query = filter.setupFilter(this);
		_collection.add(QUERY_EXPRESSION_SLOT, new TypedIndexValue(ValueType.BYTEARRAY, query.fullQuery));
		// Slot 1 is always filled, with an empty byte array when there is no hash expression; only
		// a non-empty one marks the collection as containing a hash query.
		if (! query.hashExpression.isEmpty() ) {
				_collection.setContainsHashQuery(true);
				_collection.add(HASH_EXPRESSION_SLOT, new TypedIndexValue(ValueType.BYTEARRAY, query.hashExpression.getBytes()));
		}
		else {
			_collection.add(HASH_EXPRESSION_SLOT, new TypedIndexValue(ValueType.BYTEARRAY, new byte[0])); //there is no hash expression
		}
		
		return _collection;
	}

	public TypeSignature getTypeSignature()
	{
		return _ipm.getTypeSignature();
	}

	public int getTypeSignatureSlot()
	{
		return _ipm.getTypeSignatureSlot();
	}

	/**
	 * A null argument throws NullPointerException inside the try, so it is reported as the same
	 * wrapped exception as a structure error; the loaded manager is discarded.
	 */
	public static void verifyIndexStructure(Object o) throws NamedCacheIndexAttributeException {
		try {
			IndexPropertyManager.getInstance(o.getClass());
		} catch (Exception e) {
			// FIXME: This isn't really an "Attribute Exception"
			throw new NamedCacheIndexAttributeException("Attempt to persist object with incorrect index structure " + o, e);
		}
	}

	public int getAppId() {
		return _appId;
	}


}

/*
 * Lays out fixed-size numeric members over a byte array in native byte order and keeps an atomic
 * use count so recyclers can check allocation and release. Members are built before the struct's
 * buffer exists, so each one registers a callback that later caches the backing array and its own
 * position. Those callbacks run when deserialize() fills the array or, lazily, the first time a
 * member's get or set finds a null array. When one SossStruct is nested in another, the inner one
 * hands its pending callbacks to the outer, and firing walks up the chain of outer structs.
 */
package com.gallenia.soss.client.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A {@link Struct} backed by a byte array in the platform's native byte order.
 * Members look up their backing array and position once the struct's buffer is available,
 * and the struct keeps a use count so that it can be recycled.
 */
public class SossStruct extends Struct implements ResourceAllocationValidator {
    
    /**
     * Fixed once per JVM and returned by byteOrder() for every struct.
     */
    private static final ByteOrder _requiredByteOrder = ByteOrder.nativeOrder();
    /**
     * Set when newBuffer allocates, or lazily by array() from the buffer; members read and write
     * this array directly.
     */
    private byte[] _wrappedArray = null;//byte buffer wraps this array (no copying!)
    /**
     * Raised on each allocation and lowered on each release; the recyclers expect 1 after
     * allocation and 0 after release.
     */
    private AtomicInteger _useCount = new AtomicInteger(0);
    private static interface PostInitializationCallback {
    	void onPostInitialize();
    }
    /**
     * Pending member callbacks; null means none are pending, because none registered, they already
     * fired, or they were handed to an outer struct.
     */
    List<PostInitializationCallback> _membersNeedingCallbacks = null;
    
    /**
     * Runs the pending post-initialization callbacks of this struct and its enclosing structs,
     * so that members know their backing array and position.
     */
    private void memberInitializationComplete() {
    	// Called from a member's get or set when its cached array is still null; fires this
    	// struct's callbacks and those of every enclosing SossStruct.
    	firePostInitializationCallbacks();
    }
    
    
    @Override
    public ByteOrder byteOrder() {
        return _requiredByteOrder;
    }
    
    @Override
    protected ByteBuffer newBuffer(int capacity) {
        // Recording the array lets array() return it without asking the buffer.
        _wrappedArray = new byte[capacity];
        return ByteBuffer.wrap(_wrappedArray);
    }
    
    
    @SuppressWarnings("unchecked")
	@Override
	protected <S extends Struct> S inner(S struct) {
    	// The base class nests the struct first; then the inner struct's pending callbacks move
    	// here, since the inner struct may not have a buffer yet.
    	S s = super.inner(struct);
    	if (struct instanceof SossStruct) {
    		SossStruct ss = (SossStruct)struct;
    		if (ss._membersNeedingCallbacks != null) {
    			// the inner struct might not have had its buffer allocated at this point, but
    			// it has registered callbacks for postinitialization... we should keep the same ones
    			// and take responsibility for running them
    			getMembersNeedingCallbacks().addAll(ss._membersNeedingCallbacks);
    			// Cleared so these callbacks run once, from this struct, and not again from the
    			// inner one.
    			ss._membersNeedingCallbacks = null;
    		}
    	}
    	return s;
	}

	private List<PostInitializationCallback> getMembersNeedingCallbacks() {
		// Created on first registration only, so structs with nothing pending keep a null list.
		if (_membersNeedingCallbacks == null) {
			_membersNeedingCallbacks = new LinkedList<PostInitializationCallback>();
		}
		return _membersNeedingCallbacks;
	}

	public void serialize(ByteBuffer buf) {
        // Writes the whole backing array at the buffer's current position.
        buf.put(array());
    }
    
    public void deserialize(ByteBuffer buf) {
    	// Fills the backing array from the buffer, then lets members cache their array and
    	// position if their callbacks are still pending.
    	buf.get(array());
    	if (_membersNeedingCallbacks != null) {
    		firePostInitializationCallbacks();
    	}
    }
    
    public byte[] array() {
        // Taken from the buffer on first use when newBuffer did not record an array.
        if (_wrappedArray == null) {
            _wrappedArray = getByteBuffer().array();
        }
        return _wrappedArray;
    }
    
    @Override
    public int decrementUseCount() {
        // Atomic so counts stay correct when structs are allocated and released from several
        // threads.
        return _useCount.decrementAndGet();
    }
    
    @Override
    public int incrementUseCount() {
        return _useCount.incrementAndGet();
    }
    
    
    private void registerForPostInitializationCallback(PostInitializationCallback callback) {
    	// Called from each member constructor, before any buffer exists.
    	getMembersNeedingCallbacks().add(callback);
    }
    
    private void firePostInitializationCallbacks() {
    	// Each callback runs once; clearing the list makes later lazy calls go straight to the
    	// outer struct.
    	if (_membersNeedingCallbacks != null) {
    		for (PostInitializationCallback callback : _membersNeedingCallbacks) {
    			callback.onPostInitialize();
    		}
    		_membersNeedingCallbacks = null;
    	}
    	// Needed because inner() may have moved a nested struct's callbacks to its outer struct; a
    	// member of the nested struct reaches them only through this walk.
    	Struct os = outerStruct();
    	if (os instanceof SossStruct) {
    		SossStruct oss = (SossStruct)os;
    		oss.firePostInitializationCallbacks();
    	}
    }
    
    /**
     * Unsigned 32-bit member; reads widen to long so values above Integer.MAX_VALUE stay positive.
     */
    public class UInt32 extends Member implements PostInitializationCallback {
        
        /**
         * Filled by onPostInitialize; null and -1 mean the callback has not run yet.
         */
        byte[] byteBufferArray = null;
        int memberPosition = -1;
        
        public UInt32() {
            super(4, 32, 32);
            // Registers with the enclosing struct so that onPostInitialize runs once the struct's
            // array is known.
            registerForPostInitializationCallback(this);
        }
        
        /**
         * Returns this int's value, interpreted as a 32bit unsigned value
         */
        public final long get() {
        	try {
	            // Masking the sign-extended int keeps only the low 32 bits, so stored bits read as
	            // int -1 come back as 4294967295.
	            return BitConverter.getInt(byteBufferArray, memberPosition) & 0xffffffffL;
        	}
        	catch (NullPointerException npe) {
        		// A null array means the callbacks have not fired yet, so fire them and retry; if
        		// the array is still null, the original exception is rethrown.
        		if (byteBufferArray == null) {
        			memberInitializationComplete();
        			if (byteBufferArray == null) {
        				throw npe;
        			}
        			return get();
        		}
        		else {
        			// The array is set, so the exception came from the read itself and is passed
        			// on.
        			throw npe;
        		}
        	}
        }
        
        /**
         * Sets this field to the given 32bit unsigned value
         */
        public final void set(long value) {
        	try {
        		// The cast keeps only the low 32 bits, so 4294967295L is stored as the bits of -1
        		// and get() returns 4294967295 again; higher bits are lost.
        		BitConverter.putInt(byteBufferArray, memberPosition, (int)value);
        	}
        	catch (NullPointerException npe) {
        		if (byteBufferArray == null) {
        			memberInitializationComplete();
        			if (byteBufferArray == null) {
        				throw npe;
        			}
        			set(value);
        		}
        		else {
        			throw npe;
        		}
        	}
        }
        
        @Override
        public String toString() {
            return Long.toString(get());
        }

		@Override
		public void onPostInitialize() {
			// Runs only after the struct's array exists; position() then locates this member's
			// bytes in that array.
			byteBufferArray = array();
            memberPosition = position();
		}
    }
    
    /**
     * Signed 32-bit member with the same deferred array lookup as UInt32, plus conversion to and
     * from enums that implement HasValue<Integer>.
     */
    public class Int32 extends Member implements PostInitializationCallback {
        
        byte[] byteBufferArray = null;
        int memberPosition = -1;
        
        
        public Int32() {
            super(4, 32, 32);
        	registerForPostInitializationCallback(this);
        }
        
        /** Returns this int's value, interpreted as a 32bit signed int value */
        public final int get() {
        	try {
        		return BitConverter.getInt(byteBufferArray, memberPosition);
        	}
        	catch (NullPointerException npe) {
        		if (byteBufferArray == null) {
        			memberInitializationComplete();
        			if (byteBufferArray == null) {
        				throw npe;
        			}
        			return get();
        		}
        		else {
        			throw npe;
        		}
        	}
        }
        
        /** Sets this int's value to the given 32bit signed value */
        public final void set(int value) {
        	try {
        		BitConverter.putInt(byteBufferArray, memberPosition, value);
        	}
	        catch (NullPointerException npe) {
	        	// Checks in the reverse order from get(), with the same effect: only a null array
	        	// triggers lazy initialization and a retry.
	        	if (byteBufferArray != null) {
	        		throw npe;
	        	}
	        	memberInitializationComplete();
	        	if (byteBufferArray == null) {
	        		throw npe;
	        	}
	        	set(value);
	        }
        }
        
        @Override
        public String toString() {
            return Integer.toString(get());
        }

		@Override
		public void onPostInitialize() {
			byteBufferArray = array();
            memberPosition = position();
		}

		public <E extends Enum<E> & HasValue<Integer>> void set(E value) {
			if (value == null) {
				// The explicit check gives a clear message instead of failing inside
				// value.value().
				throw new NullPointerException("Int32.set(value) must not be null.");
			}
			set(value.value().intValue());
		}
		
		public <E extends Enum<E> & HasValue<Integer>> E get(Class<E> enumType) {
			// Maps the stored int back to a constant of enumType through that type's helper.
			EnumWithValueHelper<Integer,E> helper = EnumWithValueHelper.getHelper(enumType);
			return helper.valueToEnum(this.get());
		}
    }
    
    /**
     * Signed 16-bit member using the same deferred array lookup.
     */
    public class Int16 extends Member implements PostInitializationCallback {
        
        byte[] byteBufferArray = null;
        int memberPosition = -1;
        
        
        public Int16() {
            super(2, 16, 16);
        	registerForPostInitializationCallback(this);
        }
        
        /** Returns this short's value, interpreted as a 16bit signed short value */
        public final short get() {
        	try {
        		return BitConverter.getShort(byteBufferArray, memberPosition);
        	}
        	catch (NullPointerException npe) {
        		if (byteBufferArray == null) {
        			memberInitializationComplete();
        			if (byteBufferArray == null) {
        				throw npe;
        			}
        			return get();
        		}
        		else {
        			throw npe;
        		}
        	}
        }
        
        /** Sets this short's value to the given 16bit signed value */
        public final void set(short value) {
	        try {
	        	BitConverter.putShort(byteBufferArray, memberPosition, value);
	        }
	        catch (NullPointerException npe) {
	        	if (byteBufferArray != null) {
	        		throw npe;
	        	}
	        	memberInitializationComplete();
	        	if (byteBufferArray == null) {
	        		throw npe;
	        	}
	        	set(value);
	        }
        }
        
        @Override
        public String toString() {
            return Integer.toString(get());
        }

		@Override
		public void onPostInitialize() {
			byteBufferArray = array();
            memberPosition = position();
		}
    }
    
    /**
     * Single signed byte, read and written by direct array indexing, with the same lazy
     * initialization on a null array.
     */
    public class Int8 extends Member implements PostInitializationCallback {
        
        byte[] byteBufferArray = null;
        int memberPosition = -1;
        
        public Int8() {
            super(1, 8, 8);
            registerForPostInitializationCallback(this);
        }
        
        /** Returns this byte's value, interpreted as a 8bit signed  value */
        public final byte get() {
        	try {
	            return byteBufferArray[memberPosition];
        	}
            catch (NullPointerException npe) {
                if (null == byteBufferArray) {
                    memberInitializationComplete();
                    if (null == byteBufferArray) {
                        throw npe;
                    }
                    return get();
                }
                else {
                	throw npe;
                }
            }
        }
        
        /** Sets this byte's value to the given 8bit signed value */
        public final void set(byte value) {
            try {
                byteBufferArray[memberPosition] = value;
            }
            catch (NullPointerException npe) {
            	if (null != byteBufferArray) {
                    throw npe;
            	}
            	memberInitializationComplete();
            	if (null == byteBufferArray) {
            		throw npe;
            	}
            	set(value);
            }
        }
        
        /** Set the value based on the given boolean: false=0 true=1 */
        public final void set(boolean value) {
        	set((byte) (value ? 1 : 0));
        }
        
        /** Return false if the value is 0. return true if the value is non-zero */
        public final boolean getBoolean() {
        	// Any nonzero byte, including a negative one, reads as true.
        	return get() != 0;
        }
        
        @Override
        public String toString() {
            return Integer.toString(get());
        }

		@Override
		public void onPostInitialize() {
			byteBufferArray = array();
            memberPosition = position();
		}
    }
    
    /**
     * Exposes an enum constant stored as a signed int in an Int32 member that it creates itself.
     */
    public class EnumWithInt32Value<E extends Enum<E> & HasValue<Integer>> extends Member {
        private final Int32 _value;
        private final EnumWithValueHelper<Integer,E> _helper;
        
        public EnumWithInt32Value(Class<E> e) {
            this(e, 32);
        }
        
        public EnumWithInt32Value(Class<E> e, int nbrOfBits) {
            super(1, 0, 0);
            // Building the Int32 here registers its callback with the enclosing struct like any
            // other member.
            this._value = new Int32();
            this._helper = EnumWithValueHelper.getHelper(e);
        }
        
        public E get() {
            return _helper.valueToEnum(_value.get());
        }
        
        public void set(E e) {
            // e must be non-null; its value() is written through the Int32.
            _value.set(e.value().intValue());
        }
        
        @Override
        public String toString() {
            // Falls back to the class name when get() yields null.
            E e = get();
            if (e != null) {
                return e.toString() + "(" + Integer.toString(e.value()) + ")";
            }
            else {
                return getClass().getSimpleName() + "<null>";
            }
        }
    }
    
    /**
     * Same as EnumWithInt32Value, but the value is stored in a 16-bit Int16.
     */
    public class EnumWithInt16Value<E extends Enum<E> & HasValue<Short>> extends Member {
        private final Int16 _value;
        private final EnumWithValueHelper<Short,E> _helper;
        
        public EnumWithInt16Value(Class<E> e) {
            super(1, 0, 0);
            this._value = new Int16();
            this._helper = EnumWithValueHelper.getHelper(e);
        }
        
        public E get() {
        	return _helper.valueToEnum(_value.get());
        }
        
        public void set(E e) {
            _value.set(e.value());
        }
        
        @Override
        public String toString() {
            E e = get();
            if (e != null) {
                return e.toString() + "(" + Short.toString(e.value()) + ")";
            }
            else {
                return getClass().getSimpleName() + "<null>";
            }
        }
    }
    
    @SuppressWarnings("unchecked")
	@Override
    protected <M extends Struct.Member> void fillArray(M[] arrayMember) {
    	// The array's runtime component type picks which member type to create; only null slots
    	// are filled, and each new member registers its callback in its constructor.
    	Class<?> arrayComponentClass = arrayMember.getClass().getComponentType();
    	if (arrayComponentClass == SossStruct.UInt32.class) {
    		for (int i = 0; i < arrayMember.length; i++) {
    			if (arrayMember[i] == null) {
    				arrayMember[i] = (M)new UInt32();
    			}
    		}
    	}
    	else if (arrayComponentClass == SossStruct.Int32.class) {
    		for (int i = 0; i < arrayMember.length; i++) {
    			if (arrayMember[i] == null) {
    				arrayMember[i] = (M)new Int32();
    			}
    		}
    	}
    	else if (arrayComponentClass == SossStruct.Int16.class) {
    		for (int i = 0; i < arrayMember.length; i++) {
    			if (arrayMember[i] == null) {
    				arrayMember[i] = (M)new Int16();
    			}
    		}    		
    	}
    	else if (arrayComponentClass == SossStruct.Int8.class) {
    		for (int i = 0; i < arrayMember.length; i++) {
    			if (arrayMember[i] == null) {
    				arrayMember[i] = (M)new Int8();
    			}
    		}
    	}
    	else {
    		// other member types are filled by the base class
    		super.fillArray(arrayMember);
    	}
    }
}

package com.gallenia.soss.client;

import com.gallenia.soss.client.util.BitConverter;
import com.gallenia.soss.client.util.StringUtils;

import java.io.DataInputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.UUID;

/**
 * Represents a key identifying stored data in a StateServer cache or pool.
 */
public class StateServerKey implements Serializable, Externalizable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Set only by the int-array/UUID constructor. It takes part in equals, hashCode and
	 * serialization.
	 */
	private static final int FLAGS_EXT_KEY = 2;
	
	/**
	 * Once setDefaultAppId has run, getDefaultAppId no longer registers app 0 for events.
	 */
	private static boolean _defaultAppIdInitialized = false;
	private static int _defaultAppId = 0;
	private static final int _defaultFlagValues = 0;

	private static final AppNameManager _appNameManager = new AppNameManager();
	
	private int _appId;
	private byte[] _bytes;
	private String _displayValue = null;
	private boolean _hasKeyString;
	private int _flagValues = _defaultFlagValues;
	private String _keyString = null;

	/**
	 * Constructs a new StateServerKey with the specified app id, an array of 
	 * four integers and an UUID.
	 * 
	 * The join of the integer array and UUID must be unique.
	 * 
	 * @param appId - the application id.
	 * @param ints - an array of four 32bit integers, encoded in a 16-byte long value. 
	 * @param uuid - a UUID.
	 * 
	 * @throws IllegalArgumentException if an appId is not in the allowed range.
	 */
	public StateServerKey(int appId, int[] ints, UUID uuid) throws StateServerException
	{
		if (!isAppIdValid(appId))
		{
			throw new IllegalArgumentException("appId must be non-negative and less than 268435455");
		}

		// Fixed 32-byte key. The four ints fill bytes 0-15, and UUID bytes are copied starting at
		// offset 16.
		_bytes = new byte[32];

		if (uuid != null)
		{
			_flagValues = FLAGS_EXT_KEY;
			byte [] uuidBytes = BitConverter.getBytes(uuid);

			System.arraycopy(uuidBytes, 0, _bytes, 16, 16);
		}

		// ints must hold at least four elements; extra elements are ignored.
		for (int i=0;i < 4; i++)
		{
			byte [] intBytes = BitConverter.getBytes(ints[i]);
			System.arraycopy(intBytes, 0, _bytes, i*4, 4);
		}
		_appId = appId;
	}
	
	/**
	 * Constructs a new StateServerKey with the specified UUID.
	 * 
	 * @param uniqueId - a UUID.
	 */
	public StateServerKey(UUID uniqueId) throws StateServerException
	{
		if (uniqueId == null) throw new NullPointerException("uniqueId must not be null.");
		
		_bytes = BitConverter.getBytes(uniqueId);
		_appId = getDefaultAppId();
	}

	/**
	 * Constructs a new StateServerKey with the specified array of bytes.
	 * 
	 * @param keyValue - a key value represented as array of bytes with maximum size of 32 bytes.
	 */
	public StateServerKey(byte[] keyValue) throws StateServerException
	{
		if (keyValue == null) throw new NullPointerException("keyValue must not be null. ");

		if (keyValue.length == 0 || keyValue.length > 32)
			throw new IllegalArgumentException("bytes must have length greater than 0 and less or equal to 32");
		
		// Copies the input, so later changes to the caller's array do not alter this key.
		_bytes = new byte[keyValue.length];
		System.arraycopy(keyValue,0, _bytes, 0, keyValue.length);
		_appId = getDefaultAppId();
	}
	
	/**
	 * Constructs a new StateServerKey with the specified array of bytes and 
	 * the string value.
	 * 
	 * @param keyValue - a uniqueIdentifier represented as array of bytes with maximum size of 32 bytes.
	 * @param displayString - an optional string value representing the key.
	 */
	public StateServerKey(byte[] keyValue, String displayString) throws StateServerException
	{
		this(keyValue);
		// The display string only affects toString; equals and hashCode ignore it.
		_displayValue = displayString;
	}

	/**
	 * Constructs a new StateServerKey with the specified application name, 
	 * array of bytes and the display value.
	 * 
	 * @param appName - a string value representing the application name.
	 * @param uniqueIdentifier - an uniqueIdentifier represented as array of bytes.
	 * @param displayValue - an optional string value representing the key.
	 */
	public StateServerKey(String appName, byte[] uniqueIdentifier, String displayValue) throws StateServerException
	{
		this(uniqueIdentifier, displayValue);

		// Replaces the default app id set by the delegated constructor. That call has already run
		// getDefaultAppId, so app 0 may be registered for events. Unlike appNameToId, this path
		// does not register the named app.
		_appId = _appNameManager.Sosslib_register_appname(appName);
	}

	/**
	 * Constructs a new StateServerKey with the specified application identifier,
	 * array of bytes and the display value.
	 * 
	 * @param appId - the application id.
	 * @param uniqueIdentifier - an uniqueIdentifier represented as array of bytes.
	 * @param displayString - an optional string value representing the key.
	 * 
	 * @throws IllegalArgumentException if an appId is not in the allowed range.
	 */
	public StateServerKey(int appId, byte[] uniqueIdentifier, String displayString) throws StateServerException
	{
		this(uniqueIdentifier, displayString);
		
		if (!isAppIdValid(appId))
		{
			throw new IllegalArgumentException("appId must be non-negative and less than 268435455");
		}
		_appId = appId;
	}

	public StateServerKey(StateServerKeyAdapter stateServerKeyAdapter) throws StateServerException
	{
		if (stateServerKeyAdapter == null) throw new NullPointerException("adapter must not be null.");

		InputStream stream = stateServerKeyAdapter.getKeyByteStream();

    	try {
    		// The key length comes from available(), so the stream must report its full 1-32 bytes
    		// up front.
    		int availableBytes = stream.available();
			if (availableBytes > 0 && availableBytes <=32)
			{
				
				_bytes = new byte[availableBytes];
				new DataInputStream(stream).readFully(_bytes);
			} 
			else throw new IllegalArgumentException("adapter.getKeyByteStream() must a stream of bytes of length greater than 0 and less or equal to 32");
    	} catch (IOException e) {
			throw new IllegalArgumentException("unable to read key byte stream", e);
		} finally {
			try { stream.close(); } catch (IOException e) { }
		}
		
		String appName = stateServerKeyAdapter.getAppName();
		
		// An app name takes precedence over getAppId. The name is resolved and registered for
		// event callbacks.
		if (appName != null)
			_appId = appNameToId(appName);
		else 
		{
			_appId = stateServerKeyAdapter.getAppId();
			if (!isAppIdValid(_appId)) throw new IllegalArgumentException("appId must be non-negative and less than 268435455");
		}
		
		_displayValue = stateServerKeyAdapter.getDisplayString();
		_hasKeyString = stateServerKeyAdapter.hasKeyString();
	}
	
	/**
	 * Constructor for de-serialization routines.
	 */
	public StateServerKey()
	{
		_bytes = null;
		// Placeholder values until readExternal fills them; -1 fails isAppIdValid.
		_appId = -1;
	}

	/**
	 * Returns a unique application identifier for the given application name
	 * and registers it for eventing.
	 * 
	 * @param name - a string representation of the application name.
	 */
	public static int appNameToId(String name) throws StateServerException
	{
	    return appNameToId(name, true);
	}

	/**
	 * Returns a unique application identifier for the given application name.
	 * 
	 * @param name - a string representation of the application name.
	 * @param register indicate if AppId should be registered for eventing.
	 */
	public static int appNameToId(String name, boolean register) throws StateServerException
	{
	    int appId = _appNameManager.Sosslib_register_appname(name);

		// Registration is optional, so a caller can look up an id without subscribing to events.
		if (register)
	        EnsureAppIdRegisteredForEventCallbacks(appId);

	    return appId;
	}
	
	private static void EnsureAppIdRegisteredForEventCallbacks(int appId) throws StateServerException 
	{
		EventingManager.getEventingManager().register(appId);
	}
	
	private static void EnsureUnnamedAppIdRegisteredForEventCallbacks() throws StateServerException 
	{
		EventingManager.getEventingManager().register(0);
	}
	
	/**
     * Gets the default AppId used when creating StateServerKeys for un-named applications.
     */
	public static int getDefaultAppId() throws StateServerException
	{
		// Lazy first use: app 0 becomes the default and is registered for event callbacks, unless
		// setDefaultAppId ran earlier.
		if (!_defaultAppIdInitialized)
		{		
			setDefaultAppId(0);
			EnsureUnnamedAppIdRegisteredForEventCallbacks();
			_defaultAppIdInitialized = true;
		}
		return _defaultAppId;
	}
	
	/**
     * Sets the default AppId used when creating StateServerKeys for un-named applications.
     * <br><br>
     * If unset, default appId is 0, representing an "un-named" application.
     * 
     * @param defaultAppId an application ID to use as the default for un-named applications.
     */
	public static void setDefaultAppId(int defaultAppId)
	{
		_defaultAppIdInitialized = true;
		_defaultAppId = defaultAppId;
	}
		
	/**
	 * Unregisters the application id from event callbacks.
	 *  
	 * @param id The app id to unregister.
	 */
	public static void unregisterForEvents(int id) throws StateServerException
	{
		EventingManager.getEventingManager().unregister(id);
	}
	
	/**
	 * Unregisters the application from event callbacks.
	 * This is a shortcut of the double-step conversion from {@link	 
	 * StateServerKey#appNameToId(String)} to {@link StateServerKey#unregisterForEvents(int)}.
	 * 
	 * @param name The app name to unregister.
	 */
	public static void unregisterForEvents(String name) throws StateServerException
	{
		// appNameToId(name) registers the name for events before it is unregistered here.
		unregisterForEvents(appNameToId(name));
	}
	
	/**
	 * Equality comparison operator.
	 * 
	 * @return true if all internal fields are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		
		StateServerKey other = (StateServerKey) obj;
		// Display value and key string take no part in equality.
		if (_appId != other._appId)
			return false;
		if (_flagValues != other._flagValues)
			return false;

		if (_bytes == null)
		{
			if (other._bytes != null)
			{
				return false;
			} else return true;
		}

		// Bit 0x01 marks that this key ran out of bytes and bit 0x02 that the other did. Both set
		// means both are past their end, so the rest is all zero.
		int nullCheck = 0;

		// Keys are compared as if zero-padded to 32 bytes, so {1,2} equals {1,2,0}.
		for (int index = 0; index < 32; index++)
		{
			byte oneByte;
			if (index < _bytes.length)
			{
				oneByte = _bytes[index];
			} else
			{
				oneByte = (byte)0;
				nullCheck |= 0x01;
			}

			byte otherByte;
			if (index < other._bytes.length)
			{
				otherByte = other._bytes[index];
			} else
			{
				otherByte = (byte)0;
				nullCheck |= 0x02;
				if (nullCheck == 0x03)
				{				// if both keys are short and identical.
					return true;
				}
			}

			if (oneByte != otherByte)
			{
				return false;
			}
		}

		return true;
	}

	/** @inheritDoc */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + _appId;
		result = prime * result + _flagValues;

		if (_bytes != null)
		{
			// Hashes the same zero-padded 32 bytes as equals, so {1,2} and {1,2,0} get the same
			// hash.
			for (int index = 0; index < 32; index++)
			{
				result = prime * result + (index < _bytes.length? _bytes[index] : (byte)0);
			}
		}

		return result;
	}

	/**
	 * Gets the application identifier for this key.
	 */
	public int getAppId() 
	{
		return _appId;
	}
	
	/**
	 * Returns the length in bytes of this key.
	 */
	public int getKeySize() 
	{
		// _bytes is null on a default-constructed key until readExternal runs.
		return _bytes.length;
	}

	/**
	 * Returns the representation of this key as an array of bytes.
	 */
	public byte[] toByteArray() 
	{
		// Returns a copy, so callers cannot change the key's bytes.
		byte[] copy = new byte[_bytes.length];
		System.arraycopy(_bytes, 0, copy, 0, _bytes.length);
		
		return copy;
	}

	/**
	 * Copies a subset of this key to the specified destination array of bytes based on 
	 * the specified source, destination, and length parameters.
	 * 
	 * @param source -  index of the starting position in the key
	 * @param dest - array of bytes to copy the key to.
	 * @param destStart - index of the starting position in destination
	 * @param length - number of elements to copy.
	 */
	public void copyBytesTo(int source, byte[] dest, int destStart, int length)
	{
		// Throws IndexOutOfBoundsException if the ranges fall outside either array.
		System.arraycopy(_bytes, source, dest, destStart, length);
	}

	static StateServerKey fromStream(ObjectInput input) throws IOException, ClassNotFoundException
	{
		StateServerKey result = new StateServerKey();

		result.readExternal(input);

		return result;
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException 
	{
		// Field order must match writeExternal: appId, flags, length, bytes. The display value and
		// key string are not serialized.
		_appId = input.readInt();
		_flagValues = input.readInt();

		int length = input.readInt();
		// A length of 0 is accepted here, although the byte-array constructors reject empty keys.
		if (length < 0 || length > 32)
			throw new IOException("key length must be between 0 and 32 bytes, was " + length);
		_bytes = new byte[length];

		input.readFully(_bytes);
	}

	public void writeExternal(ObjectOutput output) throws IOException 
	{
		output.writeInt(_appId);
		output.writeInt(_flagValues);
		output.writeInt(_bytes.length);

		output.write(_bytes);
	}
	
	/**
	 * Get a string based representation of this key.  Will use
     * displayString if available, uniqueIdentifier otherwise converted to a hex string.
	 * If an appId is associated with an app name, the name is also part of the returned string.
	 */	
	public String toString()
	{
		String appName;
		
		// Id 0 is always shown as unnamed, whatever the default app id is.
		if (_appId == 0)
		{
			appName = "<unnamed application>";
		} 
		else 
		{
			appName = _appNameManager.getAppName(_appId);
			
			if (appName == null)
			{
				appName = "<" + Integer.toString(_appId) + ">";
			}
		}
		
		if (_displayValue != null)
		{
			return appName + "[" + _displayValue + "]";
		} 
		else 
		{
			return appName + "[" + StringUtils.toHexString(_bytes) + "]";
		}
	}

	/**
	 * Validates a soss app id.
	 */
	public static boolean isAppIdValid(int appId)
	{
		boolean appIdValid;

		// Valid ids run from 0 to 268435454, that is (1 << 28) - 2. The values 0x30000000 and
		// 0x40000000 are also allowed, as is any id whose top four bits are 0x5, such as
		// 0x50000001.
		if (appId >= (1 << 28) - 1 || appId < 0)
		{
			appIdValid = false;

			if (appId == 0x30000000 || appId == 0x40000000)
			{
				appIdValid = true;
			} else if ((appId & 0xf0000000) == 0x50000000)
			{
				appIdValid = true;
			}
		} else
		{
			appIdValid = true;
		}

		return appIdValid;
	}

	public String getKeyString() throws StateServerException
    {
        // The cache is consulted only when a key string is known to exist, and the result is kept.
        if (_keyString == null && _hasKeyString)
        {
            _keyString = KeystringCache.getInstance().get(this);
        }
        return _keyString;
    }

    public void setKeyString(String keyString)
    {
        // A null keyString throws NullPointerException here.
        if (keyString.length()==0)
        {
            throw new IllegalArgumentException("Keystring cannot be zero length");
        }
        _keyString = keyString;
        _hasKeyString = true;
        // The cache is keyed by this key, so keys that compare equal share the entry.
        KeystringCache.getInstance().add(this, keyString);
    }

    public boolean hasKeyString()
    {
        return _hasKeyString;
    }
}

package com.gallenia.soss.client.da;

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
 * Uniquely identifies a grid object.
 *
 */
public class StateServerKey implements Serializable, Externalizable {
    /**
     * Externalizable, so the stream format is set by writeExternal and readExternal; keep this
     * value so existing streams still match.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Set in _flagValues when an extObjId is supplied. It takes part in equals, hashCode and the
     * serialized form.
     */
    private static final int FLAGS_EXT_KEY = 2;
    /**
     * Stays false until getDefaultAppId or setDefaultAppId first runs.
     */
    private static boolean _defaultAppIdInitialized = false;
    private static int _defaultAppId = 0;
    private static final int _defaultFlagValues = 0;
    private static final AppNameManager _appNameManager = new AppNameManager();
    private int _appId;
    private byte[] _bytes;
    private String _displayValue = null;
    private boolean _hasKeyString;
    /**
     * Hashing is on unless the adapter constructor or setUseKeyHashing turns it off.
     */
    private boolean _useKeyHashing = true;
    private boolean _chunkObject = false;

    private int _flagValues = _defaultFlagValues;

    private String _keyString = null;

    /**
     * Creates a key with the specified appId and object identifier.
     *
     * @param appId    The ID of application that owns the new state server key.
     * @param objId32  Four integers forming the object identifier.
     * @param extObjId Null or a custom distribution UUID
     * @throws com.gallenia.soss.client.da.StateServerException
     *
     */
    public StateServerKey(int appId, int[] objId32, UUID extObjId) throws StateServerException {
        if (!isAppIdValid(appId)) {
            throw new IllegalArgumentException("appId must be non-negative and less than 268435455");
        }
        // This key is always 32 bytes. Bytes 0-15 come from the four ints, 4 bytes each; for
        // example objId32[2] lands at offsets 8-11. objId32 needs at least four elements.
        _bytes = new byte[32];
        if (extObjId != null) {
            _flagValues = FLAGS_EXT_KEY;
            System.arraycopy(BitConverter.getBytes(extObjId), 0, _bytes, 16, 16);
        }
        for (int i = 0; i < 4; i++) {
            System.arraycopy(BitConverter.getBytes(objId32[i]), 0, _bytes, 4 * i, 4);
        }

        _appId = appId;
    }

    /**
     * Instantiates a new object reference for a GUID identifier.
     *
     * @param uniqueId Unique GUID associated with a state server object.
     * @throws StateServerException
     */
    public StateServerKey(UUID uniqueId) throws StateServerException {
        if (uniqueId == null) {
            throw new NullPointerException("uniqueId must not be null.");
        }
        // The key bytes are the UUID's byte form, and the app ID is the process default.
        _bytes = BitConverter.getBytes(uniqueId);
        _appId = getDefaultAppId();
    }

    /**
     * Creates a key with the specified array of bytes. Uses default app-id.
     *
     * @param keyValue Byte array representation of object identifier in the grid.
     * @throws StateServerException
     */
    public StateServerKey(byte[] keyValue) throws StateServerException {
        this(keyValue, null);
    }

    /**
     * Creates a new object reference for application object identifier by bytes. Uses default app-id.
     *
     * @param keyValue     Byte array representation of object identifier in the grid.
     * @param displayValue Optional display value for server management tools.
     * @throws StateServerException
     */
    public StateServerKey(byte[] keyValue, String displayValue) throws StateServerException {
        this(getDefaultAppId(), keyValue, displayValue);
    }

    /**
     * Creates a new object reference for application object identifier by string.
     *
     * @param appName      String identifier for application namespace.
     * @param keyValue     Byte array representation of object identifier in the grid.
     * @param displayValue Optional display value for server management tools.
     * @throws StateServerException
     */
    public StateServerKey(String appName, byte[] keyValue, String displayValue) throws StateServerException {
        // The delegated constructor first sets the default app ID, initializing it to 0 on first
        // use. That value is then replaced by the ID registered for appName.
        this(keyValue, displayValue);
        _appId = _appNameManager.Sosslib_register_appname(appName);
    }

    /**
     * Creates a new object reference for application object identifier by integer.
     *
     * @param appId        ID of application that owns state server objects with this key.
     * @param keyValue     Byte array representation of object identifier in the grid.
     * @param displayValue Optional display value for server management tools.
     * @throws StateServerException
     */
    public StateServerKey(int appId, byte[] keyValue, String displayValue) throws StateServerException {
        if (keyValue == null) {
            throw new NullPointerException("keyValue must not be null. ");
        }
        if (keyValue.length == 0 || keyValue.length > 32) {
            throw new IllegalArgumentException("bytes must have length greater than 0 and less or equal to 32");
        }
        // Copied so that later changes to the caller's array cannot alter this key. The length is
        // 1 to 32.
        _bytes = new byte[keyValue.length];
        System.arraycopy(keyValue, 0, _bytes, 0, keyValue.length);
        if (!isAppIdValid(appId)) {
            throw new IllegalArgumentException("appId must be non-negative and less than 268435455");
        }

        _appId = appId;
        _displayValue = displayValue;
    }

    /**
     * Creates a new object reference for application object identifier from a user-provided adapter.
     *
     * @param adapter User-provided adapter.
     * @throws StateServerException
     */
    public StateServerKey(StateServerKeyAdapter adapter) throws StateServerException {
        if (adapter == null) {
            throw new NullPointerException("adapter must not be null.");
        }

        InputStream stream = adapter.getKeyByteStream();

        try {
            // The length comes from available(), so the stream must report its full size up front.
            // A 40-byte stream is rejected here.
            try {
                int keyLength = stream.available();
                if (keyLength <= 0 || keyLength > 32)
                    throw new IllegalArgumentException("adapter.getKeyByteStream() must a stream of bytes of length greater than 0 and less or equal to 32");
                _bytes = new byte[keyLength];
                new DataInputStream(stream).readFully(_bytes);
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("unable to read key byte stream", e);
        }

        String appName = adapter.getAppName();

        if (appName != null) {
            // If the adapter supplies a non-null app name, use it
            // and ignore the app ID:
            _appId = StateServerKey.appNameToId(appName, false);
        } else {
            // otherwise, use the app ID that the adapter supplies:
            _appId = adapter.getAppId();
            if (!isAppIdValid(_appId)) {
                throw new IllegalArgumentException("appId{" + _appId + "} must be non-negative and less than " + 268435455);
            }
        }

        _displayValue = adapter.getDisplayString();
        // Only the flag is kept here; the keystring itself is fetched lazily by getKeyString.
        _hasKeyString = adapter.hasKeyString();
        _useKeyHashing = adapter.useKeyHashing();
        _chunkObject = adapter.isChunkObject();
    }

    /**
     * Creates an empty state server object identifier, to be filled by readExternal.
     */
    public StateServerKey() {
        // Placeholder state: no bytes and app ID -1 until readExternal fills them.
        _bytes = null;
        _appId = -1;
    }

    /**
     * Returns the integer representation of application namespace identified by a string.
     *
     * @param appName String identifier for application namespace.
     * @return Integer ID registered for application namespace.
     * @throws StateServerException
     */
    public static int appNameToId(String appName) throws StateServerException {
        return appNameToId(appName, true);
    }

    /**
     * Returns the integer representation of application namespace identified by a string.  Optionally
     * enables client application to receive administration event callbacks.
     *
     * @param appName           String identifier for application namespace.
     * @param registerForEvents True if calling application should receive state server administration events.
     * @return Integer ID registered for application namespace.
     * @throws StateServerException
     */
    public static int appNameToId(String appName, boolean registerForEvents) throws StateServerException {
        // The one-argument overload passes true, so it also subscribes to events.
        int appId = _appNameManager.Sosslib_register_appname(appName);
        if (registerForEvents)
            EnsureAppIdRegisteredForEventCallbacks(appId);
        return appId;
    }

    /**
     * Arranges for subscription to administration events for a specified appID.
     *
     * @param appId Application identifier.
     * @throws StateServerException
     */
    private static void EnsureAppIdRegisteredForEventCallbacks(int appId) throws StateServerException {
        EventingManager.getEventingManager().register(appId);
    }

    /**
     * Arranges for subscription to administration events for the "unnamed" application namespace.
     *
     * @throws StateServerException
     */
    private static void EnsureUnnamedAppIdRegisteredForEventCallbacks() throws StateServerException {
        EventingManager.getEventingManager().register(0);
    }

    /**
     * Retrieves the default application ID for the application.
     *
     * @return The appId to use as a default for grid objects.
     * @throws StateServerException
     */
    public static synchronized int getDefaultAppId() throws StateServerException {
        // The first call fixes the default at 0 unless setDefaultAppId ran earlier.
        if (!_defaultAppIdInitialized) {
            setDefaultAppId(0);
            _defaultAppIdInitialized = true;
        }

        return _defaultAppId;
    }

    /**
     * Establishes a new application ID to be used as a default for creation of new grid objects.
     *
     * @param defaultAppId The appId to use as a default for grid objects.
     */
    public static synchronized void setDefaultAppId(int defaultAppId) {
        // Marks the default as initialized so a later getDefaultAppId does not reset it to 0.
        _defaultAppIdInitialized = true;
        _defaultAppId = defaultAppId;
    }

    public static void unregisterForEvents(int appId) throws StateServerException {
        EventingManager.getEventingManager().unregister(appId);
    }

    public static void unregisterForEvents(String appName) throws StateServerException {
        // Resolves the name without subscribing, then unsubscribes that ID.
        unregisterForEvents(StateServerKey.appNameToId(appName, false));
    }

    /**
     * Compares some other object with this key for equality.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        StateServerKey other = (StateServerKey) obj;
        if (_appId != other._appId) {
            return false;
        }
        if (_flagValues != other._flagValues) {
            return false;
        }
        if (_bytes == null) {
            return other._bytes == null;
        }
        // Bytes are compared as if zero-padded to 32, so {1,2} equals {1,2,0,0}. Bit 1 of done
        // means this key ran out; bit 2 means the other did.
        int done = 0;
        for (int i = 0; i < 32; i++) {
            byte thisElement;
            if (i < _bytes.length) {
                thisElement = _bytes[i];
            } else {
                thisElement = 0;
                done |= 1;
            }
            byte otherElement;
            if (i < other._bytes.length) {
                otherElement = other._bytes[i];
            } else {
                otherElement = 0;
                done |= 2;
                // Both keys are exhausted, so only equal zero padding remains.
                if (done == 3) {
                    return true;
                }
            }
            if (thisElement != otherElement) {
                return false;
            }
        }
        return true;
    }

    /**
     * Computes the hashcode for this StateServerKey.
     */
    @Override
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        // Uses the same fields and the same zero padding as equals, so equal keys hash alike. The
        // display value, keystring, hashing and chunk settings are ignored by both.
        result = PRIME * result + _appId;
        result = PRIME * result + _flagValues;
        if (_bytes != null) {
            for (int i = 0; i < 32; i++) {
                byte thisElement;
                if (i < _bytes.length) {
                    thisElement = _bytes[i];
                } else {
                    thisElement = 0;
                }
                result = PRIME * result + thisElement;
            }
        }
        return result;
    }

    /**
     * Returns application ID associated key.
     *
     * @return The application ID for this grid object.
     */
    public int getAppId() {
        return _appId;
    }

    public int getKeySize() {
        return _bytes.length;
    }

    /**
     * @return Returns a clone of the identity represented by this object.
     */
    public byte[] toByteArray() {
        // Returns a copy, so callers cannot change this key's identity.
        byte[] clonedBytes = new byte[_bytes.length];
        System.arraycopy(_bytes, 0, clonedBytes, 0, _bytes.length);

        return clonedBytes;
    }

    public void copyBytesTo(int srcPos, byte[] dest, int destPos, int count) {
        // Invalid ranges throw IndexOutOfBoundsException from System.arraycopy.
        System.arraycopy(_bytes, srcPos, dest, destPos, count);
    }


    static StateServerKey fromStream(ObjectInput in) throws IOException, ClassNotFoundException {
        StateServerKey stateServerKey = new StateServerKey();
        stateServerKey.readExternal(in);
        return stateServerKey;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The field order must match writeExternal: app ID, flags, length, then bytes. The display
        // value, keystring and hashing and chunk settings are not in the stream, so they keep
        // their defaults.
        _appId = in.readInt();
        _flagValues = in.readInt();
        _bytes = new byte[in.readInt()];
        in.readFully(_bytes);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(_appId);
        out.writeInt(_flagValues);
        out.writeInt(_bytes.length);
        out.write(_bytes);
    }

    /**
     * Returns a string representation of state server key.
     */
    @Override
    public String toString() {
        String appName;
        if (_appId == 0) {
            appName = "<unnamed application>";
        } else if (_appId == 805306369) {
            appName = "<system>";
        } else {
            appName = _appNameManager.getAppName(_appId, true);
            if (appName == null) {
                appName = "<" + Integer.toString(_appId) + ">";
            }
        }

        // Precedence is keystring, then display value, then hex bytes.
        if (_keyString != null) {
            return appName + "[" + _keyString + "]";
        }

        if (_displayValue != null) {
            return appName + "[" + _displayValue + "]";
        }

        if (_bytes != null) {
            return appName + "[" + StringUtils.toHexString(_bytes) + "]";
        }

        // Reached only when there are no bytes, for example "-1" from the no-arg constructor.
        return _appId + "";
    }

    /**
     * Returns true if appID is a valid key value.
     *
     * @param appId The application ID to validate.
     * @return True if the application ID is valid, false in which case a calling method should throw an exception.
     */
    public static boolean isAppIdValid(int appId) {
        // Ordinary IDs run from 0 to 268435454.
        if (appId < 268435455 && appId >= 0) {
            return true;
        }

        // Handle the special cases
        if (appId == 805306368
                || appId == 1073741824
                || appId == 805306372
                || appId == 805306369
                || appId == 805306373
                || appId == 805306374
                || appId == 1073741825) {
            return true;
        } else if ((appId & 0xf0000000) == 1342177280) {
            return true;
        } else if ((appId & 0xf0000000) == -1342177280) {
            return true;
        } else if ((appId & 0xf0000000) == 536870912) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns a keystring assigned by the user, null if the Keystring was not added to this StateServerKey.
     */
    public String getKeyString() throws StateServerException {
        // Loaded lazily when a keystring is known to exist but has not been fetched; the cache is
        // queried by this key.
        if (_keyString == null && _hasKeyString) {
            _keyString = KeystringCache.getInstance().get(this);
        }
        return _keyString;
    }

    /**
     * Sets keystring for this object and adds it to the keystring cache.
     */
    public void setKeyString(String keyString) {
        // A null keyString throws NullPointerException. An empty one is rejected before any state
        // changes.
        if (keyString.length() == 0) {
            throw new IllegalArgumentException("Keystring cannot be zero length");
        }
        _keyString = keyString;
        _hasKeyString = true;
        KeystringCache.getInstance().add(this, keyString);
    }

    /**
     * Returns whether or not this key has an associated keystring.
     */
    public boolean hasKeyString() {
        return _hasKeyString;
    }

    /**
     * True if hashing of this key is used.
     */
    public boolean useKeyHashing() {
        return _useKeyHashing;
    }

    /**
     * Enables or disables hashing of this key.
     */
    public void setUseKeyHashing(boolean keyHashing) {
        _useKeyHashing = keyHashing;
    }

    /**
     * True if this key identifies a chunked StateServer object.
     */
    public boolean isChunkObject() {
        return _chunkObject;
    }

    /**
     * Sets whether this key identifies a chunked object.
     */
    public void setChunkObject(boolean chunkObject) {
        _chunkObject = chunkObject;
    }

}

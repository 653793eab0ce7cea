/*
 * Mutable, serializable settings applied when an object is created in the cache. They cover
 * timeout and absolute-timeout flags, preemption priority, up to two parent dependencies,
 * replication, remote access, the backing-store interval and async mode, and the default coherency
 * policy. Defaults are an infinite timeout, normal priority, no parents, replication and remote
 * access allowed, no async backing store, a 240-second interval and polling coherency.
 * Range-checked setters reject bad values with IllegalArgumentException before changing any state.
 * getBackingStoreMode and setBackingStoreMode translate between BackingStoreAsyncPolicy and
 * CreateInfo.BackingStoreMode.
 */
package com.gallenia.soss.client;

import com.gallenia.soss.client.da.CreateInfo;
import com.gallenia.soss.client.da.StateServerKey;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class CreatePolicy implements Serializable {

    private static final TimeSpan _defaultBackingStoreInterval = TimeSpan.fromSeconds(240);
    /**
     * 0xFFFF minutes is 65535 minutes, about 45.5 days.
     */
    private static final TimeSpan _maxBackingStoreInterval = TimeSpan.fromMinutes(0xFFFFL);
    private static final TimeSpan _minBackingStoreInterval = TimeSpan.fromSeconds(1);

    /**
     * Field initializers run before any constructor body, so constructors that call setTimeout see
     * these defaults even though some fields are declared further down.
     */
    private TimeSpan backingStoreInterval = _defaultBackingStoreInterval;

    public TimeSpan getTimeout() {
        return timeout;
    }

    public void setTimeout(TimeSpan timeout) {

        // A null timeout fails here with NullPointerException; out-of-range values leave the
        // previous timeout in place.
        if (!timeout.between(_minTimeout, _maxTimeout)) {
            throw new IllegalArgumentException("Object timeout out of bounds");
        }
        this.timeout = timeout;
    }

    public boolean getAbsoluteTimeoutOnRead() {
        return isAbsoluteTimeoutOnRead;
    }

    public void setAbsoluteTimeoutOnRead(boolean absoluteTimeoutOnRead) {
        isAbsoluteTimeoutOnRead = absoluteTimeoutOnRead;
    }

    public boolean getAbsoluteTimeout() {
        return isAbsoluteTimeout;
    }

    public ObjectPreemptionPriority getPreemptionPriority() {
        return preemptionPriority;
    }

    public void setPreemptionPriority(ObjectPreemptionPriority preemptionPriority) {
        // Only this setter checks for null; the five-argument constructor assigns the field
        // directly.
        if (preemptionPriority == null) {
            throw new NullPointerException(
                    "Preemption priority must not be null.");
        }
        this.preemptionPriority = preemptionPriority;
    }

    public boolean getAllowReplication() {
        return allowReplication;
    }

    public void setAllowReplication(boolean allowReplication) {
        this.allowReplication = allowReplication;
    }

    public TimeSpan getBackingStoreInterval() {
        return backingStoreInterval;
    }

    public void setBackingStoreInterval(TimeSpan backingStoreInterval) {

        // Accepts 1 second up to 65535 minutes, or exactly INFINITE_TIMEOUT, the one value outside
        // that range allowed.
        if (!backingStoreInterval.between(_minBackingStoreInterval, _maxBackingStoreInterval) && !TimeSpan.INFINITE_TIMEOUT.equals(backingStoreInterval)) {
            throw new IllegalArgumentException("BackingStore interval out of bounds" + backingStoreInterval.getSeconds());
        }
        this.backingStoreInterval = backingStoreInterval;
    }

    public BackingStoreAsyncPolicy getBackingStoreAsyncPolicy() {
        return backingStoreAsyncPolicy;
    }

    /**
     * No null check; a null policy makes a later getBackingStoreMode throw NullPointerException
     * from its switch.
     */
    public void setBackingStoreAsyncPolicy(BackingStoreAsyncPolicy asyncPolicy) {
        backingStoreAsyncPolicy = asyncPolicy;
    }

    /**
     * Maximum number of items that can specified as parent dependencies.
     */
    public static final int MaxDependencies = 2;

    /**
     * A null collection leaves the current parents unchanged rather than clearing them. All items
     * are checked before assignment, so a rejected call keeps the old set. For example, three keys
     * throw because MaxDependencies is 2, and a 20-byte array throws because only 16 or 32 bytes
     * are allowed.
     */
    public void setParents(Collection<?> parents) {
        if (parents != null) {
            if (parents.size() > MaxDependencies) {
                throw new IllegalArgumentException("StateServer supports a maximum of" + MaxDependencies + "parent objects");
            }
            for (Object key : parents) {
                if (key == null) {
                    throw new IllegalArgumentException("Items in dependency parameter cannot be null");
                }
                if (key instanceof String) {
                    if (((String) key).length() == 0) {
                        throw new IllegalArgumentException("Cache keys cannot be zero-length strings");
                    }
                } else if (key instanceof UUID) {
                } else if (key instanceof byte[]) {
                    byte[] keyBytes = (byte[]) key;
                    if (keyBytes.length != 16) {
                        if (keyBytes.length != 32) {
                            throw new IllegalArgumentException("Invalid byte array key. Keys must be 16 or 32 bytes long");
                        }
                    }
                } else if (key instanceof CachedObjectId) {
                } else if (key instanceof StateServerKey) {
                } else {
                    throw new IllegalArgumentException("Types in the parents parameter must be of type string, Guid, byte[], CachedObjectId or StateServerKey.");
                }
            }
            // Copied into a HashSet, so duplicates collapse; byte arrays compare by identity, so
            // two arrays with equal content both stay.
            this.parents = new HashSet<Object>(parents);
        }
    }

    /**
     * Returns the internal set itself, or null when no parents were set.
     */
    public Set getParents() {
        return parents;
    }

    private static final TimeSpan _defaultTimeout = TimeSpan.INFINITE_TIMEOUT;
    /**
     * 2^22 - 1 seconds is 4194303 seconds, about 48.5 days.
     */
    private static final TimeSpan _maxTimeout = TimeSpan.fromSeconds((1L << 22) - 1L);
    private static final TimeSpan _minTimeout = TimeSpan.fromSeconds(0);

    private TimeSpan timeout = _defaultTimeout;
    private boolean isAbsoluteTimeout = false;
    private boolean isAbsoluteTimeoutOnRead = false;
    private ObjectPreemptionPriority preemptionPriority = ObjectPreemptionPriority.Normal;
    private Set<Object> parents = null;
    private boolean allowReplication = true;
    private BackingStoreAsyncPolicy backingStoreAsyncPolicy = BackingStoreAsyncPolicy.None;
    private CoherencyPolicy defaultCoherencyPolicy = new PollingCoherencyPolicy();
    private boolean allowRemoteAccess = true;

    public CreatePolicy() {
    }

    public CreatePolicy(TimeSpan timeout) {
        setTimeout(timeout);
    }

    public CreatePolicy(TimeSpan timeout, boolean isAbsoluteTimeout) {
        setTimeout(timeout);
        this.isAbsoluteTimeout = isAbsoluteTimeout;
    }

    /**
     * setParents runs last, so its validation happens after the other fields are set; a failure
     * means the object is never returned.
     */
    public CreatePolicy(TimeSpan timeout, boolean isAbsoluteTimeout, ObjectPreemptionPriority preemptionPriority, Collection parents, boolean allowReplication) {
        setTimeout(timeout);
        this.isAbsoluteTimeout = isAbsoluteTimeout;
        this.preemptionPriority = preemptionPriority;
        this.allowReplication = allowReplication;
        setParents(parents);
    }

    /* Constructors taking the timeout in minutes */

    public CreatePolicy(int timeoutMinutes) {
        this(TimeSpan.fromMinutes(timeoutMinutes));
    }

    public CreatePolicy(int timeoutMinutes, boolean isAbsoluteTimeout) {
        this(TimeSpan.fromMinutes(timeoutMinutes), isAbsoluteTimeout);
    }

    public CreatePolicy(int timeoutMinutes, boolean isAbsoluteTimeout, ObjectPreemptionPriority preemptionPriority, Object[] parents, boolean allowReplication) {
        // A null array is passed on as null so that parents stay unset instead of becoming an
        // empty list.
        this(TimeSpan.fromMinutes(timeoutMinutes), isAbsoluteTimeout, preemptionPriority, (parents!=null)?Arrays.asList(parents):null, allowReplication);
    }

    public CreateInfo.BackingStoreMode getBackingStoreMode() {
        switch (getBackingStoreAsyncPolicy()) {
            case None: return CreateInfo.BackingStoreMode.NONE;
            case WriteBehind: return CreateInfo.BackingStoreMode.WRITE_BEHIND;
            case RefreshAhead: return CreateInfo.BackingStoreMode.REFRESH_AHEAD;
            // Any value not listed maps to NONE.
            default: return CreateInfo.BackingStoreMode.NONE;
        }
    }

    public void setBackingStoreMode(CreateInfo.BackingStoreMode bsm) {
        // A null mode throws NullPointerException from the switch; there is no default branch, so
        // an unlisted mode leaves the policy unchanged.
        switch (bsm) {
            case NONE: setBackingStoreAsyncPolicy(BackingStoreAsyncPolicy.None); break;
            case WRITE_BEHIND: setBackingStoreAsyncPolicy(BackingStoreAsyncPolicy.WriteBehind); break;
            case REFRESH_AHEAD: setBackingStoreAsyncPolicy(BackingStoreAsyncPolicy.RefreshAhead); break;
        }
    }

    public void setDependencies(Object[] keys) {
        setParents((keys!=null)? Arrays.asList(keys):null);
    }

    public Object[] getDependencies() {
        // Returns an empty array rather than null when no parents are set.
        return (parents != null) ? parents.toArray() : new Object[0];
    }

    public boolean isAllowReplication() {
        return allowReplication;
    }

    public boolean isAbsoluteTimeout() {
        return isAbsoluteTimeout;
    }

    public void setAbsoluteTimeout(boolean absoluteTimeout) {
        isAbsoluteTimeout = absoluteTimeout;
    }

    public CoherencyPolicy getDefaultCoherencyPolicy() {
        return defaultCoherencyPolicy;
    }

    public void setDefaultCoherencyPolicy(CoherencyPolicy defaultCoherencyPolicy) {
        this.defaultCoherencyPolicy = defaultCoherencyPolicy;
    }

    public boolean getAllowRemoteAccess() {
        return allowRemoteAccess;
    }

    public void setAllowRemoteAccess(boolean allowRemoteAccess) {
        this.allowRemoteAccess = allowRemoteAccess;
    }

    @Override
    public String toString() {
        return "CreatePolicy{" +
                "backingStoreInterval=" + backingStoreInterval +
                ", timeout=" + timeout +
                ", isAbsoluteTimeout=" + isAbsoluteTimeout +
                ", isAbsoluteTimeoutOnRead=" + isAbsoluteTimeoutOnRead +
                ", preemptionPriority=" + preemptionPriority +
                ", parents=" + parents +
                ", allowReplication=" + allowReplication +
                ", backingStoreAsyncPolicy=" + backingStoreAsyncPolicy +
                ", defaultCoherencyPolicy=" + defaultCoherencyPolicy +
                ", allowRemoteAccess=" + allowRemoteAccess +
                '}';
    }
}

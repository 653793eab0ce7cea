package com.gallenia.soss.client;

/**
 * {@code CreateInfo} holds the settings used when an object is created.
 * <p/>
 * {@code CreateInfo} has following properties:
 * <ul>
 * <li>{@code timeout} 20 minutes by default, or another value specified in minutes or seconds.
 * <li>{@code absoluteTimeout} false by default, meaning the timeout is sliding.
 * <li>{@code dependencies} an array of at most two {@link StateServerKey}
 * instances or {@code null} (default one).
 * <li>{@code priority} one of the {@link ObjectPreemptionPriority} values,
 * {@link ObjectPreemptionPriority#Normal} is default one.
 * <li>{@code replicationAllowed} defaulted to {@code true}.
 * <li> {@code backingStoreMode} is defaulted to {@code NONE}.
 * <li> {@code backingStoreIntervalSeconds} is defaulted to 0 seconds.
 * </ul>
 *
 * @see ObjectPreemptionPriority
 * @see StateServerKey
 */
public class CreateInfo {
    /**
     * Maximum number of parent dependencies.
     */
    public static final int MaxDependencies = 2;

    /**
     * Default value for default timeout.
     */
    public static final int DefaultTimeout = 60 * 20; // 20 minutes.

    /**
     * The timeout is held in seconds. The minute setters multiply by 60, and getTimeoutMinutes
     * truncates, so setTimeoutSeconds(90) reads back as 1 minute. 0 means infinite.
     */
    private int _timeoutSeconds;
    private boolean _isAbsoluteTimeout;
    private StateServerKey[] _dependencies;
    private ObjectPreemptionPriority _preemptionPriority;
    private boolean _isReplicationAllowed;
    /**
     * The initializer keeps the mode at NONE even in constructors that skip initDefaults.
     */
    private BackingStoreMode _backingStoreMode = BackingStoreMode.NONE;
    private int _backingStoreIntervalSeconds;

    /**
     * default CreateInfo constructor.
     */
    public CreateInfo() {
        initDefaults();
    }

    /**
     * CreateInfo constructor specifying timeout in minutes.
     */
    public CreateInfo(int timeoutMinutes) {
        initDefaults();
        setTimeoutMinutes(timeoutMinutes);
    }

    /**
     * CreateInfo constructor specifying timeout in minutes, preemptionPriority, and initial dependency.
     */
    public CreateInfo(int timeoutMinutes, boolean isAbsoluteTimeout, ObjectPreemptionPriority preemptionPriority, StateServerKey[] dependencies) {
        // This constructor does not call initDefaults. The backing store interval stays at the int
        // default 0, and the mode at NONE from its initializer. The setters still validate, so a
        // bad timeout or null priority throws.
        this.setTimeoutMinutes(timeoutMinutes);
        this.setAbsoluteTimeout(isAbsoluteTimeout);
        this.setPreemptionPriority(preemptionPriority);
        this.setDependencies(dependencies);
        this.setReplicationAllowed(true);
    }

    /**
     * CreateInfo constructor specifying timeout in minutes, preemptionPriority, initial dependency, and replication mode.
     */
    public CreateInfo(int timeoutMinutes, boolean isAbsoluteTimeout, ObjectPreemptionPriority preemptionPriority, StateServerKey[] dependencies, boolean replicatable) {
        // Same as above, except the replication flag comes from the caller.
        this.setTimeoutMinutes(timeoutMinutes);
        this.setAbsoluteTimeout(isAbsoluteTimeout);
        this.setPreemptionPriority(preemptionPriority);
        this.setDependencies(dependencies);
        this.setReplicationAllowed(replicatable);
    }

    private void initDefaults() {
        _timeoutSeconds = DefaultTimeout;
        _isAbsoluteTimeout = false;
        _preemptionPriority = ObjectPreemptionPriority.Normal;
        _dependencies = null;
        _isReplicationAllowed = true;
        _backingStoreIntervalSeconds = 0;
        _backingStoreMode = BackingStoreMode.NONE;
    }

    /**
     * Whether the object may be replicated.
     *
     * @return <code>true</code> if replication is allowed
     */
    public boolean isReplicationAllowed() {
        return _isReplicationAllowed;
    }

    /**
     * Sets the replication field. Default value is {@code true}
     *
     * @param replicationAllowed {@code true} means that replication is allowed and {@code false} means that replication is not allowed
     */
    public void setReplicationAllowed(boolean replicationAllowed) {
        this._isReplicationAllowed = replicationAllowed;
    }

    /**
     * Dependency keys
     *
     * @return dependencies associated with an object or <code>null</code> if no dependencies were defined
     */
    public StateServerKey[] getDependencies() {
        return _dependencies;
    }

    /**
     * Sets dependency keys. Up to two keys are supported
     *
     * @param dependencies dependencies or <code>null</code> if there is no dependency
     */
    public void setDependencies(StateServerKey[] dependencies) {
        // Null means no dependencies. The array is kept as given, not copied, so later changes to
        // it show through getDependencies.
        if (dependencies != null && dependencies.length > CreateInfo.MaxDependencies)
            throw new IllegalArgumentException("more than " + CreateInfo.MaxDependencies + "dependency parents is not supported");
        this._dependencies = dependencies;
    }

    /**
     * Defines if the object should expire based on creation time (if {@code true}) or based on the last update
     * which grants the one of the sliding expiration (if {@code false}).
     *
     * @return <code>true</code> when this object is set to expire based on when it was created
     */
    public boolean isAbsoluteTimeout() {
        return _isAbsoluteTimeout;
    }

    /**
     * Sets the expiration approach for an object associated with this create info.
     *
     * @param sliding if set to {@code true} instructs system to expire the object based on the creation time. If set to {@code false} - based on
     *                the last update
     */
    public void setAbsoluteTimeout(boolean sliding) {
        // true makes isAbsoluteTimeout() return true: expiry counts from creation rather than the
        // last update.
        this._isAbsoluteTimeout = sliding;
    }

    /**
     * Priority within the server when the memory resource exhaustion occurs for an object associated with this create info.
     *
     * @return priority
     */
    public ObjectPreemptionPriority getPreemptionPriority() {
        return _preemptionPriority;
    }

    /**
     * Sets the preemption priority for an object associated with this create
     *
     * @param preemptionPriority preemption priority
     */
    public void setPreemptionPriority(ObjectPreemptionPriority preemptionPriority) {
        if (preemptionPriority == null) {
            throw new NullPointerException("priority must not be null.");
        }
        _preemptionPriority = preemptionPriority;
    }

    /**
     * Returns amount of minutes until the object expires.
     *
     * @return the number of minutes till the expiration of the object. Note that this value may
     *         be different from the one originally passed to the CreateInfo, since some loss of
     *         precision occurs during the internal storage of the client time.
     */
    public int getTimeoutMinutes() {
        return _timeoutSeconds / 60; //Precision is lost here!
    }

    /**
     * Sets the number of minutes until this object expires.
     *
     * @param timeoutMinutes time till expiration in minutes.
     */
    public void setTimeoutMinutes(int timeoutMinutes) {
        // 65535 minutes is 3,932,100 seconds. That is below the 0x3fffff (4,194,303) cap of
        // setTimeoutSeconds, and the product cannot overflow an int.
        if (timeoutMinutes < 0 || timeoutMinutes > 0xFFFF)
            throw new IllegalArgumentException("timeout minutes must be between 0 (infinite timeout) and "+ 0xFFFF);

        _timeoutSeconds = 60 * timeoutMinutes;
    }

    /**
     * Returns the timeout in seconds.
     */
    public int getTimeoutSeconds() {
        return _timeoutSeconds;
    }

    /**
     * Sets the timeout value in seconds. Maximum value is <code>2^22 - 1</code>.
     *
     * @param timeoutSeconds newly calculated timeout value in seconds
     */
    public void setTimeoutSeconds(int timeoutSeconds) {
        // 0x3fffff seconds is about 48.5 days. Above 65535 minutes, only this setter can express
        // the timeout.
        if (timeoutSeconds < 0 || timeoutSeconds > 0x3fffff)
            throw new IllegalArgumentException("timeout seconds must be between 0 (infinite timeout) and " + 0x3fffff);
        this._timeoutSeconds = timeoutSeconds;
    }

    public enum BackingStoreMode {
        REFRESH_AHEAD(1),
        WRITE_BEHIND(2),
        NONE(0);

        private int _value;

        BackingStoreMode(int value) {
            this._value = value;
        }

        /**
         * Values are 1, 2 and 0, narrowed to short; NONE is 0.
         */
        public short value() {
            return (short)_value;
        }
    }

    /**
     * Returns the backing store mode for an object associated with this create info.
     */
    public BackingStoreMode getBackingStoreMode() {
        return _backingStoreMode;
    }

    /**
     * Sets the backing store mode for the object associated with this create info. The backing store
     * interval is set using setBackingStoreIntervalSeconds(int).
     *
     * @param backingStoreMode backing store mode
     */
    public void setBackingStoreMode(BackingStoreMode backingStoreMode) {
        // No null check is made here, unlike setPreemptionPriority.
        this._backingStoreMode = backingStoreMode;
    }

    /**
     * Returns the backing store interval in seconds. If the value is 0 then no interval has been set.
     */
    public int getBackingStoreIntervalSeconds() {
        return _backingStoreIntervalSeconds;
    }

    /**
     * Sets the backing store interval in seconds.
     *
     * @param backingStoreIntervalSeconds backing store interval in seconds
     */
    public void setBackingStoreIntervalSeconds(int backingStoreIntervalSeconds) {
        // No range check is made; 0 is read as "no interval set".
        this._backingStoreIntervalSeconds = backingStoreIntervalSeconds;
    }
}

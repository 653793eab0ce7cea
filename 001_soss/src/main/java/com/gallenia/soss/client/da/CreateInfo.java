package com.gallenia.soss.client.da;

import com.gallenia.soss.client.CreatePolicy;
import com.gallenia.soss.client.ObjectPreemptionPriority;
import com.gallenia.soss.client.TimeSpan;

/**
 * Information specified at creation.
 */
public class CreateInfo extends CreatePolicy {
   /**
   * Backing store mode applicable for an object.
   */
  public enum BackingStoreMode {
    /**
     * The object is loaded from a backing store and refreshed from there.
     */
    REFRESH_AHEAD,

    /**
     * Updates to the object are written to the backing store.
     */
    WRITE_BEHIND,

    /**
     * There is no backing store loading or persistence for the object.
     */
    NONE,
  }

  /**
   * Constructor
   * <p>
   * Creates an instance with default settings.
   */
  public CreateInfo() {

  }

  /**
   * Constructor
   * <p>
   * Creates an instance with the given timeout.
   *
   * @param timeoutMinutes Timeout, in minutes.
   */
  public CreateInfo(int timeoutMinutes) {
    // All other settings keep the CreatePolicy defaults.
    setTimeoutMinutes(timeoutMinutes);
  }

  /**
   * Constructor
   * <p>
   * Replication is allowed.
   *
   * @param timeoutMinutes Timeout, in minutes.
   * @param isAbsoluteTimeout Absolute timeout flag.
   * @param preemptionPriority Object's pre-emption priority.
   * @param dependencies Object's dependencies.
   */
  public CreateInfo(int timeoutMinutes, boolean isAbsoluteTimeout, ObjectPreemptionPriority preemptionPriority, StateServerKey[] dependencies) {
    setTimeoutMinutes(timeoutMinutes);
    setAbsoluteTimeout(isAbsoluteTimeout);
    setPreemptionPriority(preemptionPriority);
    setDependencies(dependencies);
    // This overload always allows replication. Use the five-argument form to turn it off.
    setReplicationAllowed(true);
  }

  /**
   * Constructor
   *
   * @param timeoutMinutes        Timeout, in minutes.
   * @param isAbsoluteTimeout     Absolute timeout flag.
   * @param preemptionPriority    Object's pre-emption priority.
   * @param dependencies          Object's dependencies.
   * @param allowReplication    Allow replication flag.
   */
  public CreateInfo(int timeoutMinutes, boolean isAbsoluteTimeout, ObjectPreemptionPriority preemptionPriority, StateServerKey[] dependencies, boolean allowReplication) {
    setTimeoutMinutes(timeoutMinutes);
    setAbsoluteTimeout(isAbsoluteTimeout);
    setPreemptionPriority(preemptionPriority);
    setDependencies(dependencies);
    setReplicationAllowed(allowReplication);
  }

  /**
   * @return true if object replication is allowed.
   */
  public boolean isReplicationAllowed() {
    return getAllowReplication();
  }

  /**
   * Sets the replication flag to the given value.
   *
   * @param replicationAllowed    Allow replication flag.
   */
  public void setReplicationAllowed(boolean replicationAllowed) {
    setAllowReplication(replicationAllowed);
  }

  /**
   * Gets timeout.
   *
   * @return Timeout, in minutes.
   */
  public int getTimeoutMinutes() {
    // Whole minutes, truncated: 150 seconds gives 2.
    return getTimeout().getSeconds() / 60;
  }

  /**
   * Sets timeout.
   *
   * @param minutes the timeout to set, in minutes.
   */
  public void setTimeoutMinutes(int minutes) {
    // Minutes and seconds setters write the same single timeout, so the last call wins.
    setTimeout(TimeSpan.fromMinutes(minutes));
  }

  /**
   * Gets timeout.
   *
   * @return the timeout, in seconds.
   */
  public int getTimeoutSeconds() {
    // Reflects either setter; setTimeoutMinutes(3) reads back 180.
    return getTimeout().getSeconds();
  }

  /**
   * Sets the  timeout.
   *
   * @param seconds the timeout to set, in seconds.
   */
  public void setTimeoutSeconds(int seconds) {
    setTimeout(TimeSpan.fromSeconds(seconds));
  }

  /**
   * Gets the backing store interval in seconds.
   *
   * @return the backing store interval, in seconds.
   */
  public int getBackingStoreIntervalSeconds() {
    return getBackingStoreInterval().getSeconds();
  }

  /**
   * Sets the backing store interval.
   *
   * @param _backingStoreIntervalSeconds
   *            the backing store interval to set, in seconds.
   */
  public void setBackingStoreIntervalSeconds(
          int _backingStoreIntervalSeconds) {
    // Stored as a TimeSpan and read back by getBackingStoreIntervalSeconds.
    setBackingStoreInterval(TimeSpan.fromSeconds(_backingStoreIntervalSeconds));
  }



}

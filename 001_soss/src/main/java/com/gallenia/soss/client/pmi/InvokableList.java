/*
 * Keeps one shared record in the state server under a fixed system key. The record lists invokable
 * class names by index and, for each app id, the custom serializer class and object class
 * registered for it. registerInvokable reads the record under a lock, appends the class name and
 * records the caller's current serializer for the app id, then writes back only when something
 * changed. getInvokableList reads the same record, which lets a process turn an index back into a
 * class name and install the recorded serializer for an app id.
 */
package com.gallenia.soss.client.pmi;

import com.gallenia.soss.client.CustomSerializer;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.messaging.StatusCodes;
import com.gallenia.soss.client.util.CustomSerializerMap;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Class keeping track of registered invokables and their custom serializers.
 *
 */
public class InvokableList implements Serializable {

  private static final long serialVersionUID = 1L;
  // System constants.

  static final int SOSSLIB_SYSTEM_APP_ID = 0x30000000;
  static final int MGTI_OBJID_INVOKE_DELEGATES = 0xBDBD1919;
  static final int MGTI_OBJID_JAVA_DELEGATES = 0x00000002;

  // List of invokable classes;
  private LinkedList<String> invokables = new LinkedList<>();
  /**
   * Null values are stored for app ids that had no serializer when registered.
   */
  private Map<Integer, Class<? extends CustomSerializer>> customSerializersToAppId = new HashMap<>();
  private Map<Integer, Class> objectTypesToAppId = new HashMap<>();
  /**
   * App ids whose serializer this instance has already installed; only app ids with a recorded
   * class are added.
   */
  private Set<Integer> alreadyAppliedCustomSerializerToAppId = new HashSet<>();

  // Package-private constructor
  InvokableList() {
  }

  /**
   * Passed as the default when the shared record does not exist yet.
   */
  private static final InvokableList EMPTY_LIST = new InvokableList();

  /**
   * Registers invokable class
   *
   * @param invokableClassName full class name
   * @return index of the class in the list
   * @throws StateServerException if the list cannot be read or stored
   */
  public static int registerInvokable(int appId, String invokableClassName) throws StateServerException {
    try {
      boolean objectChanged = false;
      // The same fixed key for every caller, so all registrations share one record.
      StateServerKey key = new StateServerKey(InvokableList.SOSSLIB_SYSTEM_APP_ID, new int[]{InvokableList.MGTI_OBJID_INVOKE_DELEGATES, InvokableList.MGTI_OBJID_JAVA_DELEGATES, 0, 0}, null);
      ConcurrentAccessedObjectsHelper hlp = new ConcurrentAccessedObjectsHelper(key, true, null);
      InvokableList list = (InvokableList) hlp.getOrCreateObject(true, EMPTY_LIST);
      // Serializer currently installed in this process for appId, or null.
      CustomSerializer currentCustomSerializer = CustomSerializerMap.getInstance().get(appId);
      Class<? extends CustomSerializer> currentCustomSerializerClass = (currentCustomSerializer == null ? null : currentCustomSerializer.getClass());
      Class currentObjectType = (currentCustomSerializer == null ? null : currentCustomSerializer.getObjectClass());

      // objectsEqual treats two nulls as equal, so an app id registered again without a serializer
      // does not trigger a write.
      if (!objectsEqual(list.customSerializersToAppId.get(appId), currentCustomSerializerClass) ||
              !objectsEqual(list.objectTypesToAppId.get(appId), currentObjectType)) {
        objectChanged = true;
        list.customSerializersToAppId.put(appId, currentCustomSerializerClass);
        list.objectTypesToAppId.put(appId, currentObjectType);
      }
      // The index is the position in the list; entries are only appended, so a returned index
      // keeps naming the same class. E.g. with [A, B], registering C writes and returns 2, while
      // registering A returns 0 without writing.
      int invokableIndex = list.invokables.indexOf(invokableClassName);
      if (invokableIndex == -1) {
        objectChanged = true;
        list.invokables.add(invokableClassName);
        invokableIndex = list.invokables.size() - 1;
      }
      if (objectChanged) {
        // store the updated list
        hlp.insertOrUpdateObject(list);
      } else {
        // nothing changed, just release the lock
        hlp.getDa().releaseLock();
      }

      return invokableIndex;
    } catch (ClassNotFoundException e) {
      throw new StateServerException(StatusCodes.OP_FAILED, "InvokableList deserialization failed", e);
    } catch (IOException e) {
      throw new StateServerException(StatusCodes.OP_FAILED, "InvokableList deserialization failed", e);
    }
  }

  /**
   * Gets the list of invokable classes
   *
   * @return A list of all invokables currently registered in Java, or an empty list if none have been registered.
   * @throws StateServerException if the list cannot be read
   */
  public static InvokableList getInvokableList() throws StateServerException {
    try {
      StateServerKey key = new StateServerKey(InvokableList.SOSSLIB_SYSTEM_APP_ID,
              new int[]{InvokableList.MGTI_OBJID_INVOKE_DELEGATES, InvokableList.MGTI_OBJID_JAVA_DELEGATES, 0, 0}, null);
      ConcurrentAccessedObjectsHelper hlp = new ConcurrentAccessedObjectsHelper(key, true, null);
      InvokableList list = (InvokableList) hlp.getOrCreateObject(false, InvokableList.EMPTY_LIST);
      return list;
    } catch (ClassNotFoundException e) {
      throw new StateServerException(StatusCodes.OP_FAILED, "InvokableList deserialization failed", e);
    } catch (IOException e) {
      throw new StateServerException(StatusCodes.OP_FAILED, "InvokableList deserialization failed", e);
    }
  }

  public synchronized void applyCustomSerializerForAppId(int appId) throws IllegalAccessException, InstantiationException {

    // Installed once per app id per instance. An app id without a recorded class is never added to
    // the set, so it is checked again on each call.
    if (alreadyAppliedCustomSerializerToAppId.contains(appId)) {
      return;
    }

    Class<? extends CustomSerializer> customSerializerClass = customSerializersToAppId.get(appId);
    if (customSerializerClass != null) {
      CustomSerializer customSerializer = null;
      try {
        // Needs a no-arg constructor; a missing or throwing constructor surfaces as
        // IllegalAccessException carrying the stack trace text.
        customSerializer = customSerializerClass.getDeclaredConstructor().newInstance();
      } catch (InvocationTargetException | NoSuchMethodException invocationTargetException) {
        throw new IllegalAccessException(Arrays.toString(invocationTargetException.getStackTrace()));
      }
      customSerializer.setObjectClass(objectTypesToAppId.get(appId));
      CustomSerializerMap.getInstance().put(appId, customSerializer);
      alreadyAppliedCustomSerializerToAppId.add(appId);
    }
  }

  public synchronized String getInvokableName(int index) {
    // Index as returned by registerInvokable; an index out of range throws
    // IndexOutOfBoundsException.
    return invokables.get(index);
  }

  private static boolean objectsEqual(Object a, Object b) {
    if (a == null) {
      return (b == null);
    }
    return a.equals(b);
  }
}

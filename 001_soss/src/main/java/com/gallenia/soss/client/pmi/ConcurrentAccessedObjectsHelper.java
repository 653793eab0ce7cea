/*
 * Wraps one DataAccessor bound to a single key and adds retry loops so that several clients can
 * read, create or update that object while others may hold its lock. Reads either take the lock,
 * retrying on ObjectLockedException, or read a possibly locked object. Get-or-create returns null
 * when it stored the object itself and the stored bytes otherwise. Insert-or-update locks and
 * updates the object, or creates it if it is absent. The lock-on-read flag lives in the shared
 * accessor, so each read path sets it before reading.
 */
package com.gallenia.soss.client.pmi;

import com.gallenia.soss.client.CreatePolicy;
import com.gallenia.soss.client.CustomSerializer;
import com.gallenia.soss.client.InvokeException;
import com.gallenia.soss.client.da.DataAccessor;
import com.gallenia.soss.client.da.ObjectExistsException;
import com.gallenia.soss.client.da.ObjectLockedException;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.da.StateServerResult;
import com.gallenia.soss.client.messaging.messages.ObjectArray;

import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ConcurrentAccessedObjectsHelper {

    private final DataAccessor da;
    /**
     * Bound on retries in readObject with lock set; because the test is attemptsCount >
     * maxLockAttempts, the 1002nd failed read rethrows, after 1001 sleeps of 100 ms.
     */
    private static int maxLockAttempts = 1000;
    private static Logger logger = LogManager.getLogger(ConcurrentAccessedObjectsHelper.class);

    public ConcurrentAccessedObjectsHelper(StateServerKey key, boolean useClientCache){
        this.da = new DataAccessor(key);
        this.da.setAllowCaching(useClientCache);
    }

    public ConcurrentAccessedObjectsHelper(StateServerKey key, boolean useClientCache, CustomSerializer customSerializer) {
        this.da = new DataAccessor(key);
        this.da.setAllowCaching(useClientCache);
        this.da.setCustomSerializer(customSerializer);
    }

    /**
     * Client caching is off by default.
     */
    public ConcurrentAccessedObjectsHelper(StateServerKey key) {
        this(key, false);
    }


    public DataAccessor getDa() {
        return da;
    }

    public Object getOrCreateObject(boolean withLock, Object toCreate) throws StateServerException, ClassNotFoundException, IOException {
        return getOrCreateObject(withLock, 0, toCreate);
    }

    /**
     * A null from getOrCreateByteArray means toCreate was just stored, so toCreate itself is
     * returned without deserializing.
     */
    Object getOrCreateObject(boolean withLock, int timeoutMinutes, Object toCreate) throws StateServerException, ClassNotFoundException, IOException {
        byte[] object = getOrCreateByteArray(withLock, timeoutMinutes, toCreate);
        if (object == null)
            return toCreate;
        return ObjectArray.deserialize(object, this.da.getCustomSerializer());

    }

    /**
     * Returns null when this call created the object from toCreate, otherwise the stored bytes. A
     * concurrent creation (ObjectExistsException) falls back to a second read. An
     * ObjectLockedException from either read restarts the loop after 10 ms, with no retry limit.
     * With withLock set, both the read and the create pass the lock flag, which is why callers
     * such as InvocationContextHelper follow with update and releaseLock.
     */
    public byte[] getOrCreateByteArray(boolean withLock, int timeoutMinutes, Object toCreate) throws StateServerException {
        while(true) {
            try {
                da.setLockedWhenReading(withLock);
                byte [] o = da.read(false);
                byte[] toReturn;
                if (o == null) {
                    toReturn = null;
                    try {
                        da.create(new CreatePolicy(timeoutMinutes), toCreate, withLock);
                        logger.debug("Create successful for object:"+toCreate+", key ="+da.getKey());
                    } catch (ObjectExistsException e) {
                        toReturn = da.read();
                    }
                }  else toReturn = o;
                return toReturn;
            } catch (ObjectLockedException e) {
                try {
                    // Interruption does not end the loop; the interrupt flag is restored and the
                    // read is tried again.
                    Thread.sleep(10);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
                logger.debug("Waiting for object to unlock:"+toCreate+", key ="+da.getKey());
            }
        }
    }

    /**
     * A lock this accessor already holds is updated directly. Otherwise acquireOrUpdateLock is
     * polled: ObjectAlreadyLocked waits 200 ms and loops, ObjectNotFound creates the object
     * unlocked, and Success updates it. Any other result value also loops.
     */
    public void insertOrUpdateObject(Serializable t) throws StateServerException {
        if (da.isLocked()) {
            da.update(t);
        }
        else {
            while (true) {
                try {
                    StateServerResult result = da.acquireOrUpdateLock(false);
                    switch (result) {
                        case ObjectAlreadyLocked:
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException ie) {
                                Thread.currentThread().interrupt();
                            }
                            break;
                        case ObjectNotFound:
                            // If another client creates the object first, create throws
                            // ObjectExistsException, and the catch below sends control back round
                            // the loop.
                            da.create(new CreatePolicy(0), t, false);
                            return;
                        case Success:
                            da.update(t);
                            return;
                    }
                } catch (ObjectExistsException e) {
                    // object was created concurrently, retry
                }
            }
        }
    }

    public Object readObject(final AtomicInteger nonoptimisedReads) throws InvokeException {
        return readObject(nonoptimisedReads, false, false, 0);
    }

    /**
     * Every failure is wrapped into an InvokeException, including the rethrown lock exception and
     * an interrupted sleep, and so is a null result. nonoptimisedReads, knownVersion and version
     * are used only by the unlocked path.
     */
    public Object readObject(final AtomicInteger nonoptimisedReads, boolean lock, boolean knownVersion, int version) throws InvokeException {
        Object o;
        try {
            if (lock) {
                da.setLockedWhenReading(true);
                int attemptsCount=0;
                while(true) {
                    try {
                        o = da.readObject(false);
                        break;
                    } catch (ObjectLockedException e) {
                        if (attemptsCount > ConcurrentAccessedObjectsHelper.maxLockAttempts) {
                            throw e;
                        }
                        Thread.sleep(100);
                        attemptsCount++;
                    }
                }
            } else {
                getDa().setLockedWhenReading(false);
                o = da.readPotentiallyLockedObject(nonoptimisedReads,knownVersion, version);
            }
        }catch(Exception e){
            throw InvokeExceptionHelper.getInvokeException("Error while reading object.", e);
        }

        if (o != null) {
            return o;
        } else {
            throw InvokeExceptionHelper.getInvokeException("Error while reading object. Object is null");
        }
    }
}

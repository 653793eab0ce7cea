package com.gallenia.soss.client;

import com.gallenia.soss.client.da.DataAccessor;
import com.gallenia.soss.client.da.ObjectExistsException;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.da.StateServerResult;
import com.gallenia.soss.client.messaging.StatusCodes;
import com.gallenia.soss.client.messaging.messages.InvocationGridMasterObject;
import com.gallenia.soss.client.messaging.messages.ObjectArray;
import com.gallenia.soss.client.messaging.messages.PutObjectRequestBuilder;
import com.gallenia.soss.client.pmi.GridAction;
import com.gallenia.soss.client.pmi.InvocationWorker;
import com.gallenia.soss.client.pmi.MessagingHelper;
import com.gallenia.soss.client.util.BitConverter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds an InvocationGrid description and loads it into the store. For one grid name, the keys
 * are derived from the name hash: index 0 is the descriptor, index 1 is the guard lock object, and
 * indexes 2 and up are the dependencies in list order.
 */
public final class InvocationGridBuilder {
    private static Logger logger = LogManager.getLogger(InvocationGridBuilder.class);

    private final static int numberOfInvokeOnceTries = 20; //max number of invoke once attempts
    private final static int initialDelayMs = 1000; //delay before the first invoke once attempt
    private final static int invokeOnceTimeout = 2; //timeout passed to the invoke once call

    private final static int timeoutRefreshRate = 60; //in seconds
    private InvocationGrid ig;
    private int nameHash;
    private final DataAccessor guardObjectDA;


    /**
     * One shared executor serves every builder in the JVM. It periodically touches the keys of
     * each grid registered in InvocationGrid.loadedInvocationGrids.
     */
    private static final ScheduledThreadPoolExecutor timeoutRefresher;


    static {
        // A single daemon thread is used, so the refresher never keeps the JVM alive by itself.
        // The shutdown hook below stops it as well.
        timeoutRefresher = new ScheduledThreadPoolExecutor(
                1,
                new ThreadFactory() {
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r);
                        t.setDaemon(true);
                        return t;
                    }
                });

        // The first run starts at once, and later runs follow every timeoutRefreshRate seconds
        // (60). The job is scheduled once per class load, not once per builder.
        timeoutRefresher.scheduleAtFixedRate(new InvocationGridTimeoutRefresher(), 0, //no wait before first refresh
                timeoutRefreshRate, TimeUnit.SECONDS);

        //stop the refresher when the VM exits
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                timeoutRefresher.shutdownNow();
            }
        });
    }

    /**
     * A null name fails with NullPointerException at name.length(). Names longer than 256
     * characters, or whose hash is 0, are rejected. The hash becomes the grid id and the base of
     * every store key.
     */
    public InvocationGridBuilder(String name) throws NamedCacheException {
        if (name.length() > 256)
            throw new IllegalArgumentException("Invocation grid name is too long.");
        ig = new InvocationGrid();
        ig.gridName = name;
        nameHash = BitConverter.hashStringOneInt(name);
        if (nameHash == 0) {
            throw new IllegalArgumentException("Illegal grid name.");
        }
        ig.id = nameHash;
        try {
            // The guard accessor is created here but not locked. load() and getIfExists() lock it.
            guardObjectDA = new DataAccessor(getKey(1));
        } catch (StateServerException sse) {
            throw NamedCacheException.getException("ScaleOut StateServer is unavailable.", sse);
        }

    }

    /**
     * Sets the linger time of the invocation grid.
     *
     * @param lingerTimeMinutes Linger time in minutes, must be 1 or more
     * @return this builder
     */
    public InvocationGridBuilder setLingerTimeMinutes(int lingerTimeMinutes) {
        if (lingerTimeMinutes < 1)
            throw new IllegalArgumentException("IG linger time should be 1 minute or more");
        ig.timeLinger = TimeSpan.fromMinutes(lingerTimeMinutes);
        return this;
    }

    /**
     * Adds a jar file to the invocation grid dependencies.
     *
     * @param path Path to the jar file
     * @return this builder
     * @throws IllegalArgumentException if the jar file is not found
     */
    public InvocationGridBuilder addJar(String path) {
        if (path == null)
            throw new NullPointerException("JAR path string cannot be null.");
        File jar = new File(path);
        // The ".jar" check is made on the trimmed path string, not on the file name. The
        // dependency is stored under the file's simple name and its absolute path.
        if (!(jar.exists() && jar.isFile() && path.trim().endsWith(".jar")))
            throw new IllegalArgumentException("JAR file is not found:" + path);
        ig.addDependecy(new Dependency(Dependency.DependencyType.JAR, jar.getName(), jar.getAbsolutePath()));
        return this;
    }

    /**
     * Adds a jar, supplied as an input stream, to the invocation grid dependencies.
     *
     * @param name  Name of the jar file
     * @param input Jar contents as input stream
     * @return this builder
     */
    public InvocationGridBuilder addJar(String name, InputStream input) {
        if (name == null || input == null)
            throw new NullPointerException("JAR name/input stream cannot be null.");
        ig.addDependecy(new Dependency(Dependency.DependencyType.JAR, name, input));
        return this;
    }

    /**
     * Adds a class to the invocation grid dependencies. The outermost enclosing class is added together with
     * all of its declared classes, including private ones.
     *
     * @param clazz - top level class or nested class.
     * @return this builder
     */
    public InvocationGridBuilder addClass(Class clazz) {
        if (clazz.isArray())
            throw new IllegalArgumentException("Array classes are not allowed in the invocation grid:" + clazz.getCanonicalName());

        // Walks to the outermost class, so that the whole nest is added. For example, passing
        // A.B.C adds A, then its nested classes recursively.
        Class enclosingClass = clazz;
        while (enclosingClass.getEnclosingClass() != null) {
            enclosingClass = enclosingClass.getEnclosingClass();
        }
        addClassWithDependencies(enclosingClass);
        return this;
    }

    /**
     * Sets the one worker per core flag of the invocation grid.
     *
     * @param oneWorkerPerCore
     * @return this builder
     */
    public InvocationGridBuilder setOneWorkerPerCore(boolean oneWorkerPerCore) {
        // Flags are only OR'ed in, so passing false never clears bit 1 once an earlier call set
        // it.
        ig.flags |= oneWorkerPerCore ? 1 : 0;
        return this;
    }

    public InvocationGridBuilder enableDigitalTwinSimulationSupport(boolean enable) {
        // Sets bit 4. As with the other flags, passing false leaves an already set bit in place.
        ig.flags |= enable ? 4 : 0;
        return this;
    }

    /**
     * Depth-first: the outer class is added before its declared (including private) nested
     * classes.
     */
    private void addClassWithDependencies(Class clazz) {
        ig.addDependecy(new Dependency(clazz.getSimpleName(), clazz.getName(), clazz));
        for (Class innerClass : clazz.getDeclaredClasses())
            addClassWithDependencies(innerClass);

    }

    /**
     * Size of the client cache per client.
     *
     * @param clientCacheSize
     * @return this builder
     */
    public InvocationGridBuilder setClientCacheSize(int clientCacheSize) {
        if (clientCacheSize < 0)
            throw new IllegalArgumentException("Client cache size must not be less than zero.");
        ig.clientCacheSize = clientCacheSize;
        return this;
    }

    /**
     * Sets whether client caching is allowed for the invocation grid.
     *
     * @param allowClientCaching
     * @return this builder
     */
    public InvocationGridBuilder setAllowClientCaching(boolean allowClientCaching) {
        ig.allowClientCaching = allowClientCaching;
        return this;
    }

    /**
     * Appends additional JVM parameters to the ones already set for the invocation grid.
     *
     * @param jvmParams
     * @return this builder
     */
    public InvocationGridBuilder setJVMParameters(String jvmParams) {
        // Each call appends after a space and never replaces earlier parameters.
        ig.JVMParameters = new StringBuilder().append(ig.JVMParameters).append(" ").append(jvmParams).toString();
        return this;
    }

    /**
     * Sets whether objects are locked when they are read.
     *
     * @param lock
     * @return this builder
     */
    public InvocationGridBuilder setLockObjectsOnReads(boolean lock) {
        ig.lockOnRead = lock;
        return this;
    }


    /**
     * Sets whether a new class loader is used for this invocation grid. Must be true to allow a forced reload.
     *
     * @param newClassLoader
     * @return this builder
     */
    public InvocationGridBuilder setNewClassLoader(boolean newClassLoader) {
        ig.newClassLoader = newClassLoader;
        return this;
    }

    /**
     * Sets the library path of the invocation grid.
     *
     * @param path library path
     * @return this builder
     */
    public InvocationGridBuilder sethServerLibraryPath(String path) {
        // Unlike setLibraryPath, this sets the path without setting flag bit 2.
        ig.libPath = path;
        return this;
    }

    /**
     * Sets the library path of the invocation grid and marks it with the library path flag.
     *
     * @param path
     * @return this builder
     */
    public InvocationGridBuilder setLibraryPath(String path) {
        ig.libPath = path;
        ig.flags |= 2;
        return this;
    }

    /**
     * Serializes the action and adds it to the startup actions of the invocation grid.
     *
     * @param gridAction serializable grid action
     * @return this builder
     * @throws IllegalArgumentException if the action cannot be serialized
     */
    public InvocationGridBuilder addStartupAction(GridAction gridAction) {
        // The action goes through Java serialization. A non-serializable action raises an
        // IOException, which surfaces as IllegalArgumentException. Actions are kept in call order.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(gridAction);
            oos.flush();
            oos.close();
            ig.startupActions.add(baos.toByteArray());
        } catch (IOException e) {
            throw new IllegalArgumentException("Startup object serialization failed - " + e);
        }
        return this;
    }

    /**
     * Sets the coherency interval for the application id of the given named cache.
     *
     * @param cache             - named cache reference
     * @param coherencyInterval coherency interval
     * @return this builder
     */
    public InvocationGridBuilder setCoherencyInterval(NamedCache cache, int coherencyInterval) {
        // Keyed by the cache's app id, so a later call for the same app id overwrites the earlier
        // interval.
        ig.coherencyIntervalPerAppId.put(cache.getAppId(), coherencyInterval);
        return this;
    }

    /**
     * Sets the number of threads for the invocation grid.
     *
     * @return this builder
     */
    public InvocationGridBuilder setNumberOfThreads(int numberOfThreads){
        ig.numberOfThreads = numberOfThreads;
        return this;
    }

    /**
     * Sets whether fast reads are allowed for the invocation grid.
     *
     * @param allowFastReads
     * @return this builder
     */
    public InvocationGridBuilder setAllowFastReads(boolean allowFastReads) {
        ig.allowFastReads = allowFastReads;
        return this;
    }

    /**
     * Loads and starts the invocation grid without forcing a reload. Same as {@code load(false)}.
     *
     * @return Loaded invocation grid object
     * @throws NamedCacheException if invocation grid could not be loaded
     */
    public InvocationGrid load() throws NamedCacheException {
        return load(false);
    }

    /**
     * Loads and starts the invocation grid. The call blocks until the invocation workers report that they are ready,
     * or until the retries are exhausted.
     *
     * @param forceReload - set true to rewrite the invocation grid and its dependencies even if it is already loaded.
     *                    Only allowed if setNewClassLoader was set to true, else an exception is thrown
     * @return Loaded invocation grid object
     * @throws NamedCacheException if invocation grid could not be loaded
     */
    public InvocationGrid load(boolean forceReload) throws NamedCacheException {
        //see if it is allowed to reload forcefully
        if (forceReload && !ig.newClassLoader) {
            throw new NamedCacheException("This invocation grid does not support reloading. Unload it first.");
        }

        StateServerKey descriptorObjectKey;
        DataAccessor descriptorObjectDA;
        try {
            // Index 0 is the descriptor object. Reads are unlocked because the guard lock taken
            // below serializes access.
            descriptorObjectKey = getKey(0);
            descriptorObjectDA = new DataAccessor(descriptorObjectKey);
            descriptorObjectDA.setLockedWhenReading(false);  //never lock to read it, we take guard lock anyway around this method
        } catch (StateServerException sse) {
            throw NamedCacheException.getException("StateServer is unavailable", sse);
        }

        //read the existing invocation grid object from the store; if it exists, its grid name and
        //dependency paths must match the ones of this builder

        synchronized (guardObjectDA) {
            byte[] preExistingDescriptorObject;
            try {
                // Two layers of exclusion are used: the monitor on guardObjectDA serializes
                // threads of this builder, and the store lock on the guard object serializes all
                // clients. The linger time is the guard's create timeout when the guard has to be
                // created.
                acquireGuard(ig.getLingerTime());
                preExistingDescriptorObject = descriptorObjectDA.read(false);
            } catch (StateServerException sse) {
                releaseGuard();
                throw NamedCacheException.getException("StateServer is unavailable", sse);
            }
            // An existing grid is reused unless forceReload is true. With forceReload, the
            // descriptor and dependencies are rewritten over it.
            if (preExistingDescriptorObject != null && !forceReload) {
                //if object exists and it is not forced unload
                //check that the configuration is ok and dependencies exist
                InvocationGrid retrievedIG;
                try {
                    retrievedIG = InvocationGridMasterObject.getInvocationGrid(preExistingDescriptorObject);
                } catch (Exception e) {
                    releaseGuard();
                    throw new NamedCacheException("Cannot read existing IG object", e);
                }
                // The stored grid must have the same name and an equal dependency path list. On
                // mismatch, the stored configuration is still registered under this name before
                // the exception is thrown.
                if (!retrievedIG.getGridName().equals(ig.getGridName()) || !retrievedIG.dependencyPaths.equals(ig.dependencyPaths)) {
                    InvocationGrid.loadedInvocationGrids.put(ig.getGridName(), retrievedIG); //save the loaded configuration anyways
                    releaseGuard();
                    throw new NamedCacheException("Invocation grid with different set of dependencies is already loaded.");
                }
                boolean dependencyExists;
                // Every dependency of the stored grid must be present at key 2+i. A missing one
                // aborts the load with the guard released.
                for (int i = 0; i < retrievedIG.dependencies.size(); i++) {
                    dependencyExists = false;
                    try {
                        DataAccessor da = new DataAccessor(getKey(2 + i));
                        da.setLockedWhenReading(false);  //never lock to read it, we take guard lock anyway around this method
                        dependencyExists = (da.read(false) != null);
                        if (!dependencyExists) {
                            releaseGuard();
                            throw new NamedCacheException("Invocation grid is corrupted, cannot connect to it");
                        }
                    } catch (StateServerException e) {
                        releaseGuard();
                        throw new NamedCacheException("Invocation grid is corrupted, cannot connect to it", e);
                    }
                }
                //everything seems OK, can use this object
                ig = retrievedIG;

            } else {
                //either the object does not exist, or it needs to be forcefully reloaded
                //rewrite the descriptor objects and dependencies
                InvocationGridMasterObject obj = new InvocationGridMasterObject(ig, ig.id, ig.JVMParameters,
                        ig.libPath, ig.flags);

                // Dependencies are written before the descriptor, so that once the descriptor
                // exists every dependency key has already been written. On failure,
                // writeDependency cleans up and throws.
                for (int i = 0; i < ig.dependencies.size(); i++) {
                    Dependency dependency = ig.dependencies.get(i);
                    writeDependency(i + 2, dependency);
                }
                //write IG object
                try {
                    // Recording the key in objectKeys lets the timeout refresher touch it after
                    // the grid is registered.
                    ig.setKey(descriptorObjectKey);
                    ig.objectKeys.add(descriptorObjectKey);
                    byte[] contents = obj.getBytes();
                    CreatePolicy policy = new CreatePolicy(ig.timeLinger);
                    DataAccessor da = new DataAccessor(descriptorObjectKey);
                    da.doPutObjectArrayRequest(new ObjectArray(contents, 0, contents.length),
                            new PutObjectRequestBuilder<>(descriptorObjectKey).withCreatePolicy(policy));
                    logger.debug("Successfully created IG descriptor object" + descriptorObjectKey + " size = " + contents.length);

                } catch (StateServerException sse) {
                    cleanupOnError();
                    throw NamedCacheException.getException("Cannot write invocation grid to the store. Name = " + ig.gridName, sse);
                }
            }
            //descriptor object exists, and dependencies all uploaded now, can do first invoke once call, release the guard on success

            //wait a bit before the first invoke once attempt
            InvokeResult<InvocationWorker.InvokeOnceResult> result = null;
            try {
                // An interrupt here only restores the flag. Loading continues.
                Thread.sleep(initialDelayMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

            // Makes up to 20 attempts. Each attempt re-takes or updates the guard lock. A TIME_OUT
            // status retries at once, NOT_READY waits 2 s first, and any other status cleans up
            // and throws. A non-ready reply also waits 2 s before the next attempt.
            for (int i = 0; i < numberOfInvokeOnceTries; i++) {
                try {
                    acquireGuard(ig.getLingerTime());
                    result = MessagingHelper.invoke(ig, InvocationWorker.InvokeOnceInvokable.class, "",
                            invokeOnceTimeout
                    );
                    // result keeps the last reply even when it was not ready. The checks after the
                    // loop decide on that reply.
                    if (evaluateResult(result)) //if we have a result
                        break;
                    else {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            cleanupOnError();
                            Thread.currentThread().interrupt();
                            throw new NamedCacheException("Wait interrupted.");
                        }
                        logger.debug("Invoke once will have to retry. Successful={}, Failed={}", result.getNumSuccessful(), result.getNumFailed());
                    }
                } catch (StateServerException sse) {
                    if (sse.getStatusCode() == StatusCodes.TIME_OUT) {
                        logger.debug("Invoke once timed out");
                    } else if (sse.getStatusCode() == StatusCodes.NOT_READY) {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        logger.debug("Invocation grid not ready");
                    } else {    //in all other cases throw exception
                        cleanupOnError();
                        throw NamedCacheException.getException("Exception during system invocation", sse);
                    }
                }
            }

            // result is null only when every attempt ended in TIME_OUT or NOT_READY.
            if (result == null) {  //no invoke once attempt returned a result
                cleanupOnError();
                throw new NamedCacheInvokeTimeoutException("Invocation workers failed to start");
            }

            InvokeException error = null;
            List<InvokeException> errors = result.getErrors();
            // Only the first reported error is attached to the thrown exception.
            if (errors != null && errors.size() > 0) {
                error = errors.get(0);
            }

            if (result.getNumFailed() > 0 || error != null || !evaluateResult(result)) {  //if number of failed hosts is more than 0, an error was returned or not all hosts are ready
                // cleanupOnError also runs when an existing grid was reused. It then deletes that
                // grid's descriptor and dependency objects.
                cleanupOnError();
                if (error != null) {
                    throw new NamedCacheInvokeTimeoutException("Invocation workers failed to start", error);
                } else {
                    throw new NamedCacheInvokeTimeoutException("Invocation workers failed to start");
                }
            }
            ig.maxNumberOfCores = result.getResult().getMaxNumberOfCores();
            logger.info("Invocation grid {} successfully loaded. Grid member hosts = {}", ig.getGridName(), result.getResult().getMap());

            // The guard is released before registration. Registration makes the refresher keep
            // this grid's objectKeys alive.
            releaseGuard();
            InvocationGrid.loadedInvocationGrids.put(ig.getGridName(), ig);

        }



        return ig;
    }

    /**
     * Reads the stored descriptor under the guard without checking its dependencies and without
     * registering it. Returns null when no descriptor exists.
     */
    public InvocationGrid getIfExists() throws NamedCacheException {

        StateServerKey descriptorObjectKey;
        DataAccessor descriptorObjectDA;
        try {
            descriptorObjectKey = getKey(0);
            descriptorObjectDA = new DataAccessor(descriptorObjectKey);
            descriptorObjectDA.setLockedWhenReading(false);  //never lock to read it, we take guard lock anyway around this method
        } catch (StateServerException sse) {
            throw NamedCacheException.getException("StateServer is unavailable", sse);
        }

        synchronized (guardObjectDA) {
            byte[] preExistingDescriptorObject;
            try {
                acquireGuard(ig.getLingerTime());
                preExistingDescriptorObject = descriptorObjectDA.read(false);
            } catch (StateServerException sse) {
                releaseGuard();
                throw NamedCacheException.getException("StateServer is unavailable", sse);
            }
            if (preExistingDescriptorObject != null) {
                InvocationGrid retrievedIG;
                try {
                    retrievedIG = InvocationGridMasterObject.getInvocationGrid(preExistingDescriptorObject);
                } catch (Exception e) {
                    releaseGuard();
                    throw new NamedCacheException("Cannot read existing IG object", e);
                }
                releaseGuard();

                return retrievedIG;
            }

        }

        releaseGuard();

        return null;

    }

    /**
     * Writes one dependency at the given key index with a linger-time create policy. Its key is
     * recorded on the dependency and in objectKeys only after the put succeeds. Any failure
     * deletes all of the grid's objects and releases the guard.
     */
    private void writeDependency(int dependencyIndex, Dependency dependency) throws NamedCacheException {
        try {
            StateServerKey key = getKey(dependencyIndex);
            CreatePolicy policy = new CreatePolicy(ig.timeLinger);
            DataAccessor da = new DataAccessor(key);
            byte[] contents;
            try {
                contents = dependency.getDependencyBytes();
            } catch (IOException e) {
                cleanupOnError();
                throw new NamedCacheException("Cannot serialize dependency. Name = " + dependency.getName(), e);
            }
            da.doPutRequest(contents, new PutObjectRequestBuilder<>(key).withCreatePolicy(policy));
            dependency.setKey(key);
            ig.objectKeys.add(key);
            logger.debug("Successfully added dependency " + dependency
                    + " to the store. Key = " + key
                    + " Data size = " + contents.length
                    + " Key = " + key);
        } catch (StateServerException sse) {
            cleanupOnError();
            throw NamedCacheException.getException("Cannot write dependency to the store. Name = " + dependency.getName(), sse);
        }


    }

    /**
     * Keys for one grid differ only in objectIndex and in the third element, which is set only for
     * index 0. Keys depend on the name only through its hash.
     */
    private StateServerKey getKey(int objectIndex) throws StateServerException {
        int[] objId = new int[]{nameHash, 2, objectIndex == 0 ? -1111673547 : 0, objectIndex};
        return new StateServerKey(805306373, objId, null);
    }

    /**
     * Loops until the lock is taken or the guard object is created by this call. While the guard
     * is locked elsewhere, it retries every 200 ms. Other results, and a concurrent create
     * (ObjectExistsException), retry without a pause. An interrupt ends the wait with an exception.
     */
    private void acquireGuard(TimeSpan timeout) throws StateServerException {
        StateServerResult result;
        while (true) {
            try {
                result = guardObjectDA.acquireOrUpdateLock(false);
                switch (result) {
                    case ObjectAlreadyLocked:
                        //cannot acquire now, wait a little bit
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            throw new StateServerException(StatusCodes.OP_FAILED, "Wait interrupted.");
                        }
                        break;
                    case ObjectNotFound:
                        //acquire now
                        guardObjectDA.create(new CreatePolicy(timeout), "", true);
                        return; //success
                    case Success:
                        return; //success
                    default:
                        //continue trying
                }
            } catch (ObjectExistsException eoe) {
                //guard object was created concurrently, try again
            }
        }
    }

    /**
     * Release failures are ignored, so this can be called on every error path, even when the guard
     * may not be held.
     */
    private void releaseGuard() {
        try {
            guardObjectDA.releaseLock();
        } catch (StateServerException sse) {
            ;
        }
    }

    /**
     * Deletes dependency keys 2..n+1 (n taken from the current ig) and then the descriptor,
     * ignoring individual failures. It releases the guard last.
     */
    private void cleanupOnError() {
        for (int i = 0; i < ig.dependencies.size(); i++) {
            try {
                DataAccessor da = new DataAccessor(getKey(2 + i));
                da.delete();
            } catch (StateServerException sse) {
                ;
            }
        }
        try {
            DataAccessor da = new DataAccessor(getKey(0));
            da.delete();
        } catch (StateServerException sse) {
            ;
        }
        releaseGuard();
    }

    /**
     * Ready only when all of these hold: a result exists, no host failed, the ready map exists
     * with every value true, and errors is null. A non-null but empty error list still counts as
     * not ready.
     */
    private boolean evaluateResult(InvokeResult<InvocationWorker.InvokeOnceResult> result) {

        if (result == null || result.getResult() == null)
            return false;

        if (result.getNumFailed() > 0) {
            logger.info("Number of non-ready hosts is " + result.getNumFailed() + ", retry expected.");
            return false; //nodes that are not ready, we need to wait for them to become ready
        }
        //else, check if all nodes reported ready, return false if some of them are not ready
        boolean ready = true;
        HashMap<String, Boolean> resultMap = result.getResult().getMap();
        if (resultMap != null) {
            StringBuffer toLog = null;
            toLog = new StringBuffer();
            toLog.append("Invoke once (" + result.getNumSuccessful() + ", " + result.getNumFailed() + "\n");
            for (String key : resultMap.keySet()) {
                ready &= resultMap.get(key);
                toLog.append(key).append(" : ").append(resultMap.get(key)).append("\n");
            }
            logger.debug("Ready map. Number of elements {}:" + toLog.toString(), resultMap.size());
        } else {
            ready = false;
        }
        List<InvokeException> errors = result.getErrors();
        if (errors != null) {
            ready = false;
            for (InvokeException error : errors) {
                logger.debug("Invoke once returned an exception", error);
            }
        }
        return ready;
    }

    /**
     * Touches each registered key by reading its metadata. The object may be absent, and a valid
     * cached copy may be returned.
     */
    private static class InvocationGridTimeoutRefresher implements Runnable {
        private static final Set<com.gallenia.soss.client.da.ReadOptions> readOptions;

        static {
            readOptions = new HashSet<com.gallenia.soss.client.da.ReadOptions>();
            readOptions.add(com.gallenia.soss.client.da.ReadOptions.ObjectMayNotExist);
            readOptions.add(com.gallenia.soss.client.da.ReadOptions.ReturnCachedObjectIfValid);

        }

        public void run() {
            // The system property soss.debug.ig.nolinger=true turns every refresh pass into a
            // no-op.
            if ("true".equals(System.getProperty("soss.debug.ig.nolinger"))) {
                return;
            }
            logger.debug("Refreshing timeout for IG objects");
            for (InvocationGrid ig : InvocationGrid.loadedInvocationGrids.values()) {
                for (StateServerKey key : ig.objectKeys) {
                    try {
                        DataAccessor da = new DataAccessor(key);
                        da.setLockedWhenReading(false);
                        da.setAllowCaching(true);
                        da.readMetadata(readOptions);
                    } catch (Exception e) {
                        ;
                    }
                }
            }
        }
    }
}

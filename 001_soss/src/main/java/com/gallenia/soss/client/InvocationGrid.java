package com.gallenia.soss.client;

import com.gallenia.soss.client.da.DataAccessor;
import com.gallenia.soss.client.da.ObjectNotFoundException;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.messaging.messages.ObjectArray;
import com.gallenia.soss.client.pmi.GridAction;
import com.gallenia.soss.client.pmi.KeyedObject;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class InvocationGrid extends KeyedObject {

    private static final long serialVersionUID = 1L;
    /**
     * Keyed by grid name; unload() removes the entry, so a name maps to at most one loaded grid.
     */
    static final Map<String, InvocationGrid> loadedInvocationGrids = new HashMap<String, InvocationGrid>();
    int id;
    String gridName;
    String JVMParameters = "";
    String libPath = "";
    TimeSpan timeLinger = TimeSpan.fromMinutes(10);
    int clientCacheSize = -1;
    int numberOfThreads = -1;
    boolean lockOnRead = false;
    boolean allowClientCaching = true;
    boolean newClassLoader = true;
    boolean allowFastReads = true;
    long flags = 0;
    int maxNumberOfCores = 0;
    /**
     * dependencies and dependencyPaths are only updated together in addDependecy, so every path
     * here belongs to a listed dependency.
     */
    final List<Dependency> dependencies = new LinkedList<Dependency>();
    List<byte[]> startupActions = new LinkedList<byte[]>();
    final Set<String> dependencyPaths = new HashSet<String>();
    final Set<StateServerKey> objectKeys = new HashSet<StateServerKey>();
    Map<Integer, Integer> coherencyIntervalPerAppId = new HashMap<Integer, Integer>();

    /**
     * Gets the maximum number of elements that the local cache can hold.
     *
     * @return The maximum number of elements that the local cache can hold.
     */
    public int getClientCacheSize() {
        return this.clientCacheSize;
    }

    /**
     * Gets a boolean value indicating whether caching on the client is enabled.
     *
     * @return Whether caching on the client is enabled.
     */
    public boolean getAllowClientCaching() {
        return this.allowClientCaching;
    }

    /**
     * Gets a boolean value indicating whether it is okay for a client to read a potentially inconsistent version of a data object while locked.
     *
     * @return Whether a client can read an out-of-date version of an object.
     */
    public boolean getAllowFastReads() {
        return this.allowFastReads;
    }

    /**
     * Gets the name of the invocation grid.
     *
     * @return The invocation grid name.
     */
    public String getGridName() {
        return this.gridName;
    }

    /**
     * Gets the amount of time the grid can be idle before it automatically shuts down.
     *
     * @return The amount of time the grid can be idle before it shuts down.
     */
    public TimeSpan getLingerTime() {
        return this.timeLinger;
    }

    /**
     * Gets a list of dependencies.
     *
     * @return A list of dependencies.
     */
    public List<Dependency> getDependencies() {
        // This is a read-only view, so later additions through addDependecy show up in lists
        // already returned.
        return Collections.unmodifiableList(this.dependencies);
    }

    /**
     * Gets a list of startup actions.
     *
     * @return a list of startup actions
     */
    public List<GridAction> getStartupActions() {
        List<GridAction> ret = new LinkedList<GridAction>();
        // Actions are kept as serialized bytes, so each call returns newly deserialized GridAction
        // objects. Changing them does not change the grid.
        for (byte[] obj : startupActions) {
            try {
                // Both failure kinds are rethrown as IllegalArgumentException. One bad entry fails
                // the whole call.
                ret.add((GridAction) ObjectArray.deserialize(obj, null));
            } catch (IOException e) {
                throw new IllegalArgumentException("Couldn't deserialize startup object.", e);
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("Couldn't deserialize startup object.", e);
            }
        }
        return ret;
    }

    /**
     * Gets the number of threads to launch as invocation clients.
     *
     * @return The number of threads to launch as invocation clients.
     */
    public int getNumberOfThreads() {
        return this.numberOfThreads;
    }

    /**
     * Gets a value indicating whether the method-invocation threads run map/reduce/locate jobs for cache regions for which they own the locks.
     *
     * @return Returns <b>true</b> if map/reduce/locate jobs are run on locked cache regions.
     */
    public boolean getLockOnRead() {
        return this.lockOnRead;
    }

    /**
     * Gets a value indicating whether the custom classes are loaded into a separate classloader per IG, isolating it
     * from all other IGs and dynamic agents. Defaults to <b>True</b>.
     */
    public boolean getNewClassLoader() {
        return newClassLoader;
    }

    /**
     * Gets the number of CPU cores that a client JVM can assign to an InvocationGrid.
     */
    public int getMaxNumberOfCores() {
        return this.maxNumberOfCores;
    }

    /**
     * Stops the remote process for the invocation grid. Also removes the object from memory and erases it from storage.
     *
     * @throws NamedCacheException Thrown if the invocation grid has no key or the remote process cannot be stopped.
     */
    public void unload() throws NamedCacheException {
        if (key == null)
            throw new NamedCacheException("The invocation grid object is inconsistent, no key");
        try {
            DataAccessor da = new DataAccessor(key);
            try {
                da.delete();
            } catch (ObjectNotFoundException e) {
            }
            for (StateServerKey key : objectKeys) {
                // This loop variable hides the field key. da is replaced for each stored
                // object.
                da = new DataAccessor(key);
                try {
                    da.delete();
                } catch (ObjectNotFoundException e) {
                }
            }
            // This is reached only when no StateServerException occurred. After a failure the grid
            // stays listed as loaded.
            loadedInvocationGrids.remove(gridName);
        } catch (StateServerException sse) {
            throw NamedCacheException.getException("Cannot unload the invocation grid " + gridName, sse);
        }
    }

    /**
     * Get application-specific coherencyInterval on this InvocationGrid.
     *
     * @return Mappings of App ids to coherencyIntervals for a given InvocationGrid
     */
    public Map<Integer, Integer> getCoherencyIntervalPerAppId() {
        // This returns the live map, so caller changes alter this grid's settings directly.
        return coherencyIntervalPerAppId;
    }

    public int getId() {
        return id;
    }

    public String getLibraryPath() {
        return libPath;
    }

    void addDependecy(Dependency d) {
        // Duplicates are detected with Dependency.equals and skipped. A path is recorded only when
        // its dependency is new.
        if (!dependencies.contains(d)) {
            dependencies.add(d);
            dependencyPaths.add(d.getPath());
        }
    }

    void setKey(StateServerKey key) {
        this.key = key;
    }

    /**
     * Gets the collection of currently loaded invocation grids.
     *
     * @return An unmodifiable collection of loaded InvocationGrids
     */
    public static Collection<InvocationGrid> getLoadedInvocationGrids() {
        // This is a read-only view over the map values. It reflects later loads and unloads, and
        // iterating it while unload runs may fail.
        return Collections.unmodifiableCollection(loadedInvocationGrids.values());
    }

    /**
     * Stops the remote process for the invocation grid, if it exists.
     *
     * @param invocationGridName The name of the invocation grid to unload.
     * @throws NamedCacheException Thrown if the remote process cannot be stopped.
     */
    public static void stopInvocationGrid(String invocationGridName) throws NamedCacheException {
        // A null result means no grid by that name exists, and that is not treated as an error.
        InvocationGrid grid = new InvocationGridBuilder(invocationGridName).getIfExists();
        if (grid != null) {
            grid.unload();
        }
    }

    /**
     * Stops all the invocation grids known to the client. Also removes the objects from memory and erases them from storage.
     *
     * @throws NamedCacheException Thrown if a remote process cannot be stopped.
     */
    public static void unloadAll() throws NamedCacheException {
        Set<InvocationGrid> grids = new HashSet<InvocationGrid>(loadedInvocationGrids.values()); // copy because unload() removes the grid from the map
        // The first NamedCacheException ends the loop, and grids not yet reached stay loaded.
        for (InvocationGrid grid : grids) {
            grid.unload();
        }
    }

    /**
     * Loads the invocation grid from the client configuration file without forcing a reset.
     *
     * @param invocationGridName Name of the invocation grid to load.
     * @return The loaded or loadable invocation grid.
     * @throws NamedCacheException thrown if the invocation grid cannot be found or loaded, or if the configuration xml is
     *                             invalid
     */
    public static InvocationGrid loadFromConfigurationFile(String invocationGridName) throws NamedCacheException {
        return loadFromConfigurationFile(invocationGridName, false);
    }

    /**
     * Loads the invocation grid from the client configuration file.
     *
     * @param invocationGridName Name of the invocation grid to load.
     * @param reset              If <b>true</b>, forces the reset of the invocation grid when loading.
     * @return The loaded or loadable invocation grid.
     * @throws NamedCacheException thrown if the invocation grid cannot be found or loaded, or if the configuration xml is
     *                             invalid
     */
    public static InvocationGrid loadFromConfigurationFile(String invocationGridName, boolean reset) throws NamedCacheException {
        InvocationGridBuilder builder = null;
        try {
            // Any failure while parsing the definition is wrapped. A null builder means the file
            // has no entry for this name.
            builder = PredefinedInvocationGridsLoader.getBuilder(invocationGridName);
        } catch (Exception e) {
            throw new NamedCacheException("The invocation grid definition in the configuration file is not valid for IG " + invocationGridName, e);
        }
        if (builder == null) {
            throw new NamedCacheException("The config file does not contain the definition of the invocation grid with this name");
        }
        return builder.load(reset);
    }

    InvocationGrid() {
    }

    boolean igObjectExists() {
        DataAccessor da = new DataAccessor(key);
        // This checks existence without taking a lock. Any StateServerException, including a
        // missing object, is reported as false.
        da.setLockedWhenReading(false);
        try {
            return da.read(false) != null;
        } catch (StateServerException e) {
            return false;
        }
    }

}

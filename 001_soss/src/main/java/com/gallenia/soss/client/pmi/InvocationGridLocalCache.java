/*
 * Loads an invocation grid into this worker. It reads the grid's master object from the store and
 * prepares an on-disk cache directory named after the grid. It then writes each JAR or class
 * dependency into that directory and points the grid class loader at those files. Callers load
 * classes through a fixed proxy loader that forwards to the static _loader, so _loader can be
 * swapped or extended on reload without handing out a new loader object. Jar connections are kept
 * across loads so a reload can close their files first, and worker 0 alone clears the cache and
 * downloads dependencies.
 */
package com.gallenia.soss.client.pmi;

import com.gallenia.soss.client.Dependency;
import com.gallenia.soss.client.InvocationGrid;
import com.gallenia.soss.client.InvokeException;
import com.gallenia.soss.client.da.DataAccessor;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.messaging.StatusCodes;
import com.gallenia.soss.client.messaging.messages.InvocationGridMasterObject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InvocationGridLocalCache {

    private static Logger logger = LogManager.getLogger(InvocationGridLocalCache.class);
    /**
     * Subdirectory of the grid cache that is the classpath root for single-class dependencies.
     */
    private static final String classDirectory = "classes";

    public static ClassLoader getClassLoader(){
        return _proxyClassLoader;
    }

    //this classloader delegates to the loader set up with the classes defined in the invocation grid
    private static final ClassLoader _proxyClassLoader = new ClassLoader() {

        @Override
        public Class<?> loadClass(String name) throws ClassNotFoundException {
            // loadInvocationGrid sets _loader to null at the start of a reload; until a loader is
            // installed again, every load through the proxy fails here.
            if (_loader == null) {
                throw new ClassNotFoundException("Class loader is not found");
            }
            return _loader.loadClass(name);
        }
    };

    private static ClassLoader _loader = InvocationGridLocalCache.class.getClassLoader();
    /**
     * Null until the first load and non-null afterwards, which is how loadInvocationGrid tells a
     * reload from a first load; cacheDependency adds each jar connection it opens.
     */
    private static List<JarURLConnection> connections = null;


    /*Loads invocation grid. Note this method is not threadsafe and should only be called from the main worker thread.
    Reason for this is that we create connections to jar files and then change _loader = null.
    Any already running threads could then fail in _proxyClassLoader.
     */
    static InvocationGrid loadInvocationGrid(final int invocationGridId, final String cachePath, int workerId) throws InvokeException {
        //first retrieve invocation grid master object
        byte[] contents = null;
        try {
            // The key is built from the grid id plus fixed constants, and the read is unlocked.
            int[] objId = {invocationGridId,2,-1111673547,0};
            StateServerKey key = new StateServerKey(805306373,objId, null);
            DataAccessor da = new DataAccessor(key);
            da.setLockedWhenReading(false);
            contents = da.read(false);
            if (contents == null)
                throw new StateServerException(StatusCodes.OP_FAILED, "Cannot read invocation grid master object. Key = "+key);
            logger.debug("Successfully read IG object {} from the store", key);
        } catch (StateServerException e) {
            logger.error("Cannot read IG object from the StateServer.", e);
            // A failed read stops the worker instead of throwing.
            InvocationWorker.stopWorker();
        }

        InvocationGrid object = null;
        try {
            object = InvocationGridMasterObject.getInvocationGrid(contents);
        } catch (Exception e) {
            throw new InvokeException("Error while deserializing master object", e);
        }

        int numberOfThreads = object.getNumberOfThreads();
        if (numberOfThreads > 0) {
            try {
                // Applied only for a positive thread count; an IllegalStateException from the
                // scheduler is ignored.
                Scheduler.setNumberOfParallelWorkers(numberOfThreads);
                logger.debug("Number of worker threads is set to {}", numberOfThreads);
            } catch (IllegalStateException ise) {
                //ignore
            }
        }

        // Only worker 0 wipes the grid's cache directory before use.
        String invocationGridDiskCachePath = prepareCache(object.getGridName(),cachePath, workerId == 0);

        //close open jar file handles (if loader is present) before changing class loader
        if (connections != null) {
            // On reload, loads through the proxy are cut off before the previous load's jar files
            // are closed; errors while closing are ignored.
            _loader = null;
            for (JarURLConnection c : connections)
                try {
                    c.getJarFile().close();
                } catch (IOException e) {
                    //ignore
                }
        } else {
            connections = new LinkedList<JarURLConnection>();
            try {
                // Registration for grid events happens on the first load only, and a failure is
                // logged, not thrown.
                DataAccessor.registerForInvocationGridEvents(invocationGridId);
            } catch (StateServerException e) {
                logger.error("Exception while registering for IG events", e);
            }
        }

        List<Dependency> dependencies = new LinkedList<Dependency>(object.getDependencies());
        // A set, because every CLASS dependency yields the same classes-root URL, which must be
        // added only once.
        Set<URL> classpathURLs = new HashSet<URL>();
        //main worker downloads the dependencies; all other workers expect their files to exist
        Collections.shuffle(dependencies);
        for (Dependency dependency : dependencies) {
            // For workers other than 0, a missing file is an error instead of a download.
            classpathURLs.add(cacheDependency(dependency, invocationGridDiskCachePath, workerId != 0));
        }
        URL[] classpathURLsArray = new URL[classpathURLs.size()];
        // With newClassLoader false, the current URLClassLoader is extended in place, and a fresh
        // loader is built if reflection fails. With newClassLoader true, a fresh loader parented
        // by this class's loader is always built. On a reload with newClassLoader false, _loader
        // is null here and so not a URLClassLoader, and the call ends in the exception below.
        if (object.getNewClassLoader() == false && _loader instanceof URLClassLoader) {
            try {
                //add URLs to the existing loader; fall back to a new loader on failure
                addURLs((URLClassLoader) _loader, classpathURLs);
            } catch (Exception e) {
                _loader = new URLClassLoader(classpathURLs.toArray(classpathURLsArray), InvocationGridLocalCache.class.getClassLoader());
            }
        } else if (object.getNewClassLoader()) {
            _loader = new URLClassLoader(classpathURLs.toArray(classpathURLsArray), InvocationGridLocalCache.class.getClassLoader());
        } else if (object.getNewClassLoader() == false) {
            throw new InvokeException("This invocation grid does not support reloading. Unload it first.");
        }

        int clientCacheSize = object.getClientCacheSize();
        // A negative size leaves the accessor's cache limit unchanged.
        if (clientCacheSize >= 0)
            DataAccessor.setMaxCacheKB(clientCacheSize);

        return object;
    }

    /**
     * URLClassLoader.addURL is protected, so it is invoked reflectively. A URL whose string form
     * matches an existing one, ignoring case, is skipped; the existing list is read once, before
     * the loop.
     */
    private static void addURLs(URLClassLoader urlClassLoader, Collection<URL> urls) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        URL[] existingURLs = urlClassLoader.getURLs();

        Class sysclass = URLClassLoader.class;
        Method method = sysclass.getDeclaredMethod("addURL", URL.class);
        method.setAccessible(true);

        for (URL url : urls) {
            boolean duplicate = false;
            for (URL existingURL : existingURLs) {
                if (existingURL.toString().equalsIgnoreCase(url.toString())) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate)
                method.invoke(urlClassLoader, url);
        }
    }

    /**
     * Returns the classpath URL for a dependency and makes sure its file exists on disk. A JAR
     * named lib.jar maps to cache/lib.jar with the URL jar:file:.../lib.jar!/. A CLASS with path
     * com.acme.Foo maps to cache/classes/com/acme/Foo.class, with the classes root as URL. A
     * missing file is read from the store under the dependency's key and written out, unless
     * shouldExist is set.
     */
    private static URL cacheDependency(Dependency dependency, String invocationGridDiskCachePath, boolean shouldExist) throws InvokeException {

        URL url = null;
        File file = null;
        switch (dependency.getType()) {
            case JAR:
                file = new File(invocationGridDiskCachePath + File.separator + dependency.getName());
                // Rejects names that resolve outside the grid cache, such as ../x.jar.
                ensureInside(new File(invocationGridDiskCachePath), file, false);
                try {
                    url = new URL("jar", "", -1, file.toURI().toString() + "!/");
                    file.toURI().toURL();
                } catch (MalformedURLException e) {
                    throw new InvokeException("Error writing file to disk cache.", e);
                }
                URLConnection c = null;
                try {
                    c = url.openConnection();
                } catch (IOException e) {
                    throw new InvokeException("Cannot create connection to disk cache");
                }
                c.setUseCaches(true);
                // Jar connections are recorded so the next reload can close their jar files.
                if (c instanceof JarURLConnection)
                    connections.add((JarURLConnection) c);
                break;
            case CLASS:
                String path = dependency.getPath();
                int dotIndex = path.lastIndexOf(".");
                // A path without a dot, such as Foo, gets an empty package and lands directly in
                // the classes root, which is why allowBase is true for the directory check.
                String classPackage = dotIndex > 0 ? path.substring(0, dotIndex) : "";
                String className = dotIndex > 0 ? path.substring(dotIndex + 1, path.length()) : path;
                File directory = new File(invocationGridDiskCachePath + File.separator + InvocationGridLocalCache.classDirectory
                        + File.separator + classPackage.replace('.', File.separatorChar));
                File classRoot = new File(invocationGridDiskCachePath + File.separator + InvocationGridLocalCache.classDirectory);
                ensureInside(classRoot, directory, true);
                ensureInside(classRoot, new File(directory, className + ".class"), false);
                directory.mkdirs();
                if (!directory.exists())
                    throw new InvokeException("Error writing file to disk cache. Cannot create directory structure");
                //in case a package is specified, we expect class directory to be structured into folders by packages
                File rootClassDirectory = new File(invocationGridDiskCachePath + File.separator + InvocationGridLocalCache.classDirectory);
                try {
                    url = rootClassDirectory.toURI().toURL();
                } catch (MalformedURLException e) {
                    throw new InvokeException("Error writing file to disk cache.", e);
                }
                file = new File(directory.getAbsolutePath() + File.separator + className + ".class");
                break;
            default:
                throw new InvokeException("Unsupported dependency type");
        }
        if (url == null) {
            throw new InvokeException("Error writing file to disk cache. File not found");
        }
        if (!file.exists()) {
            if (shouldExist)
                throw new InvokeException("File which was expected to exist was not found: " + file);
            // The dependency is cast to KeyedObject to get its store key; the bytes are read
            // unlocked and bypass the client cache.
            DataAccessor da = new DataAccessor(((KeyedObject) dependency).getKey());
            da.setLockedWhenReading(false);
            da.setAllowCaching(false);
            byte[] dependencyContents = null;
            try {
                dependencyContents = (byte[]) da.readObject(false);
            } catch (Exception e) {
                throw new InvokeException("Error reading dependency "+dependency.getName(), e);
            }
            if (dependencyContents == null)
                throw new InvokeException("Cannot read dependency object. Key = "+da.getKey()+";  File = "+file);
            logger.debug("Successfully read IG dependency object {} from the store", da.getKey());
            writeToFile(dependencyContents, file);
        }
        return url;
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. The trailing
     * separator on the prefix keeps /cache/ig2 from counting as inside /cache/ig, and allowBase
     * also accepts the base itself.
     */
    private static void ensureInside(File base, File file, boolean allowBase) throws InvokeException {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            if (!(filePath.startsWith(prefix) || (allowBase && filePath.equals(basePath))))
                throw new InvokeException("Path is outside of the invocation grid cache: " + file);
        } catch (IOException e) {
            throw new InvokeException("Error resolving path in disk cache.", e);
        }
    }

    private static void writeToFile(byte[] bytes, File file) throws InvokeException {
        if (file.exists())
            file.delete();
        try {
            OutputStream output = null;
            try {
                output = new BufferedOutputStream(new FileOutputStream(file));
                output.write(bytes);
                // Written files are scheduled for deletion when the JVM exits.
                file.deleteOnExit();
            } finally {
                if (output != null)
                    output.close();
            }
        } catch (IOException ex) {
            throw new InvokeException("Error writing to invocation grid cache", ex);
        }
    }


    /**
     * Creates the general cache directory if needed and returns the absolute path of the per-grid
     * subdirectory under it, wiping that subdirectory first when clearIfExists is set. The grid
     * name is checked to stay inside the general cache. An unusable directory ends in
     * InvokeException, and the outer message lists isDirectory, exists and canWrite.
     */
    private static String prepareCache(String name, final String cachePath, boolean clearIfExists) throws InvokeException {
        File generalCache = new File(cachePath);
        if (!generalCache.exists())
            generalCache.mkdirs();
        if (generalCache.isDirectory() && generalCache.exists() && generalCache.canWrite()) {
            //clear contents of old temp directory if necessary
            File igCache = new File(generalCache.getAbsolutePath() + File.separator + name);
            ensureInside(generalCache, igCache, false);
            if (clearIfExists)
                cleanDiskCache(igCache.getAbsolutePath());
            igCache.mkdir();
            if (igCache.isDirectory() && igCache.exists() && igCache.canWrite())
                return igCache.getAbsolutePath();
            throw new InvokeException("Error initializing the IG cache.");
        }
        throw new InvokeException("Error initializing the IG cache." + generalCache.isDirectory() + "," + generalCache.exists()
                + "," + generalCache.canWrite());
    }

    static void cleanDiskCache(String cachePath) {
        File generalCache = new File(cachePath);
        if (generalCache.exists())
            deleteDir(generalCache);
    }

    /**
     * Deletes depth first; a child that cannot be deleted is logged at debug level and the walk
     * goes on. The return value reports only whether dir itself was deleted, which fails while any
     * child remains.
     */
    private static boolean deleteDir(java.io.File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new java.io.File(dir, children[i]));
                if (!success) {
                    logger.debug("Cannot delete cache entry " + children[i]);
                }
            }
        }
        return dir.delete();
    }
}

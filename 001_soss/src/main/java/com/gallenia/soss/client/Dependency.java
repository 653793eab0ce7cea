package com.gallenia.soss.client;

import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.pmi.KeyedObject;
import com.gallenia.soss.client.util.NotImplementedException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * Represents a dependency for gridlets and event notification handlers. 
 * <p>
 * If your grid code requires new classes to be deployed at the ScaleOut StateServer servers at the time the grid code is deployed, use
 * this class to specify their location in your 
 * development environment. A single instance of this class can contain only a single dependency.
 * <p>
 * A dependency can be a single class file or a collection of class files packaged in a jar file.
 * </p>
 */
public class Dependency extends KeyedObject{

    /**
     * Specifies the type of a dependency.
     */
    public enum DependencyType implements Serializable {
        /**
         * Identifies the dependency as a single class.
         */
        CLASS,
        /**
         * Identifies the dependency as a jar file.
         */
        JAR
    }
    /**
     * Fixed so that serialized dependencies stay readable while the field layout is unchanged.
     */
    private static final long serialVersionUID = 1L;
    DependencyType type;
    String name;
    /**
     * Returns the name of the dependency.
     *
     * @return the name of this dependency.
     */
    public String getName(){
        return name;
    }
    /**
     * A file path for JAR dependencies. The class-name constructor stores the class name here, and
     * stream-based dependencies leave it null.
     */
    String path;

    /**
     * Returns the type of the dependency, either represented as a Java "class" or Java "jar". 
     * 
     * @return the type of this dependency.
     */
    public DependencyType getType(){
        return type;
    }
    /**
     * Returns the path to the dependency.
     * <p>
     * The path is one of the arguments you specified when creating the instance using a constructor.
     * It must be a valid path when the dependency is used, not necessarily when the instance is created.
     * @return the location of the dependency.
     */
    public String getPath(){
        return path;
    }
    transient InputStream inputStream;

    Dependency(DependencyType type, String name, String path){
        // Names of up to 256 characters pass, and 257 or more throw. A null name fails here with
        // NullPointerException.
        if (name.length() > 256) throw new IllegalArgumentException("Dependency name is too long");
        this.type = type;
        this.name = name;
        this.path = path;
    }

    /**
     * Stream-based form: path stays null, and getInputStream returns this stream without looking
     * at type.
     */
    Dependency(DependencyType type, String name, InputStream inputStream){
        if (name.length() > 256) throw new IllegalArgumentException("Dependency name is too long");
        this.type = type;
        this.name = name;
        this.inputStream = inputStream;
    }

    /**
     * @hidden
     */
    Dependency(String dependencyName, String className, Class clazz){
        // The class name goes into the path field. this() must come first, so the null check on
        // clazz runs after delegation.
        this(Dependency.DependencyType.CLASS, dependencyName, className);
        if (clazz == null) throw new IllegalArgumentException("Class cannot be null");
        this.clazz = clazz;
    }

    /**
     * Transient, like inputStream: a deserialized copy holds null in both fields.
     */
    transient Class clazz;
    private Dependency() {

    }
    private InputStream getInputStream() throws IOException {
        if (inputStream != null) return inputStream;
        BufferedInputStream buffer;
        switch (type) {
            case JAR:
                FileInputStream fi = new FileInputStream(new File(path));
                buffer = new BufferedInputStream(fi);
                break;
            case CLASS:
                Class c = clazz;
                String className = c.getName();
                // For example, com.example.Foo becomes com/example/Foo.class, the resource name
                // the class loader resolves.
                String classAsPath = className.replace('.','/') + ".class";
                ClassLoader loader = c.getClassLoader();
                InputStream stream;
                // Bootstrap classes have no loader; fall back to the system class loader.
                if (loader == null) {
                    loader = ClassLoader.getSystemClassLoader();
                    stream = loader.getResourceAsStream(classAsPath);
                    if (stream == null) throw new IOException("Cannot find class loader for class " + className);
                } else{
                    stream = loader.getResourceAsStream(classAsPath);
                }
                buffer = new BufferedInputStream(stream);
                break;
            default:
                throw new NotImplementedException("Not supported");
        }
        return buffer;
    }

    byte[] getDependencyBytes() throws IOException {
        InputStream origin = getInputStream();
        // Reads in 2048-byte chunks. The whole dependency is held in memory and returned as one
        // array.
        byte[] b = new byte[2048];
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        int len = 0;
        try {
            while ((len = origin.read(b)) > 0){
                out.write(b,0,len);
            }
        } finally {
            // A caller-supplied stream is consumed and closed here too, and getInputStream returns
            // that same stream on any later call.
            origin.close();
        }
        return out.toByteArray();
    }
    void setKey(StateServerKey key)
    {
        this.key = key;
    }

    @Override
    public String toString() {
        return "Dependency{" +
                "type=" + type +
                ", name='" + name + '\'' +
                ", path='" + path + '\'' +
                ", inputStream=" + inputStream +
                ", clazz=" + clazz +
                '}';
    }
}

package com.gallenia.soss.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Specifies custom serialization logic for an object type. You can register this serialization logic on a {@link CachedObjectId} instance, thereby associating the behavior with a specific object
 * type. 
 *
 * @param <O> the type of the object to be serialized deserialized.
 */
public abstract class CustomSerializer<O>
{
    /**
     * @hidden
     */
    protected Class<O> objectClass;

    /**
     * @hidden
     */
    protected CustomSerializer(){
    }

    /**
     * Converts an object instance to bytes.
     * @param stream the {@link OutputStream} that receives the serialized bytes.
     * @param object the object instance to serialize.
     * @throws ObjectNotSupportedException if the implementation does not support the type of object
     * passed in as argument <code> object </code>.
     * @throws IOException if the output stream <code> stream </code> throws an exception when this method
     * attempts to write bytes. The internal state of this instance is undefined when this exception occurs.
     */
    public abstract void serialize(OutputStream stream, O object) throws ObjectNotSupportedException, IOException;

    /**
     * Creates an object instance from bytes.
     * @param stream the {@link InputStream} that supplies the serialized bytes.
     * @return an object instance of type T.
     * @throws ObjectNotSupportedException if the implementation does not support the type of object
     * passed in as argument <code> object </code>.
     * @throws java.io.EOFException if the end of the input stream is reached before the deserialization operation is complete.
     * @throws IOException if an I/O error occurs while reading from the input stream.
     * @throws ClassNotFoundException if a required class cannot be found during deserialization.
     */
    public abstract O deserialize(InputStream stream) throws ObjectNotSupportedException, IOException, ClassNotFoundException;

    /**
     * Similar to {@link CustomSerializer#deserialize(java.io.InputStream)},
     * but this method can be optimized in some cases to set fields in an existing object instance
     * rather than always create a new instance. For example, this method can be used to handle certain
     * internal data structures, such as sets and arrays, to avoid having to always create a new container before filling its contents.
     * <p>
     * <b>Important</b>: Although this method returns an instance of O, the returned instance may
     *                   be the same instance that was passed as argument <code> instance </code>,
     *                   but with some of its fields changed. The implementation <b>must not</b>
     *                   expect that the returned instance is a new instance with fields set to
     *                   default initial values, that is, the same instance will be passed for
     *                   <code>instance</code> upon each call. To use this method, you must implement
     *                   the interface {@link InstanceProvider}.
     *                   
     * @param stream the {@link InputStream}that supplies the serialized bytes.
     * @param instance the instance to which the implementation can assign deserialized data.
     * @return an object instance, of type O, possibly created by the specified instance.
     * @throws ObjectNotSupportedException if the implementation does not support the type of object
     * passed in as argument <code> object </code>.
     * @throws java.io.EOFException if the end of the input stream is reached before the deserialization operation is complete.
     * @throws IOException if an I/O error occurs while reading from the input stream.
     * @throws ClassNotFoundException if a required class cannot be found during deserialization.
     */
    public O deserialize(InputStream stream, O instance) throws ObjectNotSupportedException, IOException, ClassNotFoundException{
        // The default ignores instance and delegates to deserialize(stream), so a new object comes
        // back on every call. Reuse of the passed instance happens only in subclasses that
        // override this method. Callers must use the returned value either way, not the argument.
        return deserialize(stream);
    }

    /**
     * Sets the type of the object that will be deserialized using the {@link CustomSerializer#deserialize(InputStream)} method.
     * @param c the type of the object to be serialized or deserialized.
     */
    public void setObjectClass(Class<O> c){        
        // Stored as given, with no null check. getObjectClass returns null until this is called or
        // a subclass assigns the protected field.
        objectClass = c;
    }

    /**
     * Returns the type of the object that will be deserialized using the {@link CustomSerializer#deserialize(InputStream)} method.
     * @return the type of the object.
     */
    public Class<O> getObjectClass(){
        // Returns the field directly. It is null if setObjectClass was never called and no
        // subclass set objectClass.
        return objectClass;
    }

    /**
     * The size of the byte array to instantiate as a buffer for this object.
     * <p>
     * The default behavior of the custom serializer is to return 0, signalling that the byte buffer should be
     * instantiated as a growing buffer. If an object's serialized size is known and has a low variance, this method
     * should be overridden to return the size (in bytes).
     * </p>
     *
     * @return the size that the byte buffer should be instantiated to, or 0 to signal that the byte buffer should automatically grow.
     */    
    public int getSize(){
        // Zero is a signal for a growing buffer, not a size. An override returning, say, 512 asks
        // for a 512-byte array up front, which suits objects whose serialized size is stable.
        return 0;
    }
}

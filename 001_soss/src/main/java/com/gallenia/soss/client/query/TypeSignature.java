/*
 * Builds an identity for an indexed type from the classes and methods added to it, each with its
 * hash index priority. While unlocked, add calls append pipe-separated text to a buffer.
 * toByteArray hashes that text with SHA-256, keeps the digest, and drops the buffer. The instance
 * is then locked: further add calls throw, and later toByteArray calls return the same stored
 * digest.
 */
package com.gallenia.soss.client.query;

import com.gallenia.soss.client.HashIndexPriority;
import com.gallenia.soss.client.util.BitConverter;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class TypeSignature
{
    /**
     * Only the digest assignment in toByteArray synchronizes on this lock.
     */
    public final Object _lock = new Object();
    private byte[] _signatureBytes;       // can be non-null for locked TypeSignature
    private StringBuffer _signatureString; // non-null for unlocked TypeSignature

    /*
     * Creates a locked instance of TypeSignature
     */
    public TypeSignature(byte[] signatureBytes)
    {
        if (signatureBytes == null)
            throw new IllegalArgumentException("signatureBytes");
        _signatureBytes = signatureBytes;
        _signatureString = null;
    }

    /*
     * Creates an unlocked instance of TypeSignature
     */
    public TypeSignature()
    {
        _signatureBytes = null;
        _signatureString = new StringBuffer();
    }

    /*
     * Clones the specified TypeSignature
     */
    public TypeSignature(TypeSignature copyFrom)
    {
        // The buffer contents are copied into a new StringBuffer, so later add calls on the copy
        // do not change the source.
        _signatureBytes = copyFrom._signatureBytes;
        _signatureString = new StringBuffer(copyFrom._signatureString);
    }

    /*
     * @return signature bytes, locks this TypeSignature
     */
    public byte[] toByteArray()
    {
        MessageDigest md;
        try
        {
            md = MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException e)
        {
             throw new UnsupportedOperationException("Cannot initialize hashing algorithm");
        }
        // Only the first call hashes; after _signatureString is cleared, add throws and this
        // branch is skipped.
        if (_signatureBytes == null)
        {
            StringBuffer signatureString = _signatureString;
            synchronized (_lock)
            {
                _signatureBytes = md.digest(BitConverter.getBytes(signatureString.toString()));
            }
            _signatureString = null;
        }
        return _signatureBytes;
    }

    /*
     * Adds specified class with priorityBits to TypeSignature
     */
    void add(Class c, HashIndexPriority priority)
    {
        if (c == null)
            throw new IllegalArgumentException("type");
        if (_signatureString == null)
            throw new RuntimeException("A TypeSignature has already been " +
                    "generated. This TypeSignature is now locked.");
        _signatureString.append(c.getName()).append('|');
        appendPriority(priority);
    }

    /*
     * Adds specified field with priorityBits to TypeSignature
     */
    void add(Method field, HashIndexPriority priority)
    {
        if (field == null)
            throw new IllegalArgumentException("type");
        if (_signatureString == null)
            throw new RuntimeException("A TypeSignature has already been " +
                    "generated. This TypeSignature is now locked.");
        _signatureString.append(field.getDeclaringClass().getName()).append('|')
                .append(field.getName()).append('|');
        appendPriority(priority);
    }

    /*
     * Appends priority bits for class or field
     */
    private void appendPriority(HashIndexPriority priority)
    {
        _signatureString.append(priority.getValue()).append('|');
    }
}

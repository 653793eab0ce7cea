package com.gallenia.soss.client;

import java.io.Serializable;

/**
 * Exposes object stored in a cache along with its metadata and create policy.
 */
public final class SossObjectDescriptor implements Serializable {

    /**
     * Any of these may be null, because the constructor stores its arguments without checks.
     */
    private Serializable object = null;
    private ObjectMetadata metadata = null;
    private CreatePolicy policy = null;
    /**
     * Set only from within this package; callers can read it but not replace or clear it.
     */
    private Exception insertException = null;

    /**
     * The argument order is object, policy, metadata, which differs from the field order.
     */
    public SossObjectDescriptor(Serializable object, CreatePolicy policy, ObjectMetadata metadata) {
        this.object = object;
        this.metadata = metadata;
        this.policy = policy;
    }

    public Serializable getObject() {
        return object;
    }

    /**
     * Set Serializable object for the object descriptor.
     * @param object is set as a value to be stored in object descriptor,
     * e.g., it might be an incremented counter or a modified date field.
     */
    public void setObject(Serializable object) {
        this.object = object;
    }

    public ObjectMetadata getMetadata() {
        return metadata;
    }

    /**
     *
     * @param metadata is set as a metadata to be stored in object descriptor.
     */
    public void setMetadata(ObjectMetadata metadata) {
        this.metadata = metadata;
    }

    public CreatePolicy getPolicy() {
        return policy;
    }

    /**
     * @param policy indicates the action when object is missing.
     */
    public void setPolicy(CreatePolicy policy) {
        this.policy = policy;
    }
    /**
     * @return Possible exception that occurred while inserting the object.
     */
    public Exception getInsertException() {
		return insertException;
	}
    
    /**
     * Package-private; not part of the public API.
     */
    void setInsertException(Exception insertException) {
		this.insertException = insertException;
	}

}

/*
 * Enumerates the store-access status codes, each constant pairing a fixed human-readable message
 * with a way to build the exception that reports it. Every constant overrides getMessage to return
 * one of the private message strings declared after the constants. A few constants also override
 * the one-argument getStateServerException to return a more specific StateServerException subtype.
 * The no-argument form routes through the one-argument method, so those per-constant overrides
 * still take effect when no cause is supplied.
 */
package com.gallenia.soss.client.messaging;

import com.gallenia.soss.client.da.NotLicensedException;
import com.gallenia.soss.client.da.ObjectExistsException;
import com.gallenia.soss.client.da.ObjectLockedException;
import com.gallenia.soss.client.da.ObjectNotFoundException;
import com.gallenia.soss.client.da.ReadThroughPendingException;
import com.gallenia.soss.client.da.RemoteStoreConfigurationException;
import com.gallenia.soss.client.da.ServiceUnavailableException;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.util.NotImplementedException;

/**
 *  <p>StateServer status codes.</p>
 *
 */
public enum StatusCodes 
{
    /**
     * Constants without a getStateServerException override, such as this one, fall back to the
     * base method and yield a plain StateServerException; declaration order sets each ordinal(),
     * so inserting or moving a constant changes the ordinals of every constant after it.
     */
    CANT_INIT {
        @Override
        public String getMessage() {
            return SOSS_SL_ERR_CANT_INIT;
        }
    },
    BAD_HANDLE {
        @Override
        public String getMessage() {
            return SOSS_SL_ERR_BAD_HANDLE;
        }
    },
    HANDLE_BUSY {
        @Override
        public String getMessage() {
            return SOSS_SL_ERR_HANDLE_BUSY;
        }
    },
    CANT_CONNECT {
        @Override
        public String getMessage() {
            return SOSS_SL_ERR_CANT_CONNECT;
        }

        // A connection failure becomes a ServiceUnavailableException carrying this status and the
        // given cause, so callers can catch an unreachable service apart from other store errors.
        @Override
        public ServiceUnavailableException getStateServerException(final Throwable cause) {
            return new ServiceUnavailableException(this, cause);
        }
    },
    BAD_KEY {
        @Override
        public String getMessage() {
            return SOSS_SL_ERR_BAD_KEY;
        }
    },
    BAD_ARGS {
        @Override
        public String getMessage() {
            return SOSS_SL_ERR_BAD_ARGS;
        }
    },
    CANT_ACCESS {
        @Override
        public String getMessage() {
            return SOSS_SL_ERR_CANT_ACCESS;
        }
    },
    OBJ_EXISTS {
        @Override
        public String getMessage() {
            return SOSS_SL_ERR_OBJ_EXISTS;
        }

        // Creating an object under a key that is already taken is reported as
        // ObjectExistsException rather than the general type.
        @Override
        public ObjectExistsException getStateServerException(final Throwable cause) {
            return new ObjectExistsException(this, cause);
        }
    },
    OBJ_NOT_FOUND {
        @Override
        public String getMessage() {
            return SOSS_SL_ERR_OBJ_NOT_FOUND;
        }

        // Update or removal of a missing object maps to ObjectNotFoundException, again passing
        // this constant and the cause through.
        @Override
        public ObjectNotFoundException getStateServerException(final Throwable cause) {
            return new ObjectNotFoundException(this, cause);
        }
    },
    NOT_READING {
        @Override
        public String getMessage() {
            return SOSS_SL_ERR_NOT_READING;
        }
    },
    APPNAME_INUSE {
        @Override
        public String getMessage() {
            return SOSS_SL_ERR_APPNM_INUSE;
        }
    },
    OBJ_LOCKED {
        @Override
        public String getMessage() {
            return SOSS_SL_ERR_OBJ_LOCKED;
        }

        // An object locked under another lock ticket yields ObjectLockedException, so lock
        // contention can be handled on its own.
        @Override
        public ObjectLockedException getStateServerException(final Throwable cause) {
            return new ObjectLockedException(this, cause);
        }
    },
    LOW_MEM {
        @Override
        public String getMessage() {
            return SOSS_SL_ERR_NO_MEM;
        }
    },
    OP_FAILED {
        @Override
        public String getMessage() {
            return SOSS_SL_ERR_OP_FAILED;
        }
    },
    NOT_LICENSED {
        @Override
        public String getMessage() {
            return SOSS_SL_ERR_NOT_LICENSED;
        }

        // Licensing failures map to NotLicensedException with this status and cause.
        @Override
        public NotLicensedException getStateServerException(final Throwable cause) {
            return new NotLicensedException(this, cause);
        }
    },
    NOT_READY {
        @Override
        public String getMessage() {
            return SOSS_SL_ERR_NOT_READY;
        }
    },
    TIME_OUT {
        @Override
        public String getMessage() {
            return SOSS_SL_ERR_TIME_OUT;
        }
    },
    OBJ_READING {
        @Override
        public String getMessage() {
            return SOSS_SL_ERR_OBJ_READING;
        }

        // An object whose read-through is still under way maps to ReadThroughPendingException.
        @Override
        public ReadThroughPendingException getStateServerException(final Throwable cause) {
            return new ReadThroughPendingException();
        }
    },
    VERSION_MISMATCH {
        @Override
        public String getMessage() {
            return SOSS_SL_ERR_VER_MISMATCH;
        }
    },
    BAD_PROPERTIES {
        @Override
        public String getMessage() {
            return SOSS_SL_ERR_BAD_PROPERTIES;
        }
    },
    AUTH_NOT_NEEDED {
        @Override
        public String getMessage() {
            return SOSS_SL_ERR_AUTH_NOT_NEEDED;
        }
    },
    MULTI_LOGIN {
        @Override
        public String getMessage() {
            return SOSS_SL_ERR_MULTI_LOGIN;
        }
    },
    NOT_AUTHORIZED {
        @Override
        public String getMessage() {
            return SOSS_SL_ERR_NOT_AUTHORIZED;
        }
    },
    REM_ACCESS_ERROR {
        @Override
        public String getMessage() {
            return SOSS_SL_ERR_CANT_ACCESS_REM;
        }
    },
    REM_NO_ACTIVE_STORE {
        @Override
        public String getMessage() {
            return SOSS_SL_ERR_NO_ACTIVE_REM;
        }

        // This constant and the next two all map to RemoteStoreConfigurationException, so one
        // catch of that type covers no active remote store, an unset local store name and a remote
        // name equal to the local one; the status passed in tells them apart.
        @Override
        public RemoteStoreConfigurationException getStateServerException(final Throwable cause) {
            return new RemoteStoreConfigurationException(this, cause);
        }
    },
    LCL_NAME_NOT_SET {
        @Override
        public String getMessage() {
            return SOSS_SL_ERR_LOCAL_NAME_NOT_SET;
        }

        @Override
        public RemoteStoreConfigurationException getStateServerException(final Throwable cause) {
            return new RemoteStoreConfigurationException(this, cause);
        }
    },
    LCL_NAME_EQL_REMOTE_NAME {
        @Override
        public String getMessage() {
            return SOSS_SL_LCL_NAME_EQL_REMOTE_NAME;
        }

        @Override
        public RemoteStoreConfigurationException getStateServerException(final Throwable cause) {
            return new RemoteStoreConfigurationException(this, cause);
        }
    },
    /** Operation not implemented. */
    NOT_IMPLEMENTED {
        // Like every other constant, this one overrides getMessage; leaving the override out would
        // make getMessage throw at run time for this status.
        @Override
        public String getMessage() {
            return SOSS_SL_ERR_NOT_IMPLEMENTED;
        }
    };

    /**
     * The message texts are constant strings, so the constant bodies above can return them
     * although they are declared afterwards; each is returned by exactly one constant, and the
     * names do not always match, for example LOW_MEM returns SOSS_SL_ERR_NO_MEM.
     */
    private static final String SOSS_SL_ERR_CANT_INIT =
            "SOSS store access: cannot initialize store access module";
    private static final String SOSS_SL_ERR_HANDLE_BUSY =
            "SOSS store access: handle is in use by another storage operation";
    private static final String SOSS_SL_ERR_BAD_HANDLE =
            "SOSS store access: invalid or stale access handle";
    private static final String SOSS_SL_ERR_CANT_CONNECT =
            "SOSS store access: can't connect to the StateServer service";
    private static final String SOSS_SL_ERR_BAD_KEY =
            "SOSS store access: null value supplied for object key";
    private static final String SOSS_SL_ERR_BAD_ARGS =
            "SOSS store access: invalid arguments supplied for store access";
    private static final String SOSS_SL_ERR_CANT_ACCESS =
            "SOSS store access: communications error accessing the StateServer service";
    private static final String SOSS_SL_ERR_OBJ_EXISTS =
            "SOSS store access: object already exists; cannot be created";
    private static final String SOSS_SL_ERR_OBJ_NOT_FOUND =
            "SOSS store access: object not found; cannot be updated or removed";
    private static final String SOSS_SL_ERR_NOT_READING =
            "SOSS store access: a read operation was not in progress";
    private static final String SOSS_SL_ERR_APPNM_INUSE =
            "SOSS store access: the application name is already in use";
    private static final String SOSS_SL_ERR_OBJ_LOCKED =
            "SOSS store access: object was locked with another lock ticket";
    private static final String SOSS_SL_ERR_NO_MEM =
            "SOSS store access: insufficient memory to create object";
    private static final String SOSS_SL_ERR_OP_FAILED =
            "SOSS store access: operation failed";
    /**
     * The two literals joined with + still form a single compile-time constant.
     */
    private static final String SOSS_SL_ERR_NOT_LICENSED =
            "SOSS store access: client is not licensed to perform "+
            "this operation";
    private static final String SOSS_SL_ERR_NOT_READY =
            "SOSS store access: the store is not ready to perform this operation";
    private static final String SOSS_SL_ERR_TIME_OUT =
            "SOSS store access: a timeout occurred while performing the operation";
    private static final String SOSS_SL_ERR_OBJ_READING =
            "SOSS store access: object does not exist but a read-through is in progress";
    private static final String SOSS_SL_ERR_VER_MISMATCH =
            "SOSS store access: update failed due to version mismatch with optimistic locking";
    private static final String SOSS_SL_ERR_BAD_PROPERTIES =
            "SOSS store access: invalid property specification supplied";
    private static final String SOSS_SL_ERR_AUTH_NOT_NEEDED =
            "SOSS store access: this application does not use authorization";
    private static final String SOSS_SL_ERR_MULTI_LOGIN =
            "SOSS store access: another user is already logged in to this application on this client";
    private static final String SOSS_SL_ERR_NOT_AUTHORIZED =
            "SOSS store access: user is not authorized for this operation";
    private static final String SOSS_SL_ERR_CANT_ACCESS_REM =
            "SOSS store access: cannot access this object from a remote store";
    private static final String SOSS_SL_ERR_NO_ACTIVE_REM =
            "SOSS store access: none of the specified remote stores exists or is active";
    private static final String SOSS_SL_ERR_LOCAL_NAME_NOT_SET =
            "SOSS store access: a name for the local store has not yet been set";
    private static final String SOSS_SL_LCL_NAME_EQL_REMOTE_NAME =
            "SOSS store access: the provided remote store name is the same as the local store name";
    private static final String SOSS_SL_ERR_NOT_IMPLEMENTED =
            "SOSS store access: a request was made to perform an operation not implemented in this release";

    /** returns the StateServer exception.
     * @param cause nested exception that caused this exception to the thrown.
     */
    public StateServerException getStateServerException(final Throwable cause) {
        // Any constant without its own override gets a plain StateServerException built from this
        // status and the cause.
        return new StateServerException(this, cause);
    }

    /** returns the StateServer exception. */
    public StateServerException getStateServerException() {
        // Passing null as the cause through the overridable method means a constant's specific
        // exception type is also produced by this no-argument form.
        return this.getStateServerException(null);
    }

    /** returns the message.
     */
    public String getMessage() {
        // All 28 constants override getMessage, so this is reached only if a constant is added
        // without its own override, and the mistake shows up when getMessage is called rather than
        // at compile time.
        throw new NotImplementedException(
                "getMessage() for " + name() +
                " not appropriately overridden.");
    }
}

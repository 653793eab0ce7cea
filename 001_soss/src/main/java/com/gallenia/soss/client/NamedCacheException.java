/*
 * Defines the base exception of the named cache API and a factory that turns a server status code
 * into the matching subclass. Callers catch a StateServerException, pass it to getException with a
 * short message, and throw the result. That lets client code catch specific failures, such as a
 * missing or locked object, while the server exception stays attached as the cause.
 */
package com.gallenia.soss.client;

import com.gallenia.soss.client.da.StateServerException;

/**
 * Base class for all ScaleOut StateServer named caching exceptions.
 * <p/>
 * This class provides two constructors to be used for various named cache exceptions.
 *
 */
public class NamedCacheException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * This constructor is public, unlike the message-only one, so code outside the package can
	 * wrap a cause.
	 */
	public NamedCacheException(String message, Exception innerException) {
        super(message, innerException);
    }

    /**
     * @param errMsg the detailed description of the exception
     */
    NamedCacheException(String errMsg) {
        super(errMsg);
    }


    /**
     * Each listed status code maps to one subclass, and several security codes and remote-store
     * configuration codes share a class.
     */
    static NamedCacheException getException(String basicMessage, StateServerException serverException){
        switch (serverException.getStatusCode()){
            case OBJ_EXISTS:
                return new NamedCacheObjectAlreadyExistsException(basicMessage,serverException);
            case OBJ_NOT_FOUND:
                return new NamedCacheObjectNotFoundException(basicMessage,serverException);
            case OBJ_LOCKED:
                return new NamedCacheObjectLockedException(basicMessage,serverException);
            case NOT_LICENSED:
                return new NamedCacheNotLicensedException(basicMessage,serverException);
            case VERSION_MISMATCH:
                return new NamedCacheOptimisticLockException(basicMessage,serverException);
            case BAD_PROPERTIES:
                return new NamedCacheIndexAttributeException(basicMessage,serverException);
            case NOT_AUTHORIZED:
            case MULTI_LOGIN:
            case AUTH_NOT_NEEDED:
                return new NamedCacheSecurityException(basicMessage, serverException);
            case REM_ACCESS_ERROR:
                return new NamedCacheRemoteStoreAccessException(basicMessage, serverException);
            case REM_NO_ACTIVE_STORE:
                return new NamedCacheNoActiveRemoteStoreException(basicMessage, serverException);
            case LCL_NAME_NOT_SET:
            case LCL_NAME_EQL_REMOTE_NAME:
                return new NamedCacheRemoteStoreConfigurationException(basicMessage, serverException);
            // This is the only branch that drops the server exception, so the result has no cause.
            case NOT_IMPLEMENTED:
                return new NamedCacheNotImplementedException(basicMessage);
            // Any status code not listed is reported as the server being unavailable, and that
            // constructor appends the cause's message after a period.
            default:
                return new NamedCacheServerUnavailableException(basicMessage, serverException);
        }
    }

}

/*
 * Maps each negative StateServer status number to a fixed message and to the exception thrown for
 * it. Every constant overrides getMessage, since the enum-level default throws. Callers normally
 * build exceptions with getStateServerException. Most constants inherit the default, which
 * produces a plain StateServerException. A few override it to return a more specific subtype that
 * callers can catch separately.
 */
package com.gallenia.soss.client;

import com.gallenia.soss.client.util.HasValue;
import com.gallenia.soss.client.util.NotImplementedException;

/**
 * Status codes returned by StateServer operations.
 */
public enum StatusCodes implements HasValue<Integer>
{
	/**
	 * Each constant body returns one of the message strings declared below; the strings are read
	 * only when getMessage runs, after the enum is initialized.
	 */
	CANT_INIT(-101) {
		@Override
		public String getMessage() 
		{
			return SOSS_SL_ERR_CANT_INIT;
		}
	},

	BAD_HANDLE(-102) {
		@Override
		public String getMessage() 
		{
			return SOSS_SL_ERR_BAD_HANDLE;
		}
	},
	
	HANDLE_BUSY(-103) {
		@Override
		public String getMessage() 
		{
			return SOSS_SL_ERR_HANDLE_BUSY;
		}
	},
	
	CANT_CONNECT(-104) {
		@Override
		public String getMessage() 
		{
			return SOSS_SL_ERR_CANT_CONNECT;
		}


		// A failed connection becomes a ServiceUnavailableException, so callers can handle an
		// unreachable service apart from other errors.
		@Override
		public ServiceUnavailableException getStateServerException(Throwable innerThrowable){
			return new ServiceUnavailableException(this, innerThrowable);
		}
	},
	
	BAD_KEY(-105) {
		@Override
		public String getMessage() 
		{
			return SOSS_SL_ERR_BAD_KEY;
		}
	},
	
	BAD_ARGS(-106) {
		@Override
		public String getMessage() 
		{
			return SOSS_SL_ERR_BAD_ARGS;
		}
	},
	
	CANT_ACCESS(-107) {
		@Override
		public String getMessage() 
		{
			return SOSS_SL_ERR_CANT_ACCESS;
		}
	},
	
	OBJ_EXISTS(-108) {
		@Override
		public String getMessage() 
		{
			return SOSS_SL_ERR_OBJ_EXISTS;
		}


		// Creating an object under a key that is already taken surfaces as ObjectExistsException
		// rather than a generic error.
		@Override
		public ObjectExistsException getStateServerException(Throwable innerThrowable){
			return new ObjectExistsException(this, innerThrowable);
		}
	},
	
	OBJ_NOT_FOUND(-109) {
		@Override
		public String getMessage() 
		{
			return SOSS_SL_ERR_OBJ_NOT_FOUND;
		}

		@Override
		public ObjectNotFoundException getStateServerException(Throwable innerThrowable){
			return new ObjectNotFoundException(this, innerThrowable);
		}
	},
	
	NOT_READING (-110) {
		@Override
		public String getMessage() 
		{
			return SOSS_SL_ERR_NOT_READING;
		}
	},
	
	APPNAME_INUSE(-111) {
		@Override
		public String getMessage() 
		{
			return SOSS_SL_ERR_APPNM_INUSE;
		}
	},
	
	OBJ_LOCKED(-112) {
		@Override
		public String getMessage() 
		{
			return SOSS_SL_ERR_OBJ_LOCKED;
		}

		// A lock conflict surfaces as ObjectLockedException, letting callers retry or back off
		// separately from other failures.
		@Override
		public ObjectLockedException getStateServerException(Throwable innerThrowable){
			return new ObjectLockedException(this, innerThrowable);
		}
	},
	
	LOW_MEM(-114) {
		@Override
		public String getMessage() 
		{
			return SOSS_SL_ERR_NO_MEM;
		}
	},
	
	OP_FAILED(-115) {
		@Override
		public String getMessage() 
		{
			return SOSS_SL_ERR_OP_FAILED;
		}
	},

	NOT_LICENSED(-116) {
		@Override
		public String getMessage() 
		{
			return SOSS_SL_ERR_NOT_LICENSED;
		}

		@Override
		public NotLicensedException getStateServerException(Throwable innerThrowable){
			return new NotLicensedException(this, innerThrowable);
		}
	},

	NOT_READY(-117) {
		@Override
		public String getMessage() 
		{
			return SOSS_SL_ERR_NOT_READY;
		}
	},
	
	TIME_OUT(-118) {
		@Override
		public String getMessage() 
		{
			return SOSS_SL_ERR_TIME_OUT;
		}
	},
	/**
	 * Read-through in progress has an empty message. Its exception comes from the no-argument
	 * constructor, which is passed neither this code nor innerThrowable.
	 */
	OBJ_READING(-119){
		@Override
		public String getMessage()
		{
			return "";
		}

		@Override
		public ReadThroughPendingException getStateServerException (Throwable innerThrowable)
		{
			return new ReadThroughPendingException();
		}
	}
	
	;
	
	/**
	 * StateServerException's constructors that take no message use these strings as the exception
	 * text, via getMessage.
	 */
	private static final String SOSS_SL_ERR_CANT_INIT = "SOSS store access: cannot initialize store access module";
	private static final String SOSS_SL_ERR_HANDLE_BUSY = "SOSS store access: handle is in use by another storage operation";
	private static final String SOSS_SL_ERR_BAD_HANDLE = "SOSS store access: invalid or stale access handle";
	private static final String SOSS_SL_ERR_CANT_CONNECT = "SOSS store access: can't connect to the StateServer service";
	private static final String SOSS_SL_ERR_BAD_KEY = "SOSS store access: null value supplied for object key";
	private static final String SOSS_SL_ERR_BAD_ARGS = "SOSS store access: invalid arguments supplied for store access";
	private static final String SOSS_SL_ERR_CANT_ACCESS = "SOSS store access: communications error accessing the StateServer service";
	private static final String SOSS_SL_ERR_OBJ_EXISTS = "SOSS store access: object already exists; cannot be created";
	private static final String SOSS_SL_ERR_OBJ_NOT_FOUND = "SOSS store access: object not found; cannot be updated or removed";
	private static final String SOSS_SL_ERR_NOT_READING = "SOSS store access: a read operation was not in progress";
	private static final String SOSS_SL_ERR_APPNM_INUSE = "SOSS store access: the application name is already in use";
	private static final String SOSS_SL_ERR_OBJ_LOCKED = "SOSS store access: object was locked with another lock ticket";
	private static final String SOSS_SL_ERR_NO_MEM = "SOSS store access: insufficient memory exists to create object";
	private static final String SOSS_SL_ERR_OP_FAILED = "SOSS store access: operation failed";
	private static final String SOSS_SL_ERR_NOT_LICENSED = "SOSS store access: client is not licensed to perform this operation";
	private static final String SOSS_SL_ERR_NOT_READY = "SOSS store access: distributed cache is not ready to perform this operation";
	private static final String SOSS_SL_ERR_TIME_OUT = "SOSS store access: PMI invoke failed due to timeout";
	
	
	/**
	 * Numeric status from the constant's declaration, negative for every constant; set only by the
	 * constructor.
	 */
	int _value;
	
	StatusCodes(int value)
	{
		_value = value;
	}
	
	/** 
	 * Returns the underlying integer value for this status code.
	 */
	public Integer value() 
	{
		return _value;
	}
	
	/**
	 * Default factory: wraps innerThrowable, which may be null, in a StateServerException carrying
	 * this code and its getMessage text. The constants CANT_CONNECT, OBJ_EXISTS, OBJ_NOT_FOUND,
	 * OBJ_LOCKED, NOT_LICENSED and OBJ_READING return subtypes instead.
	 */
	public StateServerException getStateServerException(Throwable innerThrowable){
		return new StateServerException(this, innerThrowable);
	}

	/**
	 * No-cause shortcut. For example, OP_FAILED.getStateServerException() passes null to the
	 * virtual overload. That yields a StateServerException with status OP_FAILED, message "SOSS
	 * store access: operation failed" and no cause.
	 */
	public StateServerException getStateServerException(){
		return this.getStateServerException(null);
	}

	/**
	 * Fallback that throws NotImplementedException naming the constant. A new constant without its
	 * own getMessage fails here, and also fails when an exception is built for it.
	 */
	public String getMessage() {
		throw new NotImplementedException("getMessage() for " + this.name() + " not appropriately overridden.");
	}
}

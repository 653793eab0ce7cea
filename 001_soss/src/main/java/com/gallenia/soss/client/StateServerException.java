package com.gallenia.soss.client;

/**
 * Thrown to indicate that there was a serious error in communication with the StateServer service.
 */
public class StateServerException extends Exception implements ReWrappableException<StateServerException>
{
	private static final long serialVersionUID = 1L;
	private StatusCodes _statusCode = null;
	/**
	 * Records the constructing thread's hash code, so reWrap can tell whether it runs on the same
	 * thread.
	 */
	private int _createdOnThreadId = Thread.currentThread().hashCode();

	/**
	 * Constructor for exception that's usually constructed via StatusCodes.getStateServerException()
	 * @param statusCode for exception
	 */
	public StateServerException(StatusCodes statusCode) 
	{
		super(statusCode.getMessage());
		_statusCode = statusCode;
	}

	/**
	 * Constructor for exception that's usually constructed via StatusCodes.getStateServerException()
	 * @param statusCode for exception
	 * @param message for exception
	 */
	public StateServerException(StatusCodes statusCode, String message) 
	{
		super(message);
		_statusCode = statusCode;
	}

	/**
	 * Constructor for exception that's usually constructed via StatusCodes.getStateServerException()
	 * @param statusCode for exception
	 * @param cause for exception
	 */
	public StateServerException(StatusCodes statusCode, Throwable cause) 
	{
		super(statusCode.getMessage(), cause);
		_statusCode = statusCode;
	}
	
	/**
	 * Constructor for exception that's usually constructed via StatusCodes.getStateServerException()
	 * @param statusCode for exception
	 * @param message for exception
	 * @param cause for exception
	 */
	public StateServerException(StatusCodes statusCode, String message, Throwable cause) 
	{
		super(message, cause);
		_statusCode = statusCode;
	}

	/**
	 * Gets the status code of this exception.
	 */
	public StatusCodes getStatusCode()
	{
		return _statusCode;
	}
	
	protected int getCreatedOnThread() 
	{
		return _createdOnThreadId;
	}
	
	/** @inheritDoc */
	public StateServerException reWrap(StateServerException alreadyWrappedException)
	{
		// On the same thread the exception is returned unchanged. Otherwise a new plain
		// StateServerException is created on the current thread, with the original as its cause.
		// The new one keeps the status code and message but is never a subclass.
		if (alreadyWrappedException.getCreatedOnThread() == Thread.currentThread().hashCode())
			return alreadyWrappedException;
		else
			return new StateServerException(alreadyWrappedException.getStatusCode(), alreadyWrappedException.getMessage(), alreadyWrappedException);
	}
}

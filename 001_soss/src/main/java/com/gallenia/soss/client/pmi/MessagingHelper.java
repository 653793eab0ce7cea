package com.gallenia.soss.client.pmi;

import com.gallenia.soss.client.IndexCollection;
import com.gallenia.soss.client.InvocationGrid;
import com.gallenia.soss.client.Invokable;
import com.gallenia.soss.client.InvokeResult;
import com.gallenia.soss.client.da.Query;
import com.gallenia.soss.client.da.QueryResult;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.messaging.ClientConnectionChannel;
import com.gallenia.soss.client.messaging.StatusCodes;
import com.gallenia.soss.client.messaging.messages.AuthReply;
import com.gallenia.soss.client.messaging.messages.AuthRequest;
import com.gallenia.soss.client.messaging.messages.ClearObjectsRequest;
import com.gallenia.soss.client.messaging.messages.InvokeReply;
import com.gallenia.soss.client.messaging.messages.InvokeRequest;
import com.gallenia.soss.client.messaging.messages.QueryReply;
import com.gallenia.soss.client.messaging.messages.QueryRequest;
import com.gallenia.soss.client.query.Blob;
import com.gallenia.soss.client.query.TypedIndexCollection;

import java.io.Serializable;

/**
 * Utility class for interaction between client and IDS
 * over established message channels.
 */
public class MessagingHelper {

    /**
     * Executes a query request.
     *
     * @param appId application id.
     * @param query specifies match options and query indexes.
     * @return contains only object keys.
     * @throws com.gallenia.soss.client.da.StateServerException
     *
     */
    public static QueryResult query(int appId, Query query) throws StateServerException {
        // Unpacks the query's match options and index collection and sends it as a non-typed
        // query.
        return MessagingHelper.query(appId, query.getMatchOptions(), query.getIndexCollection());
    }

    /**
     * Executes a non-typed query request.
     *
     * @param appId application id.
     * @param matchAll      match options.
     * @param ic            query index collection.
     * @return contains only object keys.
     * @throws com.gallenia.soss.client.da.StateServerException
     *
     */
    public static QueryResult query(int appId, boolean matchAll, IndexCollection ic)
        throws StateServerException {

        // A null index collection is replaced by an empty one, so a request is still sent.
        if (null == ic) {
            ic = new IndexCollection();
        }

        // The final false asks for the matching keys. count sends true and reads only the number.
        QueryRequest request = new QueryRequest(appId, matchAll, ic, false);
        // The cast relies on the channel answering a query request with a QueryReply.
        QueryReply queryReply = getConnectionChannel().send(request);

        return new QueryResult(queryReply.getKeys());
    }

    /**
     * Executes a typed query request.
     *
     * @param appId application id.
     * @param tic      typed query index collections.
     * @return contains only object keys.
     * @throws com.gallenia.soss.client.da.StateServerException
     *
     */
    public static QueryResult query(int appId, TypedIndexCollection tic) throws StateServerException {
        // The typed index collection travels wrapped in a Blob rather than as an IndexCollection.
        QueryRequest request = new QueryRequest(appId, new Blob(tic), false);
        QueryReply queryReply = getConnectionChannel().send(request);

        return new QueryResult(queryReply.getKeys());
    }

    /**
     * Executes a non-typed count request.
     *
     * @param appId application id.
     * @param matchAll      match options.
     * @param ic            query index collection.
     * @return number of keys matching a query.
     * @throws com.gallenia.soss.client.da.StateServerException
     *
     */
    public static int count(int appId, boolean matchAll, IndexCollection ic)
            throws StateServerException {

        if (null == ic) {
            ic = new IndexCollection();
        }

        // The final true asks only for the number of matches. No keys are read from this reply.
        QueryRequest request = new QueryRequest(appId, matchAll, ic, true);
        QueryReply queryReply = getConnectionChannel().send(request);

        return queryReply.getNumKeys();
    }

    /**
     * Executes a typed count request.
     *
     * @param appId application id.
     * @param tic      typed query index collection.
     * @return number of keys matching a query.
     * @throws com.gallenia.soss.client.da.StateServerException
     *
     */
    public static int count(int appId, TypedIndexCollection tic) throws StateServerException {
        // Same count request as above, with the typed index collection wrapped in a Blob.
        QueryRequest request = new QueryRequest(appId, new Blob(tic), true);
        QueryReply queryReply = getConnectionChannel().send(request);

        return queryReply.getNumKeys();
    }

    /**
     * Executes an invoke request. Applicable only to Typed InvokableMethodInfo implementations.
     *
     * @param ig       invocation grid or null for default.
     * @param appId    application id.
     * @param clazz       processing class for invocation
     * @param matchAll must match any or match all.
     * @param ic       object index collection.
     * @param param    processing parameters.
     * @param timeout  invoke timeout (in seconds).
     * @return immediate invokeResult with type R.
     * @throws com.gallenia.soss.client.da.StateServerException
     */
    public static <O, P extends Serializable, R> InvokeResult<R> invoke(InvocationGrid ig, int appId, Class<? extends Invokable<O,P,R>> clazz, boolean matchAll, IndexCollection ic, P param, int timeout)
            throws StateServerException {
        // A null grid is sent as id 0, the default grid.
        InvokeRequest request = new InvokeRequest(ig == null ? 0 : ig.getId(), appId, matchAll, ic, param, clazz, timeout);
        InvokeReply invokeReply = getConnectionChannel().send(request);
        return new InvokeResult<R>(invokeReply);
    }

    /**
     * Executes an invoke request for an invocable method id.
     *
     * @param ig       invocation grid or null for default.
     * @param appId    application id.
     * @param invokeOp invocable method id.
     * @param matchAll must match any or match all.
     * @param ic       object index collection.
     * @param param    processing parameters.
     * @param timeout  invoke timeout (in seconds).
     * @return InvokeResult
     * @throws com.gallenia.soss.client.da.StateServerException
     */
    public static <O, P extends Serializable, R> InvokeResult<R> invoke(InvocationGrid ig, int appId, long invokeOp, boolean matchAll, IndexCollection ic, P param, int timeout)
            throws StateServerException {
        InvokeRequest request = new InvokeRequest(ig == null ? 0 : ig.getId(), appId, matchAll, ic, param, invokeOp, timeout);
        InvokeReply invokeReply = getConnectionChannel().send(request);
        return new InvokeResult<R>(invokeReply);
    }

    /**
     * Executes an invoke request. Applicable only to InvokableMethodInfo implementations.
     *
     * @param ig          invocation grid or null for default.
     * @param appId       application id.
     * @param queryFilter whether the query filter is used.
     * @param clazz       processing class for invocation
     * @param matchAll    must match any or match all.
     * @param ic          query index collection.
     * @param param       processing parameters.
     * @param timeout     invoke timeout (in seconds).
     * @return InvokeResult
     * @throws com.gallenia.soss.client.da.StateServerException
     *
     */
    public static <O, P extends Serializable, R> InvokeResult<R> invoke(InvocationGrid ig, int appId, boolean queryFilter, Class<? extends Invokable<O, P, R>> clazz, boolean matchAll, IndexCollection ic, P param, int timeout)
            throws StateServerException {
        InvokeRequest request = new InvokeRequest(ig == null ? 0 : ig.getId(), appId, queryFilter, matchAll, ic, param, clazz, timeout);
        InvokeReply invokeReply = getConnectionChannel().send(request);
        return new InvokeResult<R>(invokeReply);
    }

    /**
     *
     * @param ig        invocation grid or null for default
     * @param clazz     the class that implements the Invokable interface
     * @param params    the method parameters
     * @param timeout   invoke timeout (in seconds).
     * @return InvokeResult
     * @throws StateServerException
     */
    public static <P extends Serializable, R> InvokeResult<R> invokeOnce(InvocationGrid ig, Class<? extends Invokable> clazz, P params, int timeout)
            throws StateServerException {
        // The final false marks an ordinary single invocation. startIgDaemon sends the same
        // request shape with true.
        InvokeRequest request = new InvokeRequest(ig == null ? 0 : ig.getId(), params, clazz, timeout, false);
        InvokeReply invokeReply = getConnectionChannel().send(request);

        return new InvokeResult<R>(invokeReply);
    }

    /**
     * Executes a single invocation marked as an HServer request.
     *
     * @param ig        invocation grid or null for default
     * @param clazz     the class that implements the Invokable interface
     * @param params    the method parameters
     * @param timeout   invoke timeout (in seconds).
     * @return InvokeResult
     * @throws StateServerException
     */
    public static <P extends Serializable, R> InvokeResult<R> invoke(InvocationGrid ig, Class<? extends Invokable> clazz, P params, int timeout)
            throws StateServerException {
        // Built exactly like invokeOnce. The difference is the HServer flag set in the header
        // below, which must happen before send.
        InvokeRequest request = new InvokeRequest(ig == null ? 0 : ig.getId(), params, clazz, timeout, false);
        request.getRequestHeader().setHServerRequest(true);
        InvokeReply invokeReply = getConnectionChannel().send(request);

        return new InvokeResult<R>(invokeReply);
    }
	
	
	/**
	 * Starts a daemon invocation on the given invocation grid.
	 * <p>
	 * @param ig             invocation grid to host the daemon; must not be null
     * @param clazz          daemon implementation
     * @param params         immediate parameters associated with the invocable object.
	 * @param timeout        invoke timeout (in seconds).
     * @throws StateServerException if the invocation grid is null or the request fails.
	 */
    public static <O, P extends Serializable, R> InvokeResult<R> startIgDaemon(InvocationGrid ig, Class<? extends Invokable<O, P, R>> clazz, P params, int timeout)
            throws StateServerException {
        // A daemon needs an explicit grid, so a null grid is rejected before anything is sent. The
        // error carries the NOT_IMPLEMENTED status with an IllegalArgumentException as its cause.
        if (null == ig) {
            throw new StateServerException(StatusCodes.NOT_IMPLEMENTED,
                    "Invocation Grid was null.",
                    new IllegalArgumentException("Invocation Grid was null."));
        }
	    // The final true marks this request as a daemon start.
	    InvokeRequest request = new InvokeRequest(ig.getId(), params, clazz, timeout, true);
		InvokeReply invokeReply = getConnectionChannel().send(request);
		return new InvokeResult<R>(invokeReply);
	}

    /**
	 * Executes an invoke request. Applicable only to method level invokables.
	 * <p>
	 * @param ig   invocation grid or null for default
	 * @param appId application id.
	 * @param clazz processing class for invocation
	 * @param tic  typed query index collection.
	 * @param params    processing parameters.
	 * @param timeout   invoke timeout (in seconds).
	 *
	 * @return InvokeResult
	 * <p>
	 * @throws com.gallenia.soss.client.da.StateServerException
	 *
	 */
	public static <O, P extends Serializable, R> InvokeResult<R> invoke(InvocationGrid ig, int appId, Class<? extends Invokable<O, P, R>> clazz, TypedIndexCollection tic, P params, int timeout)
			throws StateServerException {
		InvokeRequest request = new InvokeRequest(ig == null ? 0 : ig.getId(), appId, tic, params, clazz, timeout);
		InvokeReply invokeReply = 
		       getConnectionChannel().send(request);
		return new InvokeResult<R>(invokeReply);
	}

	/**
	 * Executes an invoke request. Applicable only to method level invokables.
	 * <p>
	 * @param ig        invocation grid or null for default
	 * @param appId     application id.
	 * @param objectId  object invocable method id.
	 * @param tic       typed query index collection.
	 * @param params    processing parameters.
	 * @param timeout   invoke timeout (in seconds).
	 *
	 * @return InvokeResult
	 * <p>
	 * @throws com.gallenia.soss.client.da.StateServerException
	 *
	 */
	public static <O, P extends Serializable, R> InvokeResult<R> invoke(InvocationGrid ig, int appId, long objectId, TypedIndexCollection tic, P params, int timeout)
			throws StateServerException {
		InvokeRequest request = new InvokeRequest(ig == null ? 0 : ig.getId(), appId, tic, params, objectId, timeout);
		InvokeReply invokeReply = getConnectionChannel().send(request);
		return new InvokeResult<R>(invokeReply);
	}
	
	/**
     * Executes an invoke request. Applicable only to method level invokables.
     * <p>
     * @param ig        invocation grid or null for default
     * @param appId     application id.
     * @param objectId  object invocable method id.
     * @param matchAll  must match any or match all.
     * @param ic        query index collection.
     * @param params    processing parameters.
     * @param timeout   invoke timeout (in seconds).
     *
     * @return InvokeResult
     * <p>
     * @throws com.gallenia.soss.client.da.StateServerException
     *
     */
    public static <O, P extends Serializable, R> InvokeResult<R> invokeNullMerge(InvocationGrid ig, int appId, long objectId, boolean matchAll, IndexCollection ic, P params, int timeout)
            throws StateServerException {
        InvokeRequest request = new InvokeRequest(ig == null ? 0 : ig.getId(), appId, matchAll, ic, params, objectId, timeout, true);
        InvokeReply invokeReply = getConnectionChannel().send(request);
        return new InvokeResult<R>(invokeReply);
    }

	/**
    * Executes an invoke request. Applicable only to method level invokables.
    * <p>
    * @param ig        invocation grid or null for default
    * @param appId     application id.
    * @param clazz     processing class for invocation
    * @param objkey    single key associated with the invocable object.
    * @param param     processing parameters.
    * @param timeout    invoke timeout (in seconds).
    * @return InvokeResult
    * <p>
    * @throws com.gallenia.soss.client.da.StateServerException
    *
    */
   public static <O, P extends Serializable, R> InvokeResult<R> invoke(InvocationGrid ig, int appId, Class<? extends Invokable<O, P, R>> clazz, StateServerKey objkey, P param, int timeout)
      throws StateServerException {
       InvokeRequest request = new InvokeRequest(ig == null ? 0 : ig.getId(), appId, objkey, param, clazz, timeout);
        InvokeReply invokeReply = getConnectionChannel().send(request);
        return new InvokeResult<R>(invokeReply);
   }
   
   /**
    * Executes an invoke request. Applicable only to method level invokables.
    * <p>
    * @param ig        invocation grid or null for default
    * @param appId     application id.
    * @param methodId  object invocable method id.
    * @param objkey    single key associated with the invocable object.
    * @param param     processing parameters.
    * @param timeout    invoke timeout (in seconds).
    * @return InvokeResult
    * <p>
    * @throws com.gallenia.soss.client.da.StateServerException
    *
    */
   public static <O, P extends Serializable, R> InvokeResult<R> invoke(InvocationGrid ig, int appId, long methodId, StateServerKey objkey, P param, int timeout)
      throws StateServerException {
       InvokeRequest request = new InvokeRequest(ig == null ? 0 : ig.getId(), appId, objkey, param, methodId, timeout);
        InvokeReply invokeReply = getConnectionChannel().send(request);
        return new InvokeResult<R>(invokeReply);
   }

    /**
     * Posts an event to the hub for an SMI object mutation.
     *
     * @param ig   invocation grid, or null for default
     * @param appId application id
     * @param objkey the single key associated with the invocable object.
     * @param param the parameter to be posted to the hub
     * @param timeout   invoke timeout (in seconds).
     *
     * @return InvokeResult
     * <p>
     * @throws StateServerException
     *
     */
    public static <P extends Serializable> InvokeResult<?> postEvent(InvocationGrid ig, int appId, StateServerKey objkey, P param, int timeout)
            throws StateServerException {
        // No processing class or method id is given. The request only carries the parameter for
        // the object under objkey.
        InvokeRequest request = new InvokeRequest(ig == null ? 0 : ig.getId(), appId, objkey, param, timeout);
        InvokeReply invokeReply = getConnectionChannel().send(request);
        return new InvokeResult<>(invokeReply);
    }

    /**
     * Posts an event to a hub for an SMI object mutation.
     *
     * @param igId invocation grid id
     * @param appId application id
     * @param objkey the single key associated with the invocable object.
     * @param param the parameter to be posted to the hub
     * @param timeout   invoke timeout (in seconds).
     *
     * @return InvokeResult
     * <p>
     * @throws StateServerException
     *
     */
    public static <P extends Serializable> InvokeResult<?> postEvent(int igId, int appId, StateServerKey objkey, P param, int timeout)
            throws StateServerException {
        // Takes the grid id directly. Unlike the overload above, no value is substituted, so the
        // caller supplies the id.
        InvokeRequest request = new InvokeRequest(igId, appId, objkey, param, timeout);
        InvokeReply invokeReply = getConnectionChannel().send(request);
        return new InvokeResult<>(invokeReply);
    }
	
	/**
	 * Login and logout share one path. In both cases the ticket from the reply is saved under
	 * appId.
	 */
	public static void logInOut(boolean isLogin, int appId, byte[] credentials)
			throws StateServerException {
		// Null credentials are rejected before any request is built.
		if (credentials == null)
			throw new NullPointerException();
		AuthRequest request = new AuthRequest(isLogin, appId, credentials);
		AuthReply authReply = getConnectionChannel().send(request);
		authReply.saveTicket(appId);
	}
	
	/**
	 * Every request in this class goes through the one channel returned by
	 * ClientConnectionChannel.getInstance.
	 */
	static ClientConnectionChannel getConnectionChannel() throws StateServerException {
		return ClientConnectionChannel.getInstance();
	}
	
    public static void clearObjects(int appId) throws StateServerException {
        ClearObjectsRequest clearRequest = new ClearObjectsRequest(appId);
        
        // The reply is discarded. A failure surfaces only as a StateServerException from send.
        getConnectionChannel().send(clearRequest);
    }
}

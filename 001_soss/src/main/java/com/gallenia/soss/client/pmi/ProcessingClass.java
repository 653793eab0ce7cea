/*
 * Wraps a user class that implements the generic Invokable interface, so that an invocation can
 * call its eval and merge methods by reflection. The class is chosen by the context's
 * processing-class number, loaded, instantiated once, and its three type arguments become the
 * runtime checks for object, parameter and result. getOrCreateProcessingClass keeps one fully
 * reflected master per number in a static map and hands out shallow copies, so every copy shares
 * the same user instance and Method objects. eval checks inputs, runs the user code with an
 * EvalArgsImpl and then applies the disposition that code chose, and merge folds two results into
 * one. Failures are either thrown as InvokeException or added to the context, which is then
 * completed, and null is returned.
 */
package com.gallenia.soss.client.pmi;

import com.gallenia.soss.client.CachedObjectId;
import com.gallenia.soss.client.EvalArgs;
import com.gallenia.soss.client.InvokeException;
import com.gallenia.soss.client.NamedCache;
import com.gallenia.soss.client.da.DataAccessor;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class ProcessingClass {
    private static Logger logger = LogManager.getLogger(ProcessingClass.class);
    private final static String INVOKABLE_NAME = "com.gallenia.soss.client.Invokable";
    private Method invoke;
    private Method merge;
    private Class<?> resultType;
    private Class<?> paramType;
    private Class<?> objType;
    private Object invokableObject;
    private String className;


    /**
     * Filled on the first request for each processing-class number and never emptied in this
     * class, so later requests skip all loading and reflection.
     */
    private static HashMap<Long,ProcessingClass> _processingClassMasters = new HashMap<Long, ProcessingClass>();

    /**
     * Loads, instantiates and reflects the user class; every failure here is reported as an
     * InvokeException tied to the given context.
     */
    private ProcessingClass(InvokeContext invokeContext) throws InvokeException {
        Class<?> implementsInvokable;
        try {
            InvokableList invokableList = InvokableList.getInvokableList();
            // The custom serializer for the invocation's app id is applied before the class is
            // resolved.
            invokableList.applyCustomSerializerForAppId(invokeContext.getInvokeAppId());
            className = invokableList.getInvokableName((int)invokeContext.getProcessingClassNumber());
            // On an invocation worker whose grid is not ready yet, only InvokeOnceInvokable may be
            // loaded; any other class name is refused at once.
            if(InvocationWorker.isInvocationWorker() && !InvocationWorker.isIgReady() &&
                    !InvocationWorker.InvokeOnceInvokable.class.getName().equals(className))
                throw new InvokeException("Invocation grid is not ready to handle this invocation yet.");
            // Worker processes resolve the name through the grid's class loader, while other
            // processes use Class.forName.
            if(InvocationWorker.isInvocationWorker())
                implementsInvokable =  InvocationGridLocalCache.getClassLoader().loadClass(className);
            else
                implementsInvokable =  Class.forName(className);
                      try{
                          // The class needs an accessible no-argument constructor; the single
                          // instance made here is the one that all eval and merge calls run on.
                          invokableObject = implementsInvokable.newInstance();
                      }catch(IllegalAccessException iae){
                          logger.error(implementsInvokable.toString());
                          throw iae;
                      }
        } catch (Exception e) {
            logger.error("Failed to create processing class",e);
            throw InvokeExceptionHelper.getInvokeException(invokeContext, "Failed to create processing class",e);
        }

        ParameterizedType invokable = null;
        // Only directly declared interfaces are searched, and the match is a prefix test on the
        // type's string form, so Invokable must be named in this class's own implements clause.
        for (Type t : implementsInvokable.getGenericInterfaces()) {
            if (t instanceof ParameterizedType && t.toString().startsWith(INVOKABLE_NAME)) {
                invokable = ((ParameterizedType) t);
                break;
            }
        }
        if (invokable == null) {
            throw InvokeExceptionHelper.getInvokeException(invokeContext, "Processing class should implement Invokable interface");
        }
        Method m[] = implementsInvokable.getMethods();
        // Type arguments are read by position: 0 is the object type, 1 the parameter type and 2
        // the result type.
        resultType = convertToClass(invokable.getActualTypeArguments()[2]);
        paramType = convertToClass(invokable.getActualTypeArguments()[1]);
        objType = convertToClass(invokable.getActualTypeArguments()[0]);
        try {
            // Both methods are looked up by exact parameter classes; if either one cannot be
            // found, the class is rejected as malformed.
            invoke = implementsInvokable.getMethod("eval", objType, paramType, EvalArgs.class);
            merge = implementsInvokable.getMethod("merge", resultType, resultType);
        } catch (Exception e) {
            throw InvokeExceptionHelper.getInvokeException(invokeContext, "Malformed processing class",e);
        }
    }

    /**
     * Shallow copy: the user instance and the Method objects are shared with the master, not
     * duplicated.
     */
    private ProcessingClass(ProcessingClass other) {
        this.className = other.className;
        this.invokableObject = other.invokableObject;
        this.resultType = other.resultType;
        this.paramType = other.paramType;
        this.objType = other.objType;
        this.invoke = other.invoke;
        this.merge = other.merge;
    }

    /**
     * Any exception, including one already built by the constructor, is logged and wrapped again
     * for this context.
     */
    public static ProcessingClass getOrCreateProcessingClass(InvokeContext invokeContext) throws InvokeException {
        try {
            if (!_processingClassMasters.containsKey(invokeContext.getProcessingClassNumber()) ) {
                ProcessingClass master = new ProcessingClass(invokeContext);
                _processingClassMasters.put(invokeContext.getProcessingClassNumber(), master);
            }
            return new ProcessingClass(_processingClassMasters.get(invokeContext.getProcessingClassNumber()));
        } catch (Exception e) {
            logger.error("Failed to create processing class",e);
            throw InvokeExceptionHelper.getInvokeException(invokeContext, "Failed to create processing class",e);
        }
    }

    /**
     * The object type is checked first, a null parameter is thrown as an error, but a parameter of
     * the wrong type is recorded on the context, which completes the invocation, and null is
     * returned.
     */
    Object eval(InvokeContext invokeContext, StateServerKey key, Object o, Object param, ConcurrentAccessedObjectsHelper helper) throws InvokeException, InterruptedException {
        if(!objType.isInstance(o))
            throw InvokeExceptionHelper.getInvokeException(invokeContext,"Wrong object type for invoke. Required -" + objType.getName() + ", submitted -" + o.getClass().getName());

        if(param==null)
            throw InvokeExceptionHelper.getInvokeException(invokeContext,"Param object cannot be null");
        if(!paramType.isInstance(param)){
            invokeContext.addException(InvokeExceptionHelper.getInvokeException(invokeContext, "Wrong object type for invoke param object. Required -" + paramType.getName() + ", submitted -" + param.getClass().getName()));
            InvocationContextHelper.completeInvoke(invokeContext);
            return null;
        }

        NamedCache nc = invokeContext.getNamedCache();
        CachedObjectId id = new CachedObjectId(key);
        // EvalArgsImpl carries the named cache and the object id to the user code, and after the
        // call it holds the disposition the code chose.
        final EvalArgsImpl args = new EvalArgsImpl(nc,id);
        Object result = null;
        try{
            result = invoke.invoke(invokableObject, o, param, args);
        }catch(InvocationTargetException e){
            // InterruptedException from user code is rethrown unwrapped, so a thread interrupt
            // still surfaces as an interrupt and not as an invocation error.
            if(e.getTargetException() instanceof InterruptedException)
                throw ((InterruptedException)e.getTargetException());
            throw InvokeExceptionHelper.getInvokeException(invokeContext,"eval() method threw an exception",e.getTargetException());
        }catch(IllegalAccessException e){
            invokeContext.addException(InvokeExceptionHelper.getInvokeException(invokeContext, "Malformed processing class"));
            InvocationContextHelper.completeInvoke(invokeContext);
            return null;
        }
        // The disposition is applied only after a result of the right type; when no helper is
        // given, no disposition is applied at all.
        if(resultType.isInstance(result)){
            if(helper != null){
                try{
                    DataAccessor object = helper.getDa();
                    // Update writes back the object as eval left it, Delete removes the stored
                    // object, and NoAction only releases a lock if one is held.
                    switch (args.getDisposition()){
                        case Update:
                            object.update(o); break;
                        case Delete: object.delete(); break;
                        case NoAction:
                            if(object.isLocked()) object.releaseLock();
                    }
                }catch (StateServerException e){
                    throw InvokeExceptionHelper.getInvokeException(invokeContext, "Unable to execute object disposition",e);
                }
            }
            return result;
        }else {
            // A result of the wrong type and a null result give different messages, but both are
            // thrown.
            if (result != null) {
                throw InvokeExceptionHelper.getInvokeException(invokeContext, "Wrong object type for result object. Required -" + resultType.getName() + ", submitted -" + result.getClass().getName());
            }
            throw InvokeExceptionHelper.getInvokeException(invokeContext,"eval() returned null result object");
        }
    }

    /**
     * Both inputs must already be of the result type; the call and result checks then follow the
     * same rules as in eval.
     */
    Object merge(InvokeContext invokeContext, Object o1, Object o2) throws InvokeException, InterruptedException {
        if(resultType.isInstance(o1) &&
            resultType.isInstance(o2)){
            Object result = null;
            try{
                result = merge.invoke(invokableObject, o1, o2);
            }catch(InvocationTargetException e){
                if(e.getTargetException() instanceof InterruptedException)
                    throw ((InterruptedException)e.getTargetException());
                throw InvokeExceptionHelper.getInvokeException(invokeContext,"merge() method threw an exception",e.getTargetException());
            }catch(IllegalAccessException e){
                invokeContext.addException(InvokeExceptionHelper.getInvokeException(invokeContext, "Malformed processing class"));
                InvocationContextHelper.completeInvoke(invokeContext);
                return null;
            }
            if(resultType.isInstance(result)){
                return result;
            }else {
                if (result != null) {
                    throw InvokeExceptionHelper.getInvokeException(invokeContext, "Wrong object type for result object. Required -" + resultType.getName() + ", submitted -" + result.getClass().getName());
                }
                throw InvokeExceptionHelper.getInvokeException(invokeContext,"merge() returned null result object");
            }
        }else{
            throw InvokeExceptionHelper.getInvokeException(invokeContext, "Merge method arguments have wrong type");
        }
    }

    /**
     * Turns a type argument into its raw class, for example List<String> gives List.class, while a
     * type variable or wildcard gives null.
     */
    private static Class<?> convertToClass(Type t){
        if(t instanceof Class)
            return (Class<?>)t;
        if(t instanceof ParameterizedType){
            Type rawType = ((ParameterizedType)t).getRawType();
            if(rawType instanceof Class){
                return (Class<?>)rawType;
            }
        }
        return null;
    }

    String getClassName() {
        return className;
    }
}

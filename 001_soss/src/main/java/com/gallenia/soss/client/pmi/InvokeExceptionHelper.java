/*
 * Builds InvokeException instances whose message starts with a bracketed local host name, so a
 * failure reported from any node of the grid shows where it was raised. Each public overload adds
 * that prefix and forwards the message, and the cause when one is given.
 */
package com.gallenia.soss.client.pmi;

import com.gallenia.soss.client.InvokeException;
import com.gallenia.soss.client.util.NetUtils;

public class InvokeExceptionHelper {
    public static InvokeException getInvokeException(String message){
        return new InvokeException(
            getInfo() + message
        );
    }
    public static InvokeException getInvokeException(String message, Throwable ex){
        return new InvokeException(
                getInfo() + message, ex
        );
    }
    public static InvokeException getInvokeException(InvokeContext ic, String message){
        return new InvokeException(
            getInfo(ic) + message
        );
    }
    public static InvokeException getInvokeException(InvokeContext ic, String message, Throwable ex){
        return new InvokeException(
            getInfo(ic) + message, ex
        );
    }
    /**
     * The prefix is built by calling NetUtils on every exception, so the message reads like
     * "[HostName=<local host>]" followed by the caller's text.
     */
    private static String getInfo(){
        return "[HostName=" + NetUtils.getLocalHostName() + "]";
    }
    /**
     * Produces the same host-name prefix as the no-argument form.
     */
    private static String getInfo(InvokeContext ic){
        return "[HostName=" + NetUtils.getLocalHostName() + "]";
    }
}

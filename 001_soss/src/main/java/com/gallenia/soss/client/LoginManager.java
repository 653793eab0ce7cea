package com.gallenia.soss.client;

import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.messaging.StatusCodes;
import com.gallenia.soss.client.messaging.messages.AuthTicketCache;
import com.gallenia.soss.client.pmi.MessagingHelper;
import com.gallenia.soss.client.util.BitConverter;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * The LoginManager class is a single point of contact for login operations.
 */
public final class LoginManager {
    /**
     * Read once when the class loads; the default module mixes it into every digest, so the same
     * cache name gives different credentials for different OS users.
     */
    private static final String USER_NAME = System.getProperty("user.name");

    /**
     * DefaultLoginModule is a class that conforms to the ScaleoutStateSoftware's Login specification.
     * The encoded credentials are derived from the <b>USER_NAME</b> property and the cache name.
     *
     */
    class DefaultLoginModule implements LoginModule{
        /**
         * Created on first use and then reused. Calls made through login run under LoginManager's
         * _lock, which serializes use of this shared digest.
         */
        private MessageDigest md;

        @Override
        public byte[] getEncodedCredentials(String patheticCacheName) throws NamedCacheSecurityException {
            try {
                if(md == null){
                    // An unavailable algorithm surfaces here and is turned into the security
                    // exception below.
                    md = MessageDigest.getInstance("SHA-256");
                }
                // digest() resets the digest after each call, so reuse is fine. Input is the cache
                // name followed directly by the user name; output is always 32 bytes.
                return md.digest(BitConverter.getBytes(patheticCacheName+USER_NAME));
            }catch (Exception ex){
                // Any failure is reported as a security failure without the underlying exception
                // attached.
                throw new NamedCacheSecurityException("Default login module failed to encode credentials");
            }
        }

    }

    /**
     * Maps each appId to the last credentials the server accepted; guarded by _lock. logout reads
     * it to decide whether there is anything to remove.
     */
    private Map<Integer,byte[]> _encCreds = new HashMap<Integer, byte[]>();
    private final Object _lock = new Object();
    /**
     * Set after the first successful login and never cleared here, not even by logout.
     */
    private volatile boolean _loginEverUsed = false;
    private final LoginModule _defaultLoginModule = new DefaultLoginModule();
    private static LoginManager _instance = new LoginManager();

    private LoginManager(){}

    public static LoginManager getInstance(){
        return _instance;
    }


    /**
     * This method uploads encoded credentials to the <b>Management Server</b>.
     * The upload is done only if the <b>Management Server</b> is running in secure mode.
     *
     * @param cacheName name of the cache
     * @param loginModule login module that provides encoding method
     * @throws NamedCacheException if cache name is null, login module is null or the operation
     * was not successful for some other reason.
     * @see LoginModule
     */
    public void login(String cacheName, LoginModule loginModule) throws NamedCacheException{
        // Nulls are rejected before the cache name is resolved, so no server work happens.
        if(cacheName == null || loginModule == null) throw new NullPointerException();

        int appId;
        try {
            appId =  StateServerKey.appNameToId(cacheName, false);
        }catch (StateServerException ex){
            throw NamedCacheException.getException("Invalid cache name",ex);
        }
        // Encoding, the server call and the map update run as one unit, so concurrent logins for
        // the same appId cannot interleave.
        synchronized (_lock) {
            try {
                byte[] encCred = loginModule.getEncodedCredentials(cacheName);
                MessagingHelper.logInOut(true,appId, encCred);
                // Stored only after the server call succeeds. A failed login leaves any earlier
                // entry untouched.
                _encCreds.put(appId,encCred);
                _loginEverUsed = true;
            } catch (StateServerException ex) {
                // Both auth status codes become a security exception; every other code goes
                // through the general mapping.
                if (ex.getStatusCode().equals(StatusCodes.AUTH_NOT_NEEDED) || ex.getStatusCode().equals(StatusCodes.NOT_AUTHORIZED))
                    throw new NamedCacheSecurityException("Encoded credentials rejected by server", ex);
                else
                    throw NamedCacheException.getException("An unexpected error occurred while logging in", ex);
            }
        }
    }
    /**
     * Using DefaultLoginModule, this method uploads encoded credentials to the <b>Management server</b>.
     * The upload is done only if the server is running in secure mode.
     *
     * @param cacheName name of the cache
     * @throws NamedCacheException if cache name is null or the operation
     * was not successful for some other reason.
     *
     * @see LoginManager#login( String, LoginModule )
     */
    public void login(String cacheName) throws NamedCacheException{
        login(cacheName, _defaultLoginModule);
    }

    /**
     * This method removes the encoded credentials from the <b>Management server</b>.
     *
     * @param cacheName name of the cache
     * @param scope is either Local or StoreWide
     * @throws NamedCacheException if the cache name is null or the operation
     * was unsuccessful for some other reason.
     * @see LogoutScope
     */
    public void logout(String cacheName, LogoutScope scope) throws NamedCacheException{
        if(cacheName == null) throw new NullPointerException();
        int appId;
        try {
            appId =  StateServerKey.appNameToId(cacheName, false);
        }catch (StateServerException ex){
            throw NamedCacheException.getException("Invalid cache name",ex);
        }
        synchronized (_lock) {
            // Nothing stored for this cache means a silent return: no server call, and the auth
            // ticket is left alone.
            byte[] encCred = _encCreds.get(appId);
            if (encCred == null)
                return;
            try {
                // Local, and also a null scope, skip the server and only clear local state.
                if (scope == LogoutScope.StoreWide)
                    MessagingHelper.logInOut(false,appId, encCred);
                // For StoreWide this runs only after the server accepted the logout. On failure
                // the credentials and ticket are kept.
                _encCreds.remove(appId);
                AuthTicketCache.getInstance().removeAuthTicket(appId);
            } catch (StateServerException ex) {
                if (ex.getStatusCode().equals(StatusCodes.AUTH_NOT_NEEDED) || ex.getStatusCode().equals(StatusCodes.NOT_AUTHORIZED))
                    throw new NamedCacheSecurityException("Encoded credentials rejected by server", ex);
                else
                    throw NamedCacheException.getException("An unexpected error occurred while logging in", ex);
            }
        }
    }
}

package com.gallenia.soss.client;

import com.gallenia.soss.client.da.StateServerEventCode;
import com.gallenia.soss.client.da.StateServerKey;

/**
 * Provides details regarding an expiration event.  Either a Dependent object expired
 * or a primary object expired due to low memory or timeout.
 *
 */
public class NamedCacheObjectExpiredEventArgs {

    /**
     * The disposition of the <b>Primary</b> object
     * <p>
     * <i>The <b>Primary</b> object is an object that has a collection of
     * <b>Dependent</b> objects in soft state. This object always stays in memory
     * until an associated <b>TimeSpan</b> for the <b>Primary</b> object is expired.
     * <p>
     * The <b>Primary</b> object has an associated <b>ObjectDisposition</b> that
     * determines if the <b>Primary</b> object is removed or written to the cache (saved).</i>
     */
    public enum NamedCacheObjectDisposition {
        /**
         * The <b>Primary</b> object should save the object to the cache. Under this disposition
         * any changes made to the primary object are saved to the state-server cache.
         */
        Save(ObjectDisposition.Save), /**
         * The <b>Primary</b> object should remove the object from the cache. This
         * indicates that if the <b>Primary</b> object is removed (either by the client or by
         * the low memory server condition) it will not be added to the own-store cache, nor
         * will the dependent objects be added to the cache.
         */
        Remove(ObjectDisposition.Remove);

        /**
         * Each constant wraps one ObjectDisposition. NotHandled has no counterpart here, so a
         * handler can only choose Save or Remove.
         */
        private ObjectDisposition _disposition;

        private NamedCacheObjectDisposition(
                ObjectDisposition disposition) {
            _disposition = disposition;
        }

        /**
         * Maps the enumeration to the ObjectDisposition enum.
         *
         * @return the matching ObjectDisposition value
         */
        public ObjectDisposition value() {
            // Save maps to ObjectDisposition.Save (1) and Remove maps to ObjectDisposition.Remove
            // (2).
            return _disposition;
        }
    }


    /**
     * Logical values regarding an expiration notification event.  The values denote why the <b>Primary</b> object has been expired.
     * If EventCode is low memory, then the <b>Primary</b> object is freed and not added to the cache.
     * If EventCode is Timeout, then the <b>Primary</b> object is freed, and the user can choose whether to
     * add the <b>Primary</b> Object to the own-store cache.
     * If EventCode is a <b>DependentShare</b> exception, then the <b>Primary</b> Object can be saved to the
     * cache, and the user or Cache Extender may perform application specific actions.
     */
    public enum NamedCacheEventCode {
        /**
         * The <b>Primary</b> object has been freed from memory because of a low memory condition.
         */
        LowMemory,
        /**
         * The timeout for the <b>Primary</b> object has expired.
         */
        ObjectTimeout,
        /**
         * One of the <b>Dependent</b> objects has expired.
         */
        Dependency,



    }

    /**
     * The constructor always overwrites this or throws, so this initial value is never observed.
     */
    private NamedCacheEventCode _code = NamedCacheEventCode.ObjectTimeout;
    /**
     * Stays Remove unless a handler calls setObjectDisposition.
     */
    private NamedCacheObjectExpiredEventArgs.NamedCacheObjectDisposition _disp = NamedCacheObjectExpiredEventArgs.NamedCacheObjectDisposition.Remove;
    private StateServerKey _key;
    private int _appId;

    /**
     * The key and appId are stored as given; the key later drives getNamedCache and
     * getCachedObjectId.
     */
    NamedCacheObjectExpiredEventArgs(StateServerKey key, int appId, StateServerEventCode code){
        _appId = appId;
        _key = key;
        // Server codes are mapped by name. Any other StateServerEventCode value throws
        // IllegalArgumentException, so no event args are built for it.
        switch (code){
            case Dependency:
                _code = NamedCacheEventCode.Dependency;
                break;
            case LowMemory:
                _code = NamedCacheEventCode.LowMemory;
                break;
            case ObjectTimeout:
                _code = NamedCacheEventCode.ObjectTimeout;
                break;
            default:
                throw new IllegalArgumentException("Unexpected event code: "+code);
        }
    }

    /**
     * Retrieves an active instance of a named cache that generated the notification event.
     * @return a <b>NamedCache</b> instance that generated the event.
     * @throws NamedCacheException in case of server error.
     */
    public NamedCache getNamedCache() throws NamedCacheException{
        // The cache is looked up from the stored key on every call, not cached in this object.
        return CacheFactory.getCache(_key);
    }

    /**
     * Retrieves the Id of the object that generated the event.
     * If the event was generated due to <b>Primary</b> object expiration, the returned Id is the Id of the <b>Primary</b> object.
     * If a <b>Dependent</b> object expires and triggers a <b>Primary</b> object event, this method returns the ID of the
     * <b>Dependent</b> object.
     * If a <b>Dependent</b> object notifies due to low memory, then this returns the ID of the
     * <b>Primary</b> object followed by the string "_debc", followed by the ID of
     * the <b>Dependent</b> object.
     * @return the <b>IdT</b> ID type specified in the constructor
     */
    @SuppressWarnings("unchecked")
    public CachedObjectId getCachedObjectId(){
        // Builds a new CachedObjectId from the stored key on every call.
        return new CachedObjectId(_key);
    }

    /**
     * Retrieves the Event code for which the active instance of the named cache that generated the notification event.
     * @return the event code
     */
    public NamedCacheEventCode getNamedCacheEventCode(){
        return _code;
    }

    /**
     * The <b>Primary</b> object's disposition regarding the object.  For details see
     * the <b>IObjectDisposition</b> enum.
     * @param disp The desired disposition of the <b>Primary</b> object.
     */
    public void setObjectDisposition(NamedCacheObjectDisposition disp){
        // The value is stored as-is, including null.
        _disp = disp;
    }

    /**
     * The <b>Primary</b> object's disposition regarding the object.  For details see
     * the <b>IObjectDisposition</b> enum.
     * @return The disposition set for the <b>Primary</b> object by <b>SetObjectDisposition</b>
     */
    NamedCacheObjectDisposition getObjectDisposition(){
        // Package-private, so only code in this package reads back the handler's choice.
        return _disp;
    }
}

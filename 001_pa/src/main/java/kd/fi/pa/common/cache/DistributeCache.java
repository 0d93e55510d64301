/*
 * Keeps one wrapper per IDataCacheModule, built in a static block from AppCache.get with the
 * module's name and stored in an array indexed by the module's code. getCache looks the wrapper up
 * by module, and each instance method passes straight through to the wrapped IAppCache.
 */
package kd.fi.pa.common.cache;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

@Deprecated
public class DistributeCache implements IAppCache, IDataCacheEntry {
    /**
     * Each module's getCode() must be a distinct index below the number of modules; a code at or
     * past that count throws ArrayIndexOutOfBoundsException while the class initialises, and two
     * equal codes leave only the later module's wrapper in the slot.
     */
    static private DistributeCache[] moduleDistributedCaches = new DistributeCache[IDataCacheModule.values().length];
    private IAppCache                distributedCaches;

    static {
        for( IDataCacheModule module : IDataCacheModule.values() ) {
            moduleDistributedCaches[module.getCode()] = new DistributeCache( AppCache.get( module.name() ) );
        }
    }

    public static DistributeCache getCache( IDataCacheModule module ) {
        // A null module yields null rather than an exception.
        return module == null ? null : moduleDistributedCaches[module.getCode()];
    }

    public DistributeCache( IAppCache distributedCaches ) {
        this.distributedCaches = distributedCaches;
    }

    public void put( String key, Object content ) {
        this.distributedCaches.put( key, content );
    }

    /**
     * Reads the entry as a String, the same lookup getString performs.
     */
    public String get( String key ) {
        return this.distributedCaches.get( key, String.class );
    }

    public void remove( String key ) {
        this.distributedCaches.remove( key );
    }

    public void put( String key, Object value, int timeout ) {
        this.distributedCaches.put( key, value, timeout );
    }

    public <T> T get( String key, Class<T> classType ) {
        return this.distributedCaches.get( key, classType );
    }

    public void clear() {
        this.distributedCaches.clear();
    }

    public String getString( String key ) {
        return this.distributedCaches.get( key, String.class );
    }
}

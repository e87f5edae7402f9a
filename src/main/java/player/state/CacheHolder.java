/*
 * Wraps a ConcurrentHashMap so it can be passed as one value; the reference is final but the map
 * stays mutable.
 */
package player.state;

import java.util.concurrent.ConcurrentHashMap;

public class CacheHolder
{
    public final ConcurrentHashMap cache;

    public CacheHolder(ConcurrentHashMap cache)
    {
        this.cache = cache;
    }

    public ConcurrentHashMap getCache()
    {
        return cache;
    }
}

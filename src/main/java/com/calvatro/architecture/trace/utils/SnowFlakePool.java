/*
 * Caches SnowFlake generators under a random slot from 0 to 1023, keyed as a string, and creates
 * each one lazily on first use.
 */
package com.calvatro.architecture.trace.utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class SnowFlakePool {

    private static final ConcurrentMap<String, SnowFlake> csfm = new ConcurrentHashMap<>();

    public static SnowFlake getInstanceFromPool() {
        int key = RandomUtil.getRandomNode(SnowFlake.RANDOM_FACTOR, (int) SnowFlake.MAX_NODE);
        // If threads race, putIfAbsent keeps a single instance per key, and the final get returns
        // that instance.
        if(csfm.get(String.valueOf(key)) == null)
            csfm.putIfAbsent(String.valueOf(key),new SnowFlake(key));

        return csfm.get(String.valueOf(key));
    }

}

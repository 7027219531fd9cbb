/*
 * Fixed key and value references; SignBlock uses Integer keys and ByteBlob values.
 */
package com.fm.openinstall.apk;

public final class Pair {

    public final Object key;
    public final Object value;

    public Pair(Object key, Object value) {
        this.key = key;
        this.value = value;
    }

}

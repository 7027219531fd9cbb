/*
 * Holds the central directory's bytes with its offset and the end record's offset; data starts as
 * a shared empty array rather than null.
 */
package com.fm.openinstall.apk;

/**
 * 中心目录
 */
public final class CentralDirSection implements Cloneable {
    private static final byte[] EMPTY = new byte[0];

    public long endRecordOffset;
    public long offset;
    public byte[] data = EMPTY;

    public final CentralDirSection copy() {

        try {
            // Object.clone copies fields shallowly, so the copy shares the data array with the
            // original.
            return (CentralDirSection) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public final Object clone() {
        return copy();
    }

}

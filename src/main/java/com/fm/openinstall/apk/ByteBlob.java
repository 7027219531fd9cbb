/*
 * Wraps a raw byte array; SignBlock stores each encoded entry in one.
 */
package com.fm.openinstall.apk;

 final class ByteBlob {

    byte[] data;

    public ByteBlob(byte[] data) {
        this.data = data;
    }
}

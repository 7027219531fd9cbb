/*
 * Keeps ID-value entries of a signing block in insertion order, one per key. put encodes each
 * entry as a little-endian long length, an int key and the value, replacing any entry with the
 * same key in place; getV2Block strips that 12-byte header from the entry for key 987894612.
 */
package com.fm.openinstall.apk;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public final class SignBlock implements Cloneable {

    private List pairs = new ArrayList();

    public final void put(int key, byte[] value) {
        // 8 bytes for the long length, 4 for the key, then the value; a 5-byte value gives a
        // 17-byte block.
        byte[] block = new byte[value.length+8+4];
        ByteBuffer buffer = ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putLong(4 + block.length);//写入长度
        buffer.putInt(key);//写入键
        buffer.put(value);//写入值

        Pair pair = new Pair(key, new ByteBlob(block));
        ListIterator lit = pairs.listIterator();
        while (lit.hasNext()) {
            Pair p = (Pair) lit.next();
            if (((Integer) p.key).intValue() != key)
                continue;
            lit.set(pair);
            return;
        }
        this.pairs.add(pair);
    }

    public final byte[] getV2Block(){
        // Returns the first match; put keeps keys unique, so there is at most one.
        for (Pair entry : (List<Pair>) this.pairs) {
            int key = ((Integer) entry.key).intValue();
            if (key == 987894612) {
                byte[] blob = ((ByteBlob) entry.value).data;
                //去除前面的长度和键字段 8+4
                byte[] sign = new byte[blob.length-12];
                System.arraycopy(blob,12,sign,0,sign.length);
                return sign;
            }
        }
        return null;
    }


    public final SignBlock copy() {
        try {
            // Object.clone is shallow, so the copy shares the pairs list and a put on either
            // changes both.
            return (SignBlock) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public final Object clone() {
        return copy();
    }

}

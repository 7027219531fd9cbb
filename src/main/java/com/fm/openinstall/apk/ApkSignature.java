/*
 * Holds a parsed APK signing block, its offset and the central directory section. getSignature
 * returns the block's entry for key 987894612, which is null if that key is absent, and uses the
 * raw central directory bytes only when no block was set.
 */
package com.fm.openinstall.apk;

import com.fm.openinstall.util.Logger;

/**
 * APK V2 签名块信息
 */
public final class ApkSignature implements Cloneable {

    private CentralDirSection centralDir;// 中心目录
    private long offset = 0;// 签名块偏移
    private SignBlock signBlock;// 签名块


    public ApkSignature() {
    }

    public ApkSignature(CentralDirSection centralDir) {
        this.centralDir = centralDir;
    }

    public ApkSignature(long offset, SignBlock signBlock, CentralDirSection centralDir){
        this(centralDir);
        this.signBlock = signBlock;
        this.offset = offset;
    }

    public final byte[] getSignature(){
        boolean isSignV2 = signBlock != null;
        if(isSignV2){
            Logger.debug("isSignV2 true");
            return signBlock.getV2Block();
        }else {
            Logger.debug("isSignV2 false");
            return centralDir.data;
        }

    }

    @Override
    public final Object clone() {
        // Needs both parts non-null; the copies are shallow, so nested lists and arrays stay
        // shared.
        return new ApkSignature(offset, signBlock.copy(), centralDir.copy());
    }
}

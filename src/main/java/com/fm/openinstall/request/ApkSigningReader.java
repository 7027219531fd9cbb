/*
 * Holds two unrelated things: instances carry a request result (a status code, 0 for success, and
 * a body) that the request tasks read, and static helpers read an APK as a ZIP file.
 * readSigningBlock scans backwards from the end of the file for the end-of-central-directory
 * record. It stores the record's offset, the central-directory offset and any archive comment in a
 * CentralDirSection. It then checks the 24-byte footer just before the central directory. When the
 * footer, sizes and lengths all check out, it splits the block into ID-keyed entries in a
 * SignBlock. Otherwise it returns an ApkSignature with directory info only, or null when no record
 * is found.
 */
package com.fm.openinstall.request;

import android.content.Context;

import com.fm.openinstall.apk.ApkSignature;
import com.fm.openinstall.apk.CentralDirSection;
import com.fm.openinstall.apk.SignBlock;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Arrays;

/**
 * 网络请求的响应数据，以及读取APK签名区块的工具方法
 */
public final class ApkSigningReader {

	// 响应码，0表示成功
	private int code;
	// 响应的消息体，如果有出错信息，则为错误信息
	private String body;

	public ApkSigningReader() {

	}

	public ApkSigningReader(int code, String body) {
		this.code = code;
		this.body = body;
	}

	public final int getCode() {
		return code;
	}

	public final String getBody() {
		return body;
	}

	/**
	 * 本地保存数据
	 *
	 * @param context 上下文
	 * @param key     键
	 * @param value   值
	 */
	public static void savePreference(Context context, String key, String value) {
		// Writes to the same FM_config file as OpenInstall's first-run flags. apply() updates
		// memory at once and writes to disk in the background.
		context.getSharedPreferences("FM_config", Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}

	/**
	 * 读取完整数据
	 */
	private static int readFully(FileChannel fileChannel, long offset, byte[] byteArray, int off, int len) throws IOException {
		// Positional reads leave the channel's own position unchanged. Each pass continues at
		// offset plus the bytes read so far. At end of file the loop stops early and returns the
		// short count, leaving the rest of the array untouched.
		ByteBuffer buf = ByteBuffer.wrap(byteArray, off, len);
		int cumLen = 0;
		while (cumLen < len) {
			int curRead = fileChannel.read(buf, offset + cumLen);
			if (curRead == -1) {
				break;
			}
			cumLen += curRead;
		}
		return cumLen;
	}

	/**
	 * 读秘钥信息区块
	 */
	public static ApkSignature readSigningBlock(FileChannel fileChannel) throws IOException {
		// The record's fixed part is 22 bytes and its comment can add up to 0xffff more. So the
		// record must start within the last 65557 bytes of the file.
		final int MAX_END_COMMENT_SIZE = 0x00ffff;
		final int END_META_DATA_SIZE = 22;
		final int END_COMMENT_MAX_SIZE = END_META_DATA_SIZE + MAX_END_COMMENT_SIZE;
		final int READ_SIZE = 128;
		final int MAGIC = 0x06054b50;

		byte[] buf = new byte[READ_SIZE];
		CentralDirSection centralDir = null;
		long size = fileChannel.size();
		if (size >= END_META_DATA_SIZE) {
			// 从文件末尾向前查找中央目录结束记录
			int step = READ_SIZE - END_META_DATA_SIZE;
			// Windows of 128 bytes move back 106 at a time, so a 22-byte record starting at any
			// checked position fits wholly in one window. minOffset lies one step past the
			// earliest possible start so that the last window still reaches it. Example: for size
			// 1000, minOffset is -106, the first window covers bytes 872..999, and a record with
			// no comment at byte 978 is found at i = 106.
			long minOffset = (size > END_COMMENT_MAX_SIZE ? size - END_COMMENT_MAX_SIZE : 0) - step;
			search:
			for (long savedOffset = size - READ_SIZE; savedOffset >= minOffset; savedOffset -= step) {
				int bpos = 0;
				if (savedOffset < 0) {
					// Near the start of the file the window begins before offset 0. Its first bpos
					// bytes are zeroed and the file is read into the rest. Example: size 100 gives
					// savedOffset -28, so buf[28..127] holds the whole file.
					bpos = (int) -savedOffset;
					Arrays.fill(buf, 0, bpos, (byte) 0);
				}
				readFully(fileChannel, savedOffset < 0 ? 0 : savedOffset, buf, bpos, READ_SIZE - bpos);
				// i stops at 106 so that the record's last byte, i + 21, stays inside buf. Higher
				// indices were already checked by the window before, which sits later in the file.
				// Scanning downwards finds the match nearest the end first.
				for (int i = step; i >= 0; i--) {
					int sig = buf[i] & 0xff | (buf[i + 1] & 0xff) << 8 | (buf[i + 2] & 0xff) << 16 | (buf[i + 3] & 0xff) << 24;
					if (sig == MAGIC) {
						int commentLen = readShort(buf, i + 20, ByteOrder.LITTLE_ENDIAN) & 0xffff;
						// A match counts only when its comment length makes the record end exactly
						// at the end of the file. This rejects the same four bytes when they
						// appear inside comment data.
						if (savedOffset + i + END_META_DATA_SIZE + commentLen != size) {
							continue;
						}
						centralDir = new CentralDirSection();
						centralDir.endRecordOffset = savedOffset + i;
						// 磁盘编号、条目数量和中央目录大小，未使用
						readShort(buf, i + 4, ByteOrder.LITTLE_ENDIAN);
						readShort(buf, i + 6, ByteOrder.LITTLE_ENDIAN);
						readShort(buf, i + 8, ByteOrder.LITTLE_ENDIAN);
						readShort(buf, i + 10, ByteOrder.LITTLE_ENDIAN);
						readInt(buf, i + 12, ByteOrder.LITTLE_ENDIAN);
						// Masked so the 32-bit field is read as unsigned.
						centralDir.offset = readInt(buf, i + 16, ByteOrder.LITTLE_ENDIAN) & 0xffffffffL;//中央目录的起始偏移
						if (commentLen > 0) {
							centralDir.data = new byte[commentLen];
							// The comment bytes follow the record's fixed 22 bytes. A short read
							// leaves the tail zero.
							readFully(fileChannel, centralDir.endRecordOffset + END_META_DATA_SIZE, centralDir.data, 0, commentLen);
						}
						break search;
					}
				}
			}
		}
		if (centralDir == null) {
			return null;
		}
		// Fewer than 32 bytes before the central directory cannot hold the 24-byte footer plus the
		// block's leading 8-byte size, so no block is read.
		if (centralDir.offset < 32) {
			return new ApkSignature(centralDir);
		}

		byte[] sigSection = new byte[24];
		// The footer holds an 8-byte block size followed by the 16-byte magic pair tested below.
		readFully(fileChannel, centralDir.offset - 24, sigSection, 0, 24);
		long sigSize = readLong(sigSection, 0, ByteOrder.LITTLE_ENDIAN);
		long s0 = readLong(sigSection, 8, ByteOrder.LITTLE_ENDIAN);
		long s1 = readLong(sigSection, 16, ByteOrder.LITTLE_ENDIAN);
		// APK签名区块的魔数
		if (!(s0 == 2334950737559900225L && s1 == 3617552046287187010L)) {
			return new ApkSignature(centralDir);
		}

		// The footer size counts everything after the block's leading 8-byte size field, so adding
		// 8 gives the whole block. Example: sigSize 4096 gives dataSize 4104, a block starting
		// 4104 bytes before the central directory, and a 4080-byte buffer that ends at the footer.
		// A negative int after the cast fails the dataSize < 32 test.
		int dataSize = (int) (sigSize + 8);
		long sigOffset = centralDir.offset - dataSize;
		if (dataSize < 32 || sigOffset < 0) {
			return new ApkSignature(centralDir);
		}
		// Blocks larger than 20971520 bytes are not read.
		if (dataSize > 20971520) {
			return new ApkSignature(centralDir);
		}

		// The buffer spans from the block start up to the 24-byte footer, excluding it, so it
		// holds the leading size and the entries.
		ByteBuffer buffer = ByteBuffer.allocate(dataSize - 24);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		int expected = buffer.capacity();
		long readOffset = sigOffset;
		int number = 0, result;
		while (buffer.hasRemaining()) {
			result = fileChannel.read(buffer, readOffset);
			if (result == -1) {
				break;
			}
			readOffset += result;
			number += result;
		}
		// A short read falls back to directory info only.
		if (number != expected) {
			return new ApkSignature(centralDir);
		}
		buffer.flip();
		long blockSize = buffer.getLong();
		// The leading size must repeat the footer's size, which confirms the block's bounds from
		// both ends.
		if (blockSize != sigSize) {
			return new ApkSignature(centralDir);
		}

		SignBlock signBlock = new SignBlock();
		// Each entry is an 8-byte length, then a 4-byte ID, then length - 4 bytes of value. The ID
		// is the key for the value in SignBlock.
		while (buffer.hasRemaining()) {
			long l = buffer.getLong();
			int signID = buffer.getInt();
			byte[] data = new byte[(int) (l - 4)];
			buffer.get(data, 0, data.length);
			signBlock.put(signID, data);
		}
		return new ApkSignature(sigOffset, signBlock, centralDir);
	}

	private static int bytesToInt(byte b3, byte b2, byte b1, byte b0) {
		int l3 = (b3 & 0xff) << 24;
		int l2 = (b2 & 0xff) << 16;
		int l1 = (b1 & 0xff) << 8;
		int l0 = (b0 & 0xff);
		return l3 | l2 | l1 | l0;
	}

	private static short bytesToShort(byte b1, byte b0) {
		// b1 is not masked; the short cast drops its sign bits, and callers mask the result with
		// 0xffff to get an unsigned value.
		int s1 = (b1 << 8);
		int s0 = (b0 & 0xff);
		return (short) (s1 | s0);
	}

	private static long bytesToLong(byte b7, byte b6, byte b5, byte b4, byte b3, byte b2, byte b1, byte b0) {
		long h = bytesToInt(b7, b6, b5, b4);
		long l = bytesToInt(b3, b2, b1, b0);
		return (h << 32) | l;
	}

	/**
	 * Little-endian input passes the bytes in reverse, so that bytesToInt's first argument is
	 * always the most significant byte.
	 */
	private static int readInt(byte[] b, int off, ByteOrder order) {
		if (order == ByteOrder.LITTLE_ENDIAN) {
			return bytesToInt(b[off + 3], b[off + 2], b[off + 1], b[off]);
		} else {
			return bytesToInt(b[off], b[off + 1], b[off + 2], b[off + 3]);
		}
	}

	private static short readShort(byte[] b, int off, ByteOrder order) {
		if (order == ByteOrder.LITTLE_ENDIAN) {
			return bytesToShort(b[off + 1], b[off]);
		} else {
			return bytesToShort(b[off], b[off + 1]);
		}
	}

	private static long readLong(byte[] b, int off, ByteOrder order) {
		if (order == ByteOrder.LITTLE_ENDIAN) {
			return bytesToLong(b[off + 7], b[off + 6], b[off + 5], b[off + 4], b[off + 3], b[off + 2], b[off + 1], b[off]);
		} else {
			return bytesToLong(b[off], b[off + 1], b[off + 2], b[off + 3], b[off + 4], b[off + 5], b[off + 6], b[off + 7]);
		}
	}
}

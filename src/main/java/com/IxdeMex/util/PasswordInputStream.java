package com.IxdeMex.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.charset.Charset;

/**
 * Hands a ZIP archive on unchanged once its first entry has been checked against the password.
 * The first read throws IllegalStateException when the entry is not protected ("ZIP not
 * password protected."), uses strong or AES encryption ("Strong encryption used."), when the data
 * is no ZIP ("Unsupported ZIP format.") or the password does not open its traditional PKWARE
 * encryption ("Wrong password.").
 */
public class PasswordInputStream extends FilterInputStream {
	private static final int[] CRC_TABLE = new int[256];
	static {
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 0; k < 8; k++) {
				c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
			}
			CRC_TABLE[n] = c;
		}
	}

	private final byte[] password;
	private boolean checked = false;
	private int key0 = 0x12345678, key1 = 0x23456789, key2 = 0x34567890;

	public PasswordInputStream(InputStream in, String password) {
		super(new PushbackInputStream(in, 65536 + 30 + 12));
		this.password = password.getBytes(Charset.forName("UTF-8"));
	}

	private static int crc32(int crc, int b) {
		return CRC_TABLE[(crc ^ b) & 0xFF] ^ (crc >>> 8);
	}

	private void updateKeys(int b) {
		key0 = crc32(key0, b);
		key1 = (key1 + (key0 & 0xFF)) * 134775813 + 1;
		key2 = crc32(key2, key1 >>> 24);
	}

	private int readFully(byte[] buf) throws IOException {
		int n = 0;
		while (n < buf.length) {
			int r = in.read(buf, n, buf.length - n);
			if (r < 0) break;
			n += r;
		}
		return n;
	}

	private static int littleEndian(byte[] b, int pos, int len) {
		int v = 0;
		for (int i = len - 1; i >= 0; i--) v = (v << 8) | (b[pos + i] & 0xFF);
		return v;
	}

	private void check() throws IOException {
		checked = true;
		byte[] header = new byte[30];
		int n = readFully(header);
		if (n < 30 || littleEndian(header, 0, 4) != 0x04034b50) {
			((PushbackInputStream) in).unread(header, 0, n);
			throw new IllegalStateException("Unsupported ZIP format.");
		}
		int flags = littleEndian(header, 6, 2);
		int method = littleEndian(header, 8, 2);
		byte[] rest = new byte[littleEndian(header, 26, 2) + littleEndian(header, 28, 2) + 12];
		int m = readFully(rest);
		((PushbackInputStream) in).unread(rest, 0, m);
		((PushbackInputStream) in).unread(header);
		if ((flags & 1) == 0) {
			throw new IllegalStateException("ZIP not password protected.");
		}
		if ((flags & 0x40) != 0 || method == 99) {
			throw new IllegalStateException("Strong encryption used.");
		}
		for (byte b : password) updateKeys(b & 0xFF);
		int last = 0;
		for (int i = rest.length - 12; i < m; i++) {
			int temp = (key2 | 2) & 0xFFFF;
			last = (rest[i] ^ (temp * (temp ^ 1)) >>> 8) & 0xFF;
			updateKeys(last);
		}
		// The last header byte repeats the high byte of the CRC, or of the time when a data
		// descriptor follows the entry.
		int expected = (flags & 8) != 0 ? littleEndian(header, 10, 2) >>> 8 : littleEndian(header, 14, 4) >>> 24;
		if (m < rest.length || last != expected) {
			throw new IllegalStateException("Wrong password.");
		}
	}

	@Override
	public int read() throws IOException {
		if (!checked) check();
		return in.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (!checked) check();
		return in.read(b, off, len);
	}
}

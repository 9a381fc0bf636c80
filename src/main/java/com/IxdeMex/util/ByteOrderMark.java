package com.IxdeMex.util;

/** A byte order mark: the bytes that open a text in a Unicode encoding, and that encoding. */
public final class ByteOrderMark {
	public static final ByteOrderMark bomUtf8 = new ByteOrderMark("UTF-8", 0xEF, 0xBB, 0xBF);
	public static final ByteOrderMark bomUtf16Be = new ByteOrderMark("UTF-16BE", 0xFE, 0xFF);
	public static final ByteOrderMark bomUtf16Le = new ByteOrderMark("UTF-16LE", 0xFF, 0xFE);
	public static final ByteOrderMark bomUtf32Be = new ByteOrderMark("UTF-32BE", 0x00, 0x00, 0xFE, 0xFF);
	public static final ByteOrderMark bomUtf32Le = new ByteOrderMark("UTF-32LE", 0xFF, 0xFE, 0x00, 0x00);

	private final String charsetName;
	private final int[] bytes;

	private ByteOrderMark(String charsetName, int... bytes) {
		this.charsetName = charsetName;
		this.bytes = bytes;
	}

	public String getCharsetName() {
		return charsetName;
	}

	public int getLength() {
		return bytes.length;
	}

	/** The byte at pos, 0 to 255. */
	public int getByte(int pos) {
		return bytes[pos];
	}
}

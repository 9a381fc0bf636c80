package app.json;

/** Encodes a value as one JSON value through a {@link ValueEncoderContext}. */
public interface ValueEncoder<T> extends ContextEncoder<T, ValueEncoderContext> {}

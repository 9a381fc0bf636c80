package app.json;

/** Encodes an object as a JSON object, one named field at a time. */
public interface ObjectEncoder<T> extends ContextEncoder<T, ObjectEncoderContext> {}

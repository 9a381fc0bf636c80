package app.json;

import java.io.IOException;

/**
 * Writes a value into a context. Its erasure takes (Object, Object), so an encoder may implement
 * the raw {@link ValueEncoder} or {@link ObjectEncoder} as well as the typed one.
 */
public interface ContextEncoder<T, C> {
  void encode(T value, C ctx) throws IOException;
}

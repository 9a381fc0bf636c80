/*
 * Encodes a value by casting it to String and adding it to the context, which is cast to
 * ValueEncoderContext. One shared instance is reached through getInstance.
 */
package app.json.encoders;

import app.json.ValueEncoder;
import app.json.ValueEncoderContext;

import java.io.IOException;

/**
 * A {@link ValueEncoder} for encoding {@link String}s.
 */
final class StringEncoder implements ValueEncoder {
  private static final StringEncoder instance = new StringEncoder();

  private StringEncoder() {}

  public static ValueEncoder getInstance() {
    return instance;
  }

  @Override
  public void encode(Object value, Object ctx) throws IOException {
    ((ValueEncoderContext) ctx).add((String) value);
  }
}

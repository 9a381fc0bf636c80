package app.json.encoders;

import app.json.ValueEncoder;
import app.json.ValueEncoderContext;

import java.io.IOException;

/**
 * A {@link ValueEncoder} for encoding {@linkplain Boolean#TRUE true} or
 * {@linkplain Boolean#FALSE false}.
 */
final class BooleanEncoder implements ValueEncoder {
  private static final BooleanEncoder instance = new BooleanEncoder();

  private BooleanEncoder() {}

  public static ValueEncoder getInstance() {
    return instance;
  }

  /**
   * value must be a Boolean and ctx a ValueEncoderContext; any other type throws
   * ClassCastException at the cast.
   */
  @Override
  public void encode(Object value, Object ctx) throws IOException {
    ((ValueEncoderContext) ctx).add((Boolean) value);
  }
}

package app.json;

import java.io.IOException;

/** Receives the single value a {@link ValueEncoder} writes. */
public interface ValueEncoderContext {
  ValueEncoderContext add(String value) throws IOException;

  ValueEncoderContext add(boolean value) throws IOException;
}

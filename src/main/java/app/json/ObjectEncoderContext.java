package app.json;

import java.io.IOException;

/** Receives the named fields an {@link ObjectEncoder} writes. */
public interface ObjectEncoderContext {
  ObjectEncoderContext add(String name, Object value) throws IOException;
}

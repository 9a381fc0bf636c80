package app.json;

import java.io.IOException;
import java.io.Writer;

/** Turns an object into JSON text, through the encoders registered for its classes. */
public interface Encoder {
  String encode(Object o) throws EncodingException;

  void encode(Object o, Writer writer) throws EncodingException, IOException;
}

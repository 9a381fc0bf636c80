/*
 * Writes JSON text to a Writer by dispatching each value. Null and numbers are written directly.
 * Any other value goes to the encoder registered for its exact class: a value encoder calls back
 * add(String) or add(boolean), and an object encoder calls add(name, value) once per field.
 * add(name, value) recurses into writeValue, so nested objects are written depth-first, and
 * firstField is saved and restored around each object to place commas.
 */
package app.json.encoders;

import app.json.EncodingException;
import app.json.ObjectEncoder;
import app.json.ObjectEncoderContext;
import app.json.ValueEncoder;
import app.json.ValueEncoderContext;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/**
 * Writes JSON to a Writer. A value goes through the encoder registered for its exact class: a
 * value encoder writes one JSON value, an object encoder the fields of a JSON object.
 */
final class JsonWriter implements ValueEncoderContext, ObjectEncoderContext {
  private final Writer writer;
  private final Map<Class<?>, ObjectEncoder<?>> objectEncoders;
  private final Map<Class<?>, ValueEncoder<?>> valueEncoders;
  /** Whether the object being written still has no field, so the next needs no comma. */
  private boolean firstField;

  JsonWriter(Writer writer, Map<Class<?>, ObjectEncoder<?>> objectEncoders,
      Map<Class<?>, ValueEncoder<?>> valueEncoders) {
    this.writer = writer;
    this.objectEncoders = objectEncoders;
    this.valueEncoders = valueEncoders;
  }

  @SuppressWarnings("unchecked")
  JsonWriter writeValue(Object o) throws IOException {
    if (o == null) {
      writer.write("null");
    } else if (o instanceof Number) {
      writer.write(o.toString());
    } else if (valueEncoders.containsKey(o.getClass())) {
      ((ValueEncoder<Object>) valueEncoders.get(o.getClass())).encode(o, this);
    } else if (objectEncoders.containsKey(o.getClass())) {
      writer.write('{');
      // Restoring the outer state matters for an empty nested object: in {"a":{},"b":2} the inner
      // object leaves firstField true, and without the restore "b" would get no comma.
      boolean outerFirst = firstField;
      firstField = true;
      ((ObjectEncoder<Object>) objectEncoders.get(o.getClass())).encode(o, this);
      firstField = outerFirst;
      writer.write('}');
    } else {
      throw new EncodingException("Couldn't find encoder for type " + o.getClass().getCanonicalName());
    }
    return this;
  }

  void flush() throws IOException {
    writer.flush();
  }

  @Override
  public JsonWriter add(String value) throws IOException {
    writer.write('"');
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '"' || c == '\\') {
        writer.write('\\');
        writer.write(c);
      } else if (c < 0x20) {
        writer.write(String.format("\\u%04x", (int) c));
      } else {
        writer.write(c);
      }
    }
    writer.write('"');
    return this;
  }

  @Override
  public JsonWriter add(boolean value) throws IOException {
    writer.write(value ? "true" : "false");
    return this;
  }

  @Override
  public JsonWriter add(String name, Object value) throws IOException {
    if (!firstField) {
      writer.write(',');
    }
    firstField = false;
    add(name);
    writer.write(':');
    return writeValue(value);
  }
}

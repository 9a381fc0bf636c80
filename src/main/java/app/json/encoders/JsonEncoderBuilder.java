package app.json.encoders;

import app.json.Encoder;
import app.json.EncodingException;
import app.json.ObjectEncoder;
import app.json.ValueEncoder;
import app.json.ValueEncoderContext;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class JsonEncoderBuilder {
  private static final ValueEncoder<String> stringEncoder = StringEncoder.getInstance();
  private static final ValueEncoder<Boolean> booleanEncoder = BooleanEncoder.getInstance();
  private static final DateEncoder dateEncoder = new DateEncoder();

  private final Map<Class<?>, ObjectEncoder<?>> objectEncoders =
      new HashMap<Class<?>, ObjectEncoder<?>>();
  private final Map<Class<?>, ValueEncoder<?>> valueEncoders =
      new HashMap<Class<?>, ValueEncoder<?>>();

  /**
   * String, Boolean and Date are registered here, so registering another value encoder for any of
   * them afterwards throws IllegalArgumentException.
   */
  public JsonEncoderBuilder() {
    registerValueEncoder(String.class, stringEncoder);
    registerValueEncoder(Boolean.class, booleanEncoder);
    registerValueEncoder(Date.class, dateEncoder);
  }

  public Encoder build() {
    return new Encoder() {
      @Override
      public String encode(Object o) throws EncodingException {
        // Writes into an in-memory StringWriter and returns its contents.
        StringWriter writer = new StringWriter();
        try {
          encode(o, writer);
        } catch (IOException ignore) { }
        return writer.toString();
      }

      @Override
      public void encode(Object o, Writer writer) throws EncodingException, IOException {
        // Each call builds a fresh JsonWriter over the builder's maps, so registrations made after
        // build() apply to later encode calls.
        JsonWriter jsonWriter = new JsonWriter(writer, objectEncoders, valueEncoders);
        jsonWriter.writeValue(o);
        // Flushed before returning so the caller's writer holds the complete output.
        jsonWriter.flush();
      }
    };
  }

  /**
   * Register a {@link ObjectEncoder} for a class.
   *
   * @param base the class for this encoder to be used with.
   * @param encoder the {@link ObjectEncoder} to be used with the given class.
   * @throws IllegalArgumentException if an {@link ObjectEncoder} is already registered for the
   *     given class.
   */
  public <T> JsonEncoderBuilder registerObjectEncoder(Class<T> base, ObjectEncoder<? super T> encoder) {
    // Keyed by the exact class; a second registration for the same class is rejected and does not
    // replace the first.
    if (objectEncoders.containsKey(base)) {
      throw new IllegalArgumentException("Encoder already registered for " + base.getName());
    }
    objectEncoders.put(base, encoder);
    return this;
  }

  /**
   * Register a {@link ValueEncoder} for a class.
   *
   * @param base the class for this encoder to be used with.
   * @param encoder the {@link ValueEncoder} to be used with the given class.
   * @throws IllegalArgumentException if a {@link ValueEncoder} is already registered for the
   *     given class.
   */
  public <T> JsonEncoderBuilder registerValueEncoder(Class<T> base, ValueEncoder<? super T> encoder) {
    if (valueEncoders.containsKey(base)) {
      throw new IllegalArgumentException("Encoder already registered for " + base.getName());
    }
    valueEncoders.put(base, encoder);
    return this;
  }

  /**
   * A {@link ValueEncoder} that writes a {@link Date} as an ISO 8601 formatted UTC
   * {@link String}.
   */
  private static final class DateEncoder implements ValueEncoder<Date> {
    private static final DateFormat dateFormat;
    static {
        // A literal 'Z' together with the UTC time zone; epoch 0 formats as
        // 1970-01-01T00:00:00.000Z. Locale.US keeps the fields in ASCII digits whatever the
        // default locale is.
        dateFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void encode(Date d, ValueEncoderContext ctx) throws IOException {
      ctx.add(dateFormat.format(d));
    }
  }
}

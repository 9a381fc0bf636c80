package app.json;

/** Thrown when an object has no encoder registered for its class. */
public final class EncodingException extends RuntimeException {
  public EncodingException(String message) {
    super(message);
  }
}

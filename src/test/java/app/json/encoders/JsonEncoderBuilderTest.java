/*
 * Checks that the built encoder writes a registered object encoder's fields in the order they are
 * added, escapes quotes, and writes a Date as a UTC ISO-8601 string. It also checks that an
 * unregistered type and a second encoder for the same type are both refused.
 */
package app.json.encoders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import app.json.Encoder;
import app.json.EncodingException;
import app.json.ObjectEncoder;
import app.json.ObjectEncoderContext;

import java.io.IOException;
import java.util.Date;

import org.junit.Test;

public class JsonEncoderBuilderTest {
  static final class Book {
    final String title;
    final Date added;
    final boolean read;

    Book(String title, Date added, boolean read) {
      this.title = title;
      this.added = added;
      this.read = read;
    }
  }

  /**
   * Adds the three Book fields plus a constant "pages" field that Book does not hold.
   */
  static final ObjectEncoder<Book> BOOK = new ObjectEncoder<Book>() {
    @Override
    public void encode(Book book, ObjectEncoderContext ctx) throws IOException {
      ctx.add("title", book.title).add("added", book.added).add("read", book.read).add("pages", 12);
    }
  };

  @Test
  public void encodesAnObjectWithItsRegisteredEncoderAndADate() {
    Encoder encoder = new JsonEncoderBuilder().registerObjectEncoder(Book.class, BOOK).build();

    // Date(0) is the epoch, written as 1970-01-01T00:00:00.000Z; each quote inside the title is
    // escaped as \".
    assertEquals("{\"title\":\"Say \\\"hi\\\"\",\"added\":\"1970-01-01T00:00:00.000Z\",\"read\":true,\"pages\":12}",
        encoder.encode(new Book("Say \"hi\"", new Date(0), true)));
  }

  @Test
  public void refusesUnknownTypesAndSecondRegistrations() {
    JsonEncoderBuilder builder = new JsonEncoderBuilder();

    assertThrows(EncodingException.class, () -> builder.build().encode(new Book("a", new Date(0), false)));
    // The builder already holds an encoder for Date, so registering one more for it throws.
    assertThrows(IllegalArgumentException.class, () -> builder.registerValueEncoder(Date.class, BooleanEncoder.getInstance()));
  }
}

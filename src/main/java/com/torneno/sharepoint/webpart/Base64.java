package com.torneno.sharepoint.webpart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Base64 text of serialized Java objects. With the {@link #GZIP} option the serialized bytes are
 * gzip-compressed before encoding; decoding recognises gzip data by its magic bytes.
 */
public final class Base64 {
  /** No options. */
  public static final int NO_OPTIONS = 0;
  /** Compress the serialized object with gzip. */
  public static final int GZIP = 2;

  private static final int GZIP_MAGIC = 0x8b1f;

  private Base64() {
  }

  /** The Base64 text of the serialized object. */
  public static String encodeObject(Serializable object, int options) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      OutputStream out = (options & GZIP) != 0 ? new GZIPOutputStream(bytes) : bytes;
      try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
        oos.writeObject(object);
      }
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot serialize " + object.getClass().getName(), e);
    }
    return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
  }

  public static String encodeObject(Serializable object) {
    return encodeObject(object, NO_OPTIONS);
  }

  /**
   * The object serialized in the Base64 text (whose characters are in the given charset),
   * gzip-compressed or not. Line breaks in the text are ignored.
   */
  public static Object decodeToObject(String encoded, String charsetName) {
    byte[] data;
    try {
      String text = new String(encoded.getBytes(charsetName), charsetName);
      data = java.util.Base64.getMimeDecoder().decode(text);
    } catch (UnsupportedEncodingException e) {
      throw new IllegalArgumentException("Unknown charset " + charsetName, e);
    }
    try {
      InputStream in = new ByteArrayInputStream(data);
      if (data.length > 1 && ((data[0] & 0xff) | ((data[1] & 0xff) << 8)) == GZIP_MAGIC) {
        in = new GZIPInputStream(in);
      }
      try (ObjectInputStream ois = new ObjectInputStream(in)) {
        return ois.readObject();
      }
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot deserialize the object", e);
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException("Cannot deserialize the object", e);
    }
  }

  public static Object decodeToObject(String encoded) {
    return decodeToObject(encoded, "UTF-8");
  }
}

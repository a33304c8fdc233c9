package com.torneno.tempo.common;

/** HTTP and hypermedia constants of the Tempo interface. */
public final class Constants {
  private Constants() {
  }

  /** HTTP header names; {@link #toString()} gives the header as sent. */
  public enum HeaderNames {
    ACCEPT_ENCODING("Accept-Encoding"),
    CONTENT_ENCODING("Content-Encoding");

    private final String header;

    HeaderNames(String header) {
      this.header = header;
    }

    @Override
    public String toString() {
      return header;
    }
  }

  /** Content codings; {@link #toString()} gives the coding as sent. */
  public enum ContentEncoding {
    GZIP("gzip");

    private final String coding;

    ContentEncoding(String coding) {
      this.coding = coding;
    }

    @Override
    public String toString() {
      return coding;
    }
  }

  /** Link relations of hypermedia links; {@link #toString()} gives the relation name. */
  public enum LinkRel {
    SELF("self"),
    NEXT("next"),
    UPDATE("update");

    private final String rel;

    LinkRel(String rel) {
      this.rel = rel;
    }

    @Override
    public String toString() {
      return rel;
    }
  }
}

// Stand-in for the content store's document (a host, not rebuilt).
package com.torneno.suiteapi.knowledge;

/** A stored document: its uuid and the file that holds its content. */
public class Document {

  private final String uuid;
  private final String internalFilename;

  public Document(String uuid, String internalFilename) {
    this.uuid = uuid;
    this.internalFilename = internalFilename;
  }

  public String getUuid() {
    return uuid;
  }

  /** The path of the file holding the document's content. */
  public String getInternalFilename() {
    return internalFilename;
  }
}

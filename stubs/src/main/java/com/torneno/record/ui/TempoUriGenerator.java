// Stand-in for the platform's UI address builder (a host, not rebuilt).
package com.torneno.record.ui;

import com.torneno.security.external.ExternalSystemFacade;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Builds the addresses of objects in the UI, relative to the UI's base address. */
public class TempoUriGenerator {

  /** "externalsystem/&lt;key&gt;", the key URL-encoded. */
  public String getExternalSystemDetailUri(ExternalSystemFacade externalSystem) {
    try {
      return "externalsystem/" + URLEncoder.encode(externalSystem.getKey(), "UTF-8").replace("+", "%20");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}

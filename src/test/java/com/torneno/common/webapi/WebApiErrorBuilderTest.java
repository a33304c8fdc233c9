package com.torneno.common.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;

import org.junit.Test;

public class WebApiErrorBuilderTest {

  @Test
  public void buildsJsonErrorBodyWithCodeMessageAndResource() {
    WebApiErrorJsonFormatter formatter = new WebApiErrorJsonFormatter();
    String body = new WebApiErrorBuilder(ErrorCode.WEB_API_BAD_CREDENTIALS_ERROR, Locale.US)
        .setResource("/suite/webapi/x?y=1")
        .setWebApiErrorFormatter(formatter)
        .build();

    JsonObject json = JsonParser.parseString(body).getAsJsonObject();
    assertEquals(ErrorCode.WEB_API_BAD_CREDENTIALS_ERROR.getCode(), json.get("code").getAsString());
    assertEquals("WEB_API_BAD_CREDENTIALS_ERROR", json.get("title").getAsString());
    assertTrue(json.get("message").getAsString().contains("not correct"));
    assertEquals("/suite/webapi/x?y=1", json.get("resource").getAsString());
    assertTrue(formatter.getContentType().startsWith("application/json"));
  }
}

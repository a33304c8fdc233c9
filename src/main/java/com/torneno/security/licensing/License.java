/*
 * Holds the terms of a license and rebuilds them from a base64 text of comma-separated key:value
 * pairs. parse decodes the text as UTF-8, splits it on commas, and maps each key through the
 * nested Parameters enum. It then calls the matching setter on a new instance. The other methods
 * are plain accessors over the parsed fields. Fields whose keys do not appear in the text stay
 * null.
 */
package com.torneno.security.licensing;

import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;

import org.apache.commons.codec.binary.Base64;

public class License {

  private static final String ENCODING = "UTF-8";

  private String[] hostnames;
  private String operatingSystem;
  private String operatingSystemType;
  /**
   * Set to Integer.MAX_VALUE when the license text says unlimited, otherwise to the parsed count.
   */
  private Integer perpetualUsers;

  private Integer logonTokens;

  /**
   * Built from a count of milliseconds since the epoch in the license text, in the same way as
   * timestampGenerated.
   */
  private Timestamp timestampExpirationLogonTokens;

  private Integer maxUsers;
  private Integer maxUsersPerDay;

  private Timestamp timestampGenerated;

  /**
   * Holds the UTF-8 bytes of the hash value's text exactly as it appears in the license; nothing
   * here base64-decodes it.
   */
  private byte[] hash;

  /**
   * Each constant matches one license key once fromParamKey has converted that key from
   * lowerCamelCase.
   */
  private static enum Parameters {
    HASH,
    MAX_USERS_PER_DAY,
    MAX_USERS,
    TIMESTAMP_EXPIRATION_LOGON_TOKENS,
    LOGON_TOKENS,
    PERPETUAL_USERS,
    HOSTNAMES,
    OPERATING_SYSTEM_TYPE,
    OPERATING_SYSTEM,
    TIMESTAMP_GENERATED;

    /**
     * Converts string paramKey for License Parameters to the Enum type, returns null if the parameter was null, throws an IllegalArgumentException if the string was not found
     * 
     * @param paramKey
     *          - used as enum names to strings with lowerCamelCase i.e. MAX_USERS_PER_DAY to maxUsersPerDay
     * 
     * */
    private static Parameters fromParamKey(String paramKey) {
      // enum.valueOf() throws a NullPointerException on null, so return null instead
      if (paramKey == null) {
        return null;
      }
      // making the paramKeys have the same string format as the enum type
      paramKey = paramKey.replaceAll("[A-Z]", "_$0").toUpperCase();
      // A key with a leading capital, such as Hash, becomes _HASH, so valueOf throws
      // IllegalArgumentException, as it does for any name not listed.
      return valueOf(paramKey);
    }
  };

  /**
   * Each comma-separated piece is either a key:value pair or the continuation of the previous
   * value. An unknown key makes fromParamKey throw IllegalArgumentException, and a malformed
   * number throws NumberFormatException. A null encodedLicense fails at getBytes.
   */
  public static License parse(String encodedLicense) {
    byte[] encoded = null;
    // convert to bytes
    try {
      encoded = encodedLicense.getBytes(ENCODING);
    } catch (UnsupportedEncodingException e) {
      throw new IllegalArgumentException("An unexpected error occured while parsing the provided license. The base64 encoded String license specified could not be encoded to byte[] with " + ENCODING
          + " character-set.", e);
    }
    // decode base64
    byte[] decoded = Base64.decodeBase64(encoded);

    // create string
    String license = null;
    try {
      license = new String(decoded, ENCODING);
    } catch (UnsupportedEncodingException e) {
      throw new IllegalArgumentException("An unexpected error occured while parsing the provided license. The base64 decoded byte[] license could not be decoded to String with " + ENCODING
          + " character-set. License was either not generated from a valid source or was tempered.", e);
    }

    // parse
    String[] pairs = license.split(",");

    // handles values that contain commas. This will accumulate the values until the next key-value pair is found
    String lastKey = null;
    // lastKey and lastValue keep the previous pair, so a piece without a colon can be joined back
    // onto it.
    String lastValue = null;
    String key;
    String value;

    License lic = new License();
    for (String pair : pairs) {
      // Only the first colon separates key from value, so a value may contain colons:
      // operatingSystem:x:y gives key operatingSystem and value x:y.
      int index = pair.indexOf(':');
      // Any piece that holds a colon starts a new pair, so a continuation containing a colon is
      // read as a new key.
      if (index >= 0) {
        key = pair.substring(0, index).trim();
        value = pair.substring(index + 1).trim();
      }
      else {
        // probably block delimied by comma char
        if (lastKey == null) {
          // something definitely wrong
          continue;
        }
        else {
          // The setter for lastKey is called again with the joined value, replacing the earlier
          // result. For example, hostnames:a b,c splits into hostnames:a b and c. The first piece
          // sets [a, b]; the second rejoins to a b,c and sets [a, b,c]. Trimming removes spaces
          // around each comma.
          value = lastValue + "," + pair.trim();
          key = lastKey;
        }
      }

      switch (Parameters.fromParamKey(key)) {
      case OPERATING_SYSTEM_TYPE:
        lic.setOperatingSystemType(value);
        break;
      case OPERATING_SYSTEM:
        lic.setOperatingSystem(value);
        break;
      case HOSTNAMES:
        // Hostnames are split on single spaces, so two spaces in a row give an empty entry.
        lic.setHostnames(value.split(" "));
        break;
      case PERPETUAL_USERS:
        if ("unlimited".equals(value)) {
          // Matching is case-sensitive, so only the exact lowercase word maps to
          // Integer.MAX_VALUE.
          lic.setPerpetualUsers(Integer.MAX_VALUE);
        }
        else {
          lic.setPerpetualUsers(Integer.parseInt(value));
        }
        break;
      case LOGON_TOKENS:
        lic.setLogonTokens(Integer.parseInt(value));
        break;
      case TIMESTAMP_EXPIRATION_LOGON_TOKENS:
        // The value is milliseconds since the epoch.
        lic.setTimestampExpirationLogonTokens(new Timestamp(Long.parseLong(value)));
        break;
      case MAX_USERS:
        lic.setMaxUsers(Integer.parseInt(value));
        break;
      case MAX_USERS_PER_DAY:
        lic.setMaxUsersPerDay(Integer.parseInt(value));
        break;
      case HASH:
        try {
          // Stores the text's UTF-8 bytes as they are; the signature is not decoded here.
          lic.setHash(value.getBytes(ENCODING));
        } catch (UnsupportedEncodingException e) {
          throw new IllegalArgumentException("An unexpected error occured while parsing the provided license. The license signature in the license specified could not be encoded to byte[] with "
              + ENCODING + " character-set.", e);
        }
        break;
      case TIMESTAMP_GENERATED:
        lic.setTimestampGenerated(new Timestamp(Long.parseLong(value)));
        break;
      default:
        throw new IllegalStateException("Unsupported key-value pair found in the license; key=" + key + ", value=" + value);
      }

      // used for value concatenation when a value contains commas
      lastKey = key;
      lastValue = value;
    }

    // Keys that never appeared leave their fields null, and a key given twice keeps the later
    // value.
    return lic;
  }

  public Timestamp getTimestampGenerated() {
    return timestampGenerated;
  }

  public void setTimestampGenerated(Timestamp timestampGenerated) {
    this.timestampGenerated = timestampGenerated;
  }

  public String[] getHostnames() {
    return hostnames;
  }

  /**
   * Varargs lets parse pass the split array directly, and the array is stored without copying.
   */
  public void setHostnames(String... hostnames) {
    this.hostnames = hostnames;
  }

  public String getOperatingSystem() {
    return operatingSystem;
  }

  public void setOperatingSystem(String operatingSystem) {
    this.operatingSystem = operatingSystem;
  }

  public String getOperatingSystemType() {
    return operatingSystemType;
  }

  public void setOperatingSystemType(String operatingSystemType) {
    this.operatingSystemType = operatingSystemType;
  }

  public Integer getPerpetualUsers() {
    return perpetualUsers;
  }

  public void setPerpetualUsers(Integer perpetualUsers) {
    this.perpetualUsers = perpetualUsers;
  }

  public Integer getLogonTokens() {
    return logonTokens;
  }

  public void setLogonTokens(Integer logonTokens) {
    this.logonTokens = logonTokens;
  }

  public Timestamp getTimestampExpirationLogonTokens() {
    return timestampExpirationLogonTokens;
  }

  public void setTimestampExpirationLogonTokens(Timestamp timestampExpirationLogonTokens) {
    this.timestampExpirationLogonTokens = timestampExpirationLogonTokens;
  }

  public Integer getMaxUsers() {
    return maxUsers;
  }

  public void setMaxUsers(Integer maxUsers) {
    this.maxUsers = maxUsers;
  }

  public Integer getMaxUsersPerDay() {
    return maxUsersPerDay;
  }

  public void setMaxUsersPerDay(Integer maxUsersPerDay) {
    this.maxUsersPerDay = maxUsersPerDay;
  }

  /**
   * Returns the stored array itself, so a caller that changes it changes this license.
   */
  public byte[] getHash() {
    return hash;
  }

  public void setHash(byte[] hash) {
    this.hash = hash;
  }

}

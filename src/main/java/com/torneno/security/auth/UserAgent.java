package com.torneno.security.auth;

import com.torneno.common.AppianVersion;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * A class to provide methods around common user agent detection.
 */
public class UserAgent {

  /**
   * These tokens appear both in the mobile pattern and in clientFromString, so the two must change
   * together. Matching is case-sensitive.
   */
  private static final String ANDROID_AGENT = "Android";
  private static final String IOS_AGENT = "IOS";
  private static final String BB_AGENT = "BB";

  // Appian mobile app agents: Appian<client>/<app version> (<...>, <os version>; ...)
  // Group 1 is the client, group 2 the app version, group 3 the mobile OS version.
  private static final Pattern APPIAN_MOBILE_AGENT = Pattern
      .compile("^Appian" + "(" + ANDROID_AGENT + "|" + IOS_AGENT + "|" + BB_AGENT + ")" + "/(\\d+\\.\\d+(?:\\.\\d+)?)(?:\\.\\d+)* ?" + "\\([^,]*, ?([^;]*);.*");

  // The SharePoint version of the Android app; treated as an Android client with the maximum version
  private static final Pattern SHAREPOINT_AGENT = Pattern.compile("^AppianAndroid/(\\d+\\.\\d+(?:\\.\\d+)?)/SharePoint");

  // Browser user agents contain this token
  private static final String BROWSER_IDENTIFIER = "Mozilla/";

  /**
   * User agents ending in an AppleWebKit token with no further product tokens are NOT considered browsers.
   */
  private static final Pattern APPLE_WEBKIT_NON_BROWSER = Pattern.compile(".*AppleWebKit/[^/]*$");

  // Lowercase tokens searched for in the user agent string
  public static final String USER_AGENT = "User-Agent";
  public static final String APPIAN = "appian";
  public static final String IPHONE = "iphone";
  public static final String IPAD = "ipad";
  public static final String IPOD = "ipod";
  public static final String ANDROID = "android";

  private final String userAgentHeaderString;

  private final Client client;
  private final AppianVersion version;
  private final AppianVersion mobileOsVersion;

  public UserAgent(final String userAgentHeaderString) {
    this.userAgentHeaderString = userAgentHeaderString;

    AppianVersion version = null;
    AppianVersion mobileOsVersion = null;
    // Null, blank or unmatched strings stay a WEB client with null versions.
    Client client = Client.WEB;

    if (StringUtils.isNotBlank(userAgentHeaderString)) {
      Matcher m = APPIAN_MOBILE_AGENT.matcher(userAgentHeaderString);
      if (m.matches()) {
        version = new AppianVersion(m.group(2));
        client = clientFromString(m.group(1));
        mobileOsVersion = new AppianVersion(m.group(3));
      } else {
        // See comment on pattern
        m = SHAREPOINT_AGENT.matcher(userAgentHeaderString);
        if (m.matches()) {
          // This form carries no OS version, so both versions are set to AppianVersion.maxVersion.
          version = AppianVersion.maxVersion;
          client = Client.ANDROID;
          mobileOsVersion = AppianVersion.maxVersion;
        }
      }
    }

    this.version = version;
    this.mobileOsVersion = mobileOsVersion;
    this.client = client;
  }

  /**
   * Returns the user agent string used to construct this instance
   */
  public String asString() {
    return userAgentHeaderString;
  }

  @Override
  public String toString() {
    return "UserAgent[client=" + client + ", version=" + version + ", userAgentHeaderString=" + userAgentHeaderString + "]";
  }

  private Client clientFromString(final String clientString) {
    switch (clientString) {
      case ANDROID_AGENT:
        return Client.ANDROID;
      case IOS_AGENT:
        return Client.IOS;
      case BB_AGENT:
        return Client.BLACKBERRY;
      default:
        // The pattern only ever captures the three tokens above, so this default is never reached
        // from the constructor.
        return Client.WEB;
    }
  }

  /**
   * Returns the parsed client app version. Version will be null for non-Appian apps
   */
  public AppianVersion getVersion() {
    return version;
  }

  /**
   * Returns the parsed client os version.
   */
  public AppianVersion getMobileOsVersion() {
    return mobileOsVersion;
  }

  /**
   * Returns whether the Appian user agent is set
   */
  public boolean isMobile() {
    // True only for Appian app agents, because only those two parse paths set a version.
    return version != null;
  }

  /**
   * Returns whether the Appian mobile user is using a tablet
   */
  public boolean isMobileTablet() {
    // Case-insensitive search for "ipad", and only for Appian app agents.
    return isMobile() && userAgentHeaderString.toLowerCase().contains(IPAD);
  }

  public boolean isBrowser() {
    if (Strings.isNullOrEmpty(userAgentHeaderString)) {
      return false;
    }
    // A string such as "Mozilla/5.0 (...) AppleWebKit/605.1.15 (KHTML, like Gecko)" has no slash
    // after the WebKit token, so it is not a browser. Adding " Mobile/15E148" makes it one again.
    if (APPLE_WEBKIT_NON_BROWSER.matcher(userAgentHeaderString).matches()) {
      return false;
    }
    return userAgentHeaderString.contains(BROWSER_IDENTIFIER);
  }

  public boolean isIeFamily() {
    if (Strings.isNullOrEmpty(userAgentHeaderString)) {
      return false;
    }
    // Plain substring match, so "Trident/7" also matches "Trident/7.0".
    for (Browser browser : Browser.getIeBrowsers()) {
      if (userAgentHeaderString.contains(browser.getUserAgentIdentifier())) {
        return true;
      }
    }
    return false;
  }

  /*
   * Returns whether the user agent contains the "Edge/" token used by legacy Edge.
   */
  public boolean isLegacyEdge() {
    return userAgentHeaderString != null && userAgentHeaderString.contains(Browser.EDGE.getUserAgentIdentifier());
  }

  /**
   * Returns whether this user agent string is an Android or iOS mobile browser that is not an Appian app.
   */
  @Deprecated
  public boolean isMobileBrowser() {
    return isAndroidMobileBrowser() || isIOSMobileBrowser();
  }

  public boolean isAndroidMobileBrowser() {
    if (userAgentHeaderString == null) {
      return false;
    }
    String lowercaseUserAgent = userAgentHeaderString.toLowerCase();
    // Case-insensitive, and only when this is not an Appian app agent.
    return !isMobile() && lowercaseUserAgent.contains(ANDROID);
  }

  @Deprecated
  private boolean isIOSMobileBrowser() {
    if (userAgentHeaderString == null) {
      return false;
    }
    String lowercaseUserAgent = userAgentHeaderString.toLowerCase();
    return !isMobile() && (lowercaseUserAgent.contains(IPHONE) || lowercaseUserAgent.contains(IPAD) || lowercaseUserAgent.contains(IPOD));
  }

  public boolean isSupportedBrowser(Browser... supportedBrowsers) {
    // Non-browsers are rejected before any identifier is checked. An empty browser list always
    // yields false.
    if (!isBrowser()) {
      return false;
    }
    for (Browser browser : supportedBrowsers) {
      String identifier = browser.getUserAgentIdentifier();
      if (userAgentHeaderString.contains(identifier)) {
        return true;
      }
    }
    return false;
  }

  public Client getClient() {
    return client;
  }

  public enum Client {

    WEB("Web"),
    IOS("iOS"),
    ANDROID("Android"),
    BLACKBERRY("BlackBerry");

    public final String displayName;

    Client(String displayName) {
      this.displayName = displayName;
    }

    @Override
    public String toString() {
      return displayName;
    }

  }

  public enum Browser {

    CHROME("Chrome/"),
    FIREFOX("Firefox/"),
    SAFARI("Safari/"),
    EDGE("Edge/"),
    /**
     * The IE entries share the family "IE"; every other entry uses its own enum name.
     */
    IE11("Trident/7", "IE"),
    IE11_TRIDENT_8("Trident/8", "IE"),
    IE10("IE 10", "IE"),
    IE9("IE 9", "IE"),
    IE8("IE 8", "IE"),
    MOBILE("Mobile/"),
    UNKNOWN_BROWSER("UNKNOWN_BROWSER");

    private final String userAgentIdentifier;
    private final String browserFamily;

    Browser(final String userAgentIdentifier) {
      this.userAgentIdentifier = userAgentIdentifier;
      this.browserFamily = name();
    }

    Browser(final String userAgentIdentifier, final String browserFamily) {
      this.userAgentIdentifier = userAgentIdentifier;
      this.browserFamily = browserFamily;
    }

    public String getUserAgentIdentifier() {
      return userAgentIdentifier;
    }

    public String getBrowserFamily() {
      return browserFamily;
    }

    public static Iterable<Browser> getIeBrowsers() {
      // Only the IE entries; EDGE is not part of this family.
      return ImmutableList.of(IE8, IE9, IE10, IE11, IE11_TRIDENT_8);
    };

  }

}

package com.torneno.security.util;

import com.appian.css.theme.ConfigurableStyleType;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.batik.css.parser.CSSLexicalUnit;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.owasp.validator.css.CssValidator;
import org.owasp.validator.html.AntiSamy;
import org.owasp.validator.html.CleanResults;
import org.owasp.validator.html.Policy;
import org.owasp.validator.html.PolicyException;
import org.owasp.validator.html.ScanException;
import org.owasp.validator.html.scan.Constants;
import org.w3c.css.sac.LexicalUnit;

public final class StringSecurityUtils {
  private static final String POLICY_LOCATION = "resources/appian/security/antisamy/";

  private static final String DEFAULT_HTML_POLICY = "safehtml";

  private static final Logger LOG = Logger.getLogger(StringSecurityUtils.class);

  private static final Map<String, Policy> policies = Collections.synchronizedMap(new HashMap<String, Policy>());

  // match hex colors with 6 or 3 digits - XXXXXX or XXX
  private static final Pattern VALID_HEX_COLOR = Pattern.compile("^#([a-f0-9]{6}|[a-f0-9]{3})$", Pattern.CASE_INSENSITIVE);

  public static final String JSP_EXTENSION = ".jsp";

  public static final List<String> VALID_WEB_DIRECTORIES = Lists.newArrayList(
    "/admin", "/analytics", "/applications", "/collaboration", "/components", "/contents", "/custom", "/environments", "/forms", "/forums",
    "/framework", "/knowledge", "/ntf", "/personalization", "/plugins", "/portal", "/portlet", "/process", "/rules", "/webservices");

  @VisibleForTesting
  protected static final List<String> VALID_DECORATOR_ENDPOINTS = Lists.newArrayList("/page",
    "/group",
    "/user",
    "/forum",
    "/thread",
    "/folder",
    "/kc",
    "/community",
    "/task",
    "/proc",
    "/model");

  @VisibleForTesting
  protected static final ImmutableList<String> VALID_URL_ENDINGS = ImmutableList.<String>builder()
    .add(".do")
    .add(".bg")
    .add(".print")
    .add(".popup")
    .add(".simplepopup")
    .add(".frameset")
    .add(".preview")
    .build();

  static {
    try {
      policies.put(DEFAULT_HTML_POLICY, loadAntiSamyPolicy(DEFAULT_HTML_POLICY));
    } catch (PolicyException e) {
      LOG.error("Default html policy couldn't be loaded: " + e);
    }
    // Setup empty tags ignored by AntiSamy.
    Constants.allowedEmptyTags = (String []) ArrayUtils.addAll(Constants.allowedEmptyTags, new String[] { "td", "tr", "p" });
  }

  // Matches the tag name following an open angle bracket; closing tags ("</...") don't match.
  private static final Pattern CLOSE_TAG = Pattern.compile("\\s*[^/]\\w*");

  private StringSecurityUtils() {

  }

  public static String encodeHtml(String text) {
    if (text != null) {
      text = StringEscapeUtils.escapeHtml(text);
      text = text.replaceAll("\'", "&#039;");
    }

    return text;
  }

  public static String decodeHtml(String encodedText) {
    if (encodedText != null) {
      encodedText = StringEscapeUtils.unescapeHtml(encodedText);
      encodedText = encodedText.replaceAll("&#039;", "\'");
    }

    return encodedText;
  }

  /**
   * Modifies a string so that it could be safely used inside a javascript
   * code block.
   *
   * This will translate any single quotes to "\'" so they're not mistaken for the beginning and
   * end of the string.
   *
   * This runs StringEscapeUtils.escapeJavaScript().
   *
   * @param text the text to be escaped. Can be null.
   * @return an escaped string, or null if the text was null.
   */
  public static String escapeJavaScript(String text){
    if(text != null){
      text = StringEscapeUtils.escapeJavaScript(text);
    }

    return text;
  }

  /**
   * Clean the html text which has potentially dangerous tags, using the safehtml policy.
   * @param text
   * @return the text without bad tags, or null if the text was null to begin with.
   * @throws IllegalArgumentException if the policy couldn't be loaded.
   */
  public static String cleanHtml(String text) throws IllegalArgumentException{
    return cleanHtml(text, DEFAULT_HTML_POLICY);
  }
  /**
   * Cleans the html text which has potentially dangerous tags.
   *
   * The policy should be specified in POLICY_LOCATION and defined by the Anti-Samy language.
   *
   * @param text Text that needs to be cleaned. Dangling open angle brackets and tags unknown
   * to the policy are encoded before scanning.
   * @param policyName
   * @return the text without bad tags, null if the text was null to begin with, or an empty
   * string if the text couldn't be scanned.
   * @throws IllegalArgumentException if policy was not defined or couldn't be loaded.
   */
  public static String cleanHtml(String text, String policyName) throws IllegalArgumentException{
    // Return null if the input text was null
    if (text == null) {
      return null;
    }
    
    if (policyName == null) {
      throw new IllegalArgumentException("A policy was not specified.");
    }
    
    Policy policy = getOrMakePolicy(policyName);

    text = encodeNonHtmlTags(text, policy);

    CleanResults cs = null;
    try {
      cs = new AntiSamy().scan(text, policy, AntiSamy.DOM);
      text = cs.getCleanHTML();
      if (LOG.isEnabledFor(Level.WARN)){
        // print the errors only if the logger is enabled for warnings.
        List<Object> errorMessages = cs.getErrorMessages();
        if (null != errorMessages) {
          final ListIterator<Object> iter = errorMessages.listIterator();
          while (iter.hasNext()) {
            LOG.warn(iter.next());
          }
        }
        if (LOG.isDebugEnabled()) {
          LOG.debug("processingTime: " + cs.getScanTime());
        }
      }
    } catch (PolicyException e) {
      LOG.error("The policy " + policy + "couldn't be loaded", e);
      text = "";
    } catch (ScanException e) {
      LOG.error("The text \"" + text + "\" couldn't be scanned", e);
      text = "";
    }
    return text;
  }

  /**
   * Returns true if href is secure, false otherwise.
   */
  public static boolean testHref(String href){
    // If we discover that the href contains quotes we stop here, links with quotes
    // are not supported.

    if(href.indexOf('\"', 0) > -1||
       href.indexOf('\'', 0) > -1){
      LOG.warn("The location: " + href + " was not accepted because it contains a quote.");
      return false;
    }

    final String anchor = "<a href=\"" + href + "\">test</a>";
    final String cleanAnchor = cleanHtml(anchor);


    if(cleanAnchor.matches("^<a>.+")){
      LOG.warn("The location: " + href + " was not accepted because it was considered " +
          "insecure.");
      return false;
    }

    return true;
  }

  private static Policy getOrMakePolicy(String policyName){
    policyName = policyName.trim().toLowerCase();
    Policy policy = policies.get(policyName);
    // See if we already loaded the defined policy
    if(policy == null){
      try {
        policy = loadAntiSamyPolicy(policyName);
      } catch (PolicyException e) {
        throw new IllegalArgumentException(e.getMessage());
      }
    }
    return policy;
  }

  /**
   * Loads the policy from the POLICY_LOCATION location on the classpath and caches it.
   * @throws PolicyException
   */
  private static Policy loadAntiSamyPolicy(String policyName) throws PolicyException{
    if(policyName == null){
      throw new PolicyException("Null policy");
    }
    Policy policy = null;
    String relativePath = POLICY_LOCATION + policyName + ".xml";
    InputStream in = StringSecurityUtils.class.getClassLoader().getResourceAsStream(relativePath);
    if (in == null) {
      throw new PolicyException("Unknown policy: '" + policyName + "', make sure the policy is defined in "
          + POLICY_LOCATION);
    }
    try {
      policy = Policy.getInstance(in);
    } finally {
      try {
        in.close();
      } catch (IOException e) {
        LOG.warn("Couldn't close policy resource " + relativePath, e);
      }
    }
    policies.put(policyName, policy);
    return policy;
  }

  static Policy loadAntiSamyPolicy(String policyName, URL url) throws PolicyException {
    Policy policy = Policy.getInstance(url.getPath());
    policies.put(policyName, policy);
    return policy;
  }

  /**
   * Escape open angle brackets that don't start a tag known to the policy, so they're not
   * interpreted as tags. Tags are defined by:
   * <pre>/\s*[^/]\w*&#47;</pre>
   */
  private static String encodeNonHtmlTags(String input, Policy policy) {
    if (input == null || input.length() == 0) {
      return "";
    }

    String[] split = StringUtils.splitPreserveAllTokens(input, "<");

    final StringBuilder output = new StringBuilder(split[0]);

    for (int i = 1; i < split.length; i++){
      final Matcher matcher = CLOSE_TAG.matcher(split[i]);

      if(matcher.find()){
        final String tag = matcher.group().toLowerCase().trim();

        if (policy.getTagByName(tag) != null) {
          output.append("<");
        } else {
          if (LOG.isEnabledFor(Level.WARN)) {
            LOG.warn("In the string: " + input + " the tag: <" + tag +
              " was encoded since it's not defined in the current security policy.");
          }
          output.append("&lt;");
        }
        output.append(split[i]);
      } else {
        if (LOG.isEnabledFor(Level.WARN)){
          LOG.warn("In the string: " + input + " the open angle bracket number " + i +
              " was encoded because no text was found after it, so it's will be treated " +
              "as plain text.");
        }
        output.append("&lt;");
      }
    }

    return output.toString();
  }

  /**
   * Determines if the given url starts with one of the valid web directories.
   *
   * Examples of true returns:
   * <ul>
   *   <li>/admin
   *   <li>/contents
   *   <li>/contents/path.jsp
   * </ul>
   *
   * @param fileUrl is the url of the file.
   */
  public static boolean isFileUrlInValidWebDirectory(String fileUrl) {
    for (String directory : VALID_WEB_DIRECTORIES) {
      if (fileUrl.startsWith(directory)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Determines whether a uri is possibly malicious for embedding. Any http uri is considered
   * possibly malicious; otherwise the forwarding rules apply.
   *
   * @param uri that is either a key, url, or name, specified using sail.
   */
  public static boolean isUriPossiblyMaliciousForEmbedding(String uri) {
    if (uri.startsWith("http://")) {
      // we don't allow http embedding
      return true;
    }
    return isUriPossiblyMaliciousForForwarding(uri);
  }


  /**
   * Determines whether a uri is possibly malicious for forwarding. Only https absolute uris,
   * valid decorator uris and jsp files in valid web directories are accepted.
   */
  public static boolean isUriPossiblyMaliciousForForwarding(String uri) {
    if (uri.indexOf("..") > -1) {
      return true;
    }
    if (isNetworkPathReference(uri)) {
      return true;
    }
    if (uri.indexOf(":/") > -1 || hasScheme(uri)) {
      return !uri.startsWith("https://");
    }
    String strippedUrl = removeQueryParameters(uri);
    return !isValidDecoratorUri(strippedUrl) && !isValidJspUri(strippedUrl);
  }


  /**
   * Validation function to determine whether a given CSS property has a valid value. This function
   * uses a known CSS property from our CSS2 Policy and combines it with a test value in order to
   * determine if the property and value are acceptable for use.
   * @param type is the type of CSS property we will be testing.
   * @param value is the value that will be tested.
   * @return true if the property and value are valid, false otherwise.
   */
  public static boolean isValidCssProperty(ConfigurableStyleType type, String value) {
    Policy policy = getOrMakePolicy(DEFAULT_HTML_POLICY);
    CssValidator sanitizer = new CssValidator(policy);
    String property;
    LexicalUnit unit;
    value = value.trim();
    try {
      switch (type) {
        case COLOR:
          if (VALID_HEX_COLOR.matcher(value).matches()) {
            return true;
          }
          property = "color";
          unit = (LexicalUnit) CSSLexicalUnit.createString(LexicalUnit.SAC_STRING_VALUE, value, null);
          break;
        case FONT_WEIGHT:
          property = "font-weight";
          unit = (LexicalUnit) CSSLexicalUnit.createString(LexicalUnit.SAC_STRING_VALUE, value, null);
          break;
        case FONT_FAMILY:
          property = "font-family";
          unit = (LexicalUnit) CSSLexicalUnit.createString(LexicalUnit.SAC_STRING_VALUE, value, null);
          break;
        case PIXELS:
          property = "height";
          unit = CSSLexicalUnit.createDimension(Float.valueOf(value), "px", null);
          break;
        case URL:
          if(isUriPossiblyMaliciousForCSS(value)) {
            return false;
          }
          property = "background-image";
          unit = (LexicalUnit) CSSLexicalUnit.createString(LexicalUnit.SAC_URI, value, null);
          break;
        case TEXT_SHADOW:
          String[] bits = value.split("[ ]+");
          unit = null;
          LexicalUnit firstUnit = null;
          for (String bit : bits) {
            unit = (LexicalUnit) CSSLexicalUnit.createString(LexicalUnit.SAC_STRING_VALUE, bit, unit);
            if (firstUnit == null) {
              firstUnit = unit;
            }
          }
          unit = firstUnit;
          property = "text-shadow";
          break;
        default:
          return false;
      }

      return sanitizer.isValidProperty(property, unit);
    } catch(Exception ignored) {
      return false;
    }
  }


  public static boolean isUriPossiblyMaliciousForCSS(String uri) {
    if(uri.indexOf("..") > -1) {
      return true;
    }
    if (uri.indexOf(":/") > -1) {
      if(!uri.startsWith("https://") && !uri.startsWith("http://")) {
        return true;
      }
    }
    return false;
  }


  /**
   * Returns true if the uri starts with two slashes or backslashes, which browsers resolve
   * against another host.
   */
  private static boolean isNetworkPathReference(String uri) {
    String trimmed = uri.trim();
    return trimmed.length() > 1
      && (trimmed.charAt(0) == '/' || trimmed.charAt(0) == '\\')
      && (trimmed.charAt(1) == '/' || trimmed.charAt(1) == '\\');
  }

  /**
   * Returns true if the uri has a scheme, i.e. a colon before any path, query or fragment.
   */
  private static boolean hasScheme(String uri) {
    int colon = uri.indexOf(':');
    if (colon < 0) {
      return false;
    }
    int delimiter = StringUtils.indexOfAny(uri, "/?#");
    return delimiter < 0 || colon < delimiter;
  }

  /**
   * Removes query parameters from the url and returns it.
   */
  @VisibleForTesting
  protected static String removeQueryParameters(String url) {
    return url.split("\\?")[0];
  }

  /**
   * Returns true if the url references a .jsp file within a valid webapp directory. See
   * isFileUrlInValidWebDirectory(String) for a complete description of valid web directories.
   */
  protected static boolean isValidJspUri(String url) {
    return isJspFile(url) && isFileUrlInValidWebDirectory(url);
  }

  protected static boolean isValidDecoratorUri(String url) {
    return isValidDecoratorEndpoint(url) || hasValidExtension(url);
  }

  protected static boolean isValidDecoratorEndpoint(String url) {
    for (String endpoint : VALID_DECORATOR_ENDPOINTS) {
      if (url.startsWith(endpoint)) {
        return true;
      }
    }
    return false;
  }

  private static boolean hasValidExtension(String url) {
    for (String extension : VALID_URL_ENDINGS) {
      if (url.endsWith(extension)) {
        return true;
      }
    }
    return false;
  }

  private static boolean isJspFile(String url) {
    return url.endsWith(JSP_EXTENSION);
  }
}

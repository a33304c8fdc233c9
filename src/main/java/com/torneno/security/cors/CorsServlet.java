/*
 * Serves a script, or for /cors/wc an HTML page wrapping it, that posts a JSON message about the
 * current session to the embedding page through postMessage. doGet checks the Origin with
 * CorsUtil, sets no-cache and optional gzip headers, then writes one stream in a fixed order: the
 * HTML header, an opening function wrapper with the sendMessage call, the helper function
 * declarations, and the closing wrapper emitted by generateFindReferer. The helpers are function
 * declarations inside the same wrapper, so they are hoisted and the earlier call can use them.
 * init must run before doGet, because it loads the two beans the request path uses.
 */
package com.torneno.security.cors;

import com.appian.css.theme.ConfigurableStyle;
import com.torneno.common.I18nUtils;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.initialize.TimeZoneInfoProvider;
import com.torneno.common.monitoring.MonitoringConfiguration;
import com.torneno.embedded.EmbeddedSailStyle;
import com.torneno.embedded.EmbeddedSailTheme;
import com.torneno.embedded.backend.EmbeddedSailThemeDao;
import com.torneno.embedded.backend.EmbeddedSailThemeService;
import com.torneno.process.ProcessApplicationConfiguration;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.security.csrf.CsrfToken;
import com.torneno.security.csrf.CsrfTokenManager;
import com.torneno.security.util.StringSecurityUtils;
import com.torneno.services.ServiceContext;
import com.torneno.services.WebServiceContextFactory;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.AdminSecurityConfiguration;
import com.torneno.suite.cfg.BrandingConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.CustomBrandingConfiguration;
import com.torneno.suite.cfg.EmbeddedInterfaceConfiguration;
import com.torneno.suiteapi.personalization.User;
import com.torneno.tempo.common.Constants;
import com.torneno.uritemplates.UriTemplateJsonSerialization;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class CorsServlet extends HttpServlet {

	private EmbeddedSailThemeService embeddedSailThemeService;
	private TimeZoneInfoProvider timeZoneInfoProvider;

	Logger LOG = Logger.getLogger(CorsServlet.class);

	@Override
	public void init() throws ServletException {
		super.init();
		// Both beans are resolved once per servlet instance; doGet and its helpers use them
		// without null checks.
		this.embeddedSailThemeService = ApplicationContextHolder
				.getBean(EmbeddedSailThemeService.class);
		this.timeZoneInfoProvider = ApplicationContextHolder.getBean(TimeZoneInfoProvider.class);
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// A request whose Origin is neither a configured embedded domain nor this server's own
		// host gets a 401 with no body; a request without an Origin passes, since CorsUtil treats
		// it as not cross-origin.
		if (!CorsUtil.isAllowedOrigin(req, true)) {
			resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			LOG.error("Unauthorized request from " + req.getRemoteAddr() + " to " + req.getRequestURI()
					+ "Please ensure that " + CorsUtil.toOrigin(req)
					+ " is set to allowed in the Embedded Interface section of the admin console");
			return;
		}

		// A plain substring test: "gzip, deflate, br" lowercases and contains "gzip", so the body
		// is compressed.
		boolean acceptsGzip = false;
		String acceptEncoding = req.getHeader(Constants.HeaderNames.ACCEPT_ENCODING.toString());
		if (acceptEncoding != null) {
			acceptEncoding = acceptEncoding.toLowerCase(Locale.US);
			String gzipEncoding = Constants.ContentEncoding.GZIP.toString().toLowerCase(Locale.US);
			acceptsGzip = acceptEncoding.indexOf(gzipEncoding) != -1;
		}

		// Headers are set before any body is written so they go out with the response; together
		// they keep browsers and proxies from reusing this per-user script.
		resp.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		resp.setHeader("Pragma", "no-cache");
		resp.setDateHeader("Expires", 0);
		if (acceptsGzip) {
			resp.setHeader(Constants.HeaderNames.CONTENT_ENCODING.toString(),
					Constants.ContentEncoding.GZIP.toString());
		}

		// getSession(false) never creates a session; with no session or no "upfs" attribute the
		// user is null and only the unauthenticated message is sent.
		HttpSession session = req.getSession(false);
		User user = session == null ? null : (User) session.getAttribute("upfs");

		EmbeddedInterfaceConfiguration embedConfig = ConfigurationFactory
				.getConfiguration(EmbeddedInterfaceConfiguration.class);

		// Closing the writer at the end of the block also finishes the GZIPOutputStream, which
		// writes the gzip trailer the client needs to decode the body.
		try (PrintWriter out = acceptsGzip ? new PrintWriter(new GZIPOutputStream(resp.getOutputStream()))
				: new PrintWriter(resp.getOutputStream())) {
			// Order matters: sendUserData opens the wrapper and emits the call, the generators add
			// the functions it uses, and generateFindReferer must come last because it emits the
			// closing "}());".
			boolean isHtmlFormat = generateHtmlFormattingHeaders(req, out);
			String csrfUpdate = sendUserData(req, resp, session, user, out, isHtmlFormat);

			generateSendMessageFunction(out, isHtmlFormat);
			generateTryCloseFunction(out);
			generateGetRefererFunction(out, embedConfig);
			generateRemoveSchemeFunction(out);
			generateFindReferer(out);

			out.println(csrfUpdate);

			if (isHtmlFormat) {
				out.println("</script></body></html>");
			}
		}
	}

	/**
	 * Opens the wrapper and writes the single sendMessage call, whose first argument is a
	 * single-quoted JS string holding JSON. Every later key is appended with a leading comma, so
	 * each branch must write its first entry without one.
	 */
	private String sendUserData(HttpServletRequest req, HttpServletResponse resp, HttpSession session, User user,
			PrintWriter out, boolean isHtmlFormat) {
		out.println("(function(){");
		// Same servlet-path test as the HTML header: text/html for /cors/wc, text/javascript
		// otherwise.
		resp.setContentType("text/" + (isHtmlFormat ? "html" : "javascript"));

		out.print("sendMessage(\n'{\"appianMessage\":true, ");
		String csrfUpdate = "";
		if (user == null) {
			Locale locale = I18nUtils.getLocaleFromHeaderOrPrimary(req);
			// Tags use underscores here: a header locale of en-US is sent as "en_US".
			out.print("\"authed\": false, \"login\": false, \"locale\": \"" + locale.toLanguageTag().replace('-', '_')
					+ "\"");
		} else {
			csrfUpdate = handleUserJsonObject(req, resp, session, user, out);
		}

		// The postMessage target is chosen in the browser: getReferer receives the optional
		// supplied return value, then document.referrer, then location.href, and findReferer picks
		// the first acceptable one.
		out.println(new StringBuilder("}', getReferer([").append(maybeUseSuppliedDomain(req))
				.append("document.referrer, location.href])").append(");").toString());
		return csrfUpdate;
	}

	@VisibleForTesting
	protected void generateFindReferer(PrintWriter out) {
		StringBuilder findRefererFn = new StringBuilder();
		appendStringWithNewline(findRefererFn, "function findReferer(choices) {");
		appendStringWithNewline(findRefererFn, "  for (var i = 0; i < choices.length; i++){");
		appendStringWithNewline(findRefererFn, "    var choice = choices[i].trim();");
		appendStringWithNewline(findRefererFn, "    if(!window.location.origin) {");
		appendStringWithNewline(findRefererFn,
				"      window.location.origin = window.location.protocol + '//' + window.location.host;");
		appendStringWithNewline(findRefererFn, "    }");
		appendStringWithNewline(findRefererFn, "    if (choice && choice.indexOf(window.location.origin) === 0) {");
		appendStringWithNewline(findRefererFn, "      if (/[/]cors[/]wc[?].*/i.test(choice)) {");
		appendStringWithNewline(findRefererFn, "        var splitOnReturnParameter = choice.split('return=');");
		appendStringWithNewline(findRefererFn,
				"        if(splitOnReturnParameter.length === 2 && splitOnReturnParameter[1]) {");
		appendStringWithNewline(findRefererFn,
				"            return decodeURIComponent(splitOnReturnParameter[1].split('&')[0]);");
		appendStringWithNewline(findRefererFn, "        }");
		appendStringWithNewline(findRefererFn, "      }");
		appendStringWithNewline(findRefererFn, "      var index = choice.indexOf('//')+2;");
		appendStringWithNewline(findRefererFn, "      index = choice.indexOf('/', index);");
		appendStringWithNewline(findRefererFn, "      return index == -1 ? choice : choice.substr(0, index);");
		appendStringWithNewline(findRefererFn, "    }");
		appendStringWithNewline(findRefererFn, "  }");
		appendStringWithNewline(findRefererFn, "  throw new Error('Unable to find valid domain from '+choices)");
		appendStringWithNewline(findRefererFn, "}");
		appendStringWithNewline(findRefererFn, "}());");
		out.print(findRefererFn.toString());
	}

	@VisibleForTesting
	protected void generateRemoveSchemeFunction(PrintWriter out) {
		StringBuilder removeSchemeFn = new StringBuilder();
		appendStringWithNewline(removeSchemeFn, "function removeScheme(domain) {");
		appendStringWithNewline(removeSchemeFn, "  var index = domain.indexOf('//');");
		appendStringWithNewline(removeSchemeFn, "  return index == -1 ? domain : domain.substr(index+2);");
		appendStringWithNewline(removeSchemeFn, "}");
		out.print(removeSchemeFn.toString());
	}

	@VisibleForTesting
	protected void generateGetRefererFunction(PrintWriter out, EmbeddedInterfaceConfiguration embedConfig) {
		StringBuilder getRefererFn = new StringBuilder();
		appendStringWithNewline(getRefererFn, "function getReferer(choices) {");
		appendStringWithNewline(getRefererFn, "  var referer = findReferer(choices);");
		appendStringWithNewline(getRefererFn, "  switch(removeScheme(referer)){");
		appendStringWithNewline(getRefererFn, "    case removeScheme(location.href).split('/')[0]:");
		for (String domain : embedConfig.getAllowedOriginList()) {
			appendStringWithNewline(getRefererFn, "    case '" + domain + "':");
		}
		appendStringWithNewline(getRefererFn, "    return referer;");
		appendStringWithNewline(getRefererFn, "    default:");
		appendStringWithNewline(getRefererFn, "      throw new Error('Illegal referer: '+referer);");
		appendStringWithNewline(getRefererFn, "  }");
		appendStringWithNewline(getRefererFn, "}");
		out.print(getRefererFn.toString());
	}

	@VisibleForTesting
	protected void generateTryCloseFunction(PrintWriter out) {
		StringBuilder tryCloseFn = new StringBuilder();
		appendStringWithNewline(tryCloseFn, "function tryClose() {");
		// wait 1ms before closing
		appendStringWithNewline(tryCloseFn,
				"if (opener&&location.search.indexOf('autoclose=1')>-1){setTimeout(close, 1);}");
		appendStringWithNewline(tryCloseFn, "}");
		out.print(tryCloseFn.toString());
	}

	@VisibleForTesting
	protected void generateSendMessageFunction(PrintWriter out, boolean isHtmlFormat) {
		StringBuilder sendMessageFn = new StringBuilder();
		appendStringWithNewline(sendMessageFn, "function sendMessage(msg, domain){");
		appendStringWithNewline(sendMessageFn, "try{");
		appendStringWithNewline(sendMessageFn, (isHtmlFormat ? "(opener||parent)" : "window") + ".postMessage(msg, domain);");
		appendStringWithNewline(sendMessageFn, "}catch(ignored){");
		appendStringWithNewline(sendMessageFn, "}finally {");
		appendStringWithNewline(sendMessageFn, "tryClose();");
		appendStringWithNewline(sendMessageFn, "}");
		appendStringWithNewline(sendMessageFn, "}");
		out.print(sendMessageFn.toString());
	}

	/**
	 * Writes the authenticated fields, generates standard and multipart CSRF tokens from the
	 * session's token manager, and stores the same token strings in the response so both sides
	 * hold matching values. The first entry has no leading comma because sendUserData already
	 * wrote the opening entry and a separator.
	 */
	private String handleUserJsonObject(HttpServletRequest req, HttpServletResponse resp, HttpSession session,
			User user, PrintWriter out) {
		BrandingConfiguration brandingConfig = ConfigurationFactory.getConfiguration(BrandingConfiguration.class);
		CustomBrandingConfiguration customBrandingConfig = ConfigurationFactory
				.getConfiguration(CustomBrandingConfiguration.class);
		AdminSecurityConfiguration adminConfig = ConfigurationFactory.getConfiguration(AdminSecurityConfiguration.class);
		ProcessApplicationConfiguration processConfig = ConfigurationFactory
				.getConfiguration(ProcessApplicationConfiguration.class);
		MonitoringConfiguration monitoringConfig = ConfigurationFactory.getConfiguration(MonitoringConfiguration.class);
		SuiteConfiguration suiteConfig = ConfigurationFactory.getConfiguration(SuiteConfiguration.class);

		StringBuilder csrfUpdate = new StringBuilder("");
		ServiceContext sc = WebServiceContextFactory.getServiceContext(session);
		Locale locale = WebServiceContextFactory.getServiceContext(session).getLocale();
		CsrfTokenManager csrf = CsrfTokenManager.get(session);
		CsrfToken token = csrf.generateToken(req);
		CsrfToken multipart = csrf.generateMultipartToken(req);
		out.print("\"isWithinFrame\" : false");
		printKeyValue(out, "frameId", "loginFrame");
		// Minutes are sent as milliseconds: 5 becomes 5*60*1000 = 300000, printed unquoted as a
		// JSON number.
		printKeyValue(out, "sessionTimeoutWarn", adminConfig.getSessionTimeoutWarnInMinutes().intValue() * 60 * 1000, false);

		printKeyValue(out, "clientSideLoggingLevel", monitoringConfig.clientSideLoggingLevel());
		printKeyValue(out, "requiredResources", "");
		printKeyValue(out, "firstName", user.getFirstName());
		printKeyValue(out, "lastName", user.getLastName());
		printKeyValue(out, "rootContext", req.getContextPath());
		printKeyValue(out, "tempoLogoEnabled", brandingConfig.isTempoLogoEnabled().toString());
		// escape backslashes
		String timezoneInfo = timeZoneInfoProvider.getTimeZoneInfoAsJson(sc.getTimeZone().getID(), locale);
		// This value is escaped here and again in printKeyValue; the browser removes one layer
		// when it decodes the string literal, so the time zone JSON arrives as an escaped JSON
		// string value instead of breaking the outer object. Newlines become spaces first.
		timezoneInfo = StringEscapeUtils.escapeJavaScript(timezoneInfo.replace('\n', ' '));
		printKeyValue(out, "timeZoneInfo", timezoneInfo);
		SpringSecurityContextHelper.runAs(user.getUsername(), () -> {
			printKeyValue(out, "appName", customBrandingConfig.getSitename());
		});
		printKeyValue(out, "username", user.getUsername());
		printKeyValue(out, "analyticsSleepInterval", processConfig.getAnalyticsSleepInterval(), false);
		printKeyValue(out, "isWebComponent", Boolean.valueOf(true), false);
		// A missing attribute counts as false, since Boolean.TRUE.equals(null) is false.
		printKeyValue(out, "isSystemAdmin", Boolean.TRUE.equals(session.getAttribute("isSystemAdmin")), false);
		printKeyValue(out, "isDesigner", Boolean.TRUE.equals(session.getAttribute("designer")), false);
		printKeyValue(out, "isQuickAppCreator", Boolean.TRUE.equals(session.getAttribute("quickAppsCreator")), false);
		// String.valueOf turns a missing attribute into the text "null".
		printKeyValue(out, "locale", String.valueOf(session.getAttribute("javax.servlet.jsp.jstl.fmt.locale.session")));
		printKeyValue(out, "__appianCsrfToken", token.toString());
		printKeyValue(out, "__appianMultipartCsrfToken", multipart.toString());
		printKeyValue(out, "serverAndPort", suiteConfig.getServerAndPort());

		CsrfTokenManager.storeCsrfTokenInResponse(req, resp, "__appianCsrfToken", token.toString());
		CsrfTokenManager.storeCsrfTokenInResponse(req, resp, "__appianMultipartCsrfToken", multipart.toString());
		printEmbeddedSailThemeJson(req, out, user);
		printUriTemplatesJson(out);
		return csrfUpdate.toString();
	}

	@VisibleForTesting
	protected boolean generateHtmlFormattingHeaders(HttpServletRequest req, PrintWriter out) {
		boolean isHtmlFormat = req.getServletPath().equals("/cors/wc");
		if (isHtmlFormat) {
			StringBuilder htmlHeaders = new StringBuilder();
			appendStringWithNewline(htmlHeaders, "<!DOCTYPE html>\n<html><head>");
			appendStringWithNewline(htmlHeaders, "<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">");
			appendStringWithNewline(htmlHeaders, "</head><body><script>");
			out.print(htmlHeaders.toString());
		}
		return isHtmlFormat;
	}

	private String maybeUseSuppliedDomain(HttpServletRequest req) {
		return "1".equals(req.getParameter("autoclose")) ? "'"
				+ StringEscapeUtils.escapeJavaScript(req.getParameter("return")) + "', " : "";
	}

	private void printKeyValue(PrintWriter out, String key, String value) {
		printKeyValue(out, key, value, true);
	}

	/**
	 * Each entry starts with a comma so calls chain after a first entry. Quoted values pass
	 * through String.valueOf, so null prints as "null", and are escaped for the single-quoted
	 * string; unquoted values are printed by toString, so they must already be JSON such as
	 * numbers, booleans or a JSONObject.
	 */
	private void printKeyValue(PrintWriter out, String key, Object value, boolean quote) {
		if (quote) {
			out.print(",\"" + key + "\": \"" + StringEscapeUtils.escapeJavaScript(String.valueOf(value)) + "\"");
		} else {
			out.print(",\"" + key + "\": " + value);
		}
	}

	private void appendStringWithNewline(StringBuilder sb, String value) {
		sb.append(value).append(System.lineSeparator());
	}

	@VisibleForTesting
	protected void printEmbeddedSailThemeJson(HttpServletRequest req, PrintWriter out, User user) {
		String themeId = req.getParameter("theme");
		List<EmbeddedSailTheme> themes = new ArrayList<>();
		try {
			EmbeddedSailTheme theme = null;
			if (!Strings.isNullOrEmpty(themeId)) {
				theme = SpringSecurityContextHelper.runAs(user.getUsername(),
						() -> embeddedSailThemeService.get(themeId, EmbeddedSailThemeDao.View.Full));
			}
			if (theme == null) {
				themes.addAll(SpringSecurityContextHelper.runAs(user.getUsername(),
						() -> embeddedSailThemeService.getAll(EmbeddedSailThemeDao.View.Full)));
			} else {
				themes.add(theme);
			}
		} catch (Exception e) {
			LOG.error("Error getting EmbeddedSailTheme objects in CorsServlet", e);
		}

		JSONObject themesJson = new JSONObject();
		for (EmbeddedSailTheme theme : themes) {
			JSONObject themeStylesJson = new JSONObject();
			// A style is kept only when its name maps to a known ConfigurableStyle and its value
			// passes the CSS check for that type; rejected styles are logged and dropped while the
			// rest of the theme remains.
			for (EmbeddedSailStyle style : theme.getEmbeddedSailStyles()) {
				ConfigurableStyle type = ConfigurableStyle.fromKey(style.getName());
				String value = style.getValue();
				if (type != null && StringSecurityUtils.isValidCssProperty(type.getType(), value)) {
					themeStylesJson.putOpt(style.getName(), value);
				} else {
					warnInvalidStyle(style);
				}
			}
			// Themes are keyed by identifier, so a later theme with the same identifier replaces
			// an earlier one; putOpt skips a null key or value.
			themesJson.putOpt(theme.getThemeIdentifier(), themeStylesJson);
		}
		printKeyValue(out, "themes", themesJson, false);
	}

	@VisibleForTesting
	protected void printUriTemplatesJson(PrintWriter out) {
		printKeyValue(out, "uriTemplates", UriTemplateJsonSerialization.getApplicationUriTemplates(true), false);
	}

	private void warnInvalidStyle(EmbeddedSailStyle style) {
		LOG.warn("Invalid CSS Property Ignored; [" + style.getValue() + "] is not a valid value for " + style.getName());
	}
}

<%@ page contentType="text/html; charset=UTF-8" session="false"
    import="java.util.*,javax.servlet.http.*,org.apache.struts.Globals,org.apache.struts.action.*,com.torneno.common.config.ApplicationContextHolder,com.torneno.common.struts.MessagingUtil,com.torneno.security.auth.rememberme.AppianPersistentTokenBasedRememberMeServices,com.torneno.security.auth.rememberme.RememberMeSettings,com.torneno.security.csrf.CsrfConstants" %><%
  // Sign-in page: posts username, password, the remember-me choice (while remember-me is on) and the
  // login CSRF token (the same value as the login token cookie) to /auth. Shows the sign-in error the
  // failure handler left in the session.
  String token = UUID.randomUUID().toString();
  Cookie tokenCookie = new Cookie(CsrfConstants.CSRF_TOKEN_COOKIE, token);
  tokenCookie.setPath(request.getContextPath().isEmpty() ? "/" : request.getContextPath());
  response.addCookie(tokenCookie);

  List<String> messages = new ArrayList<String>();
  HttpSession session = request.getSession(false);
  if (session != null) {
    ActionMessages errors = (ActionMessages) session.getAttribute(Globals.ERROR_KEY);
    String bundleName = (String) session.getAttribute(MessagingUtil.ERROR_BUNDLE_KEY);
    if (errors != null) {
      ResourceBundle bundle = ResourceBundle.getBundle(bundleName == null ? "ap-app-i18n" : bundleName, request.getLocale());
      for (Iterator<?> it = errors.get(); it.hasNext();) {
        String key = ((ActionMessage) it.next()).getKey();
        messages.add(bundle.containsKey(key) ? bundle.getString(key) : key);
      }
      session.removeAttribute(Globals.ERROR_KEY);
      session.removeAttribute(MessagingUtil.ERROR_BUNDLE_KEY);
    }
  }
%><!DOCTYPE html>
<html>
<head><title>Sign in</title></head>
<body>
<h1>Sign in</h1>
<% for (String message : messages) { %>
<p class="error"><%= message.replace("&", "&amp;").replace("<", "&lt;") %></p>
<% } %>
<form method="post" action="<%= request.getContextPath() %>/auth">
  <p><label>Username <input type="text" name="username" autofocus></label></p>
  <p><label>Password <input type="password" name="password"></label></p>
<% if (ApplicationContextHolder.getBean(RememberMeSettings.class).isEnabled()) { %>
  <p><label><input type="checkbox" name="<%= AppianPersistentTokenBasedRememberMeServices.REMEMBER_ME_PARAMETER %>" value="true"> Remember me</label></p>
<% } %>
  <input type="hidden" name="<%= CsrfConstants.CSRF_TOKEN_REQUEST_KEY %>" value="<%= token %>">
  <p><button type="submit">Sign in</button></p>
</form>
</body>
</html>

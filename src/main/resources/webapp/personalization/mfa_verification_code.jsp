<%@ page contentType="text/html; charset=UTF-8"
    import="com.torneno.security.auth.mfa.MfaCommon,com.torneno.security.csrf.CsrfConstants,com.torneno.security.csrf.CsrfTokenManager" %><%
  // Verification code page (MfaVerificationCodeFilter): the code e-mailed to the user, a resend
  // link, the message the filter left (wrong code, too many codes) and the count of wrong codes.
  String message = (String) request.getAttribute("mfaMessage");
  Object attempts = session.getAttribute(MfaCommon.MFA_VERIFICATION_CODE_ATTEMPTS_SESSION_KEY);
%><!DOCTYPE html>
<html>
<head><title>Verification code</title></head>
<body>
<h1>Verification code</h1>
<p>A verification code has been sent to your e-mail address.</p>
<% if (message != null) { %>
<p class="error" id="message"><%= message.replace("&", "&amp;").replace("<", "&lt;") %></p>
<% } %>
<% if (attempts != null) { %>
<p>Wrong codes entered: <span id="attempts"><%= attempts %></span></p>
<% } %>
<form method="post" action="<%= request.getContextPath() %>/<%= MfaCommon.MFA_VERIFICATION_CODE_PATH %>">
  <p><label>Code <input type="text" name="verificationCode" autocomplete="one-time-code" autofocus></label></p>
  <input type="hidden" name="<%= CsrfConstants.CSRF_TOKEN_REQUEST_KEY %>" value="<%= CsrfTokenManager.get(session).generateToken(request) %>">
  <p><button type="submit">Verify</button></p>
</form>
<p><a href="<%= request.getContextPath() %>/<%= MfaCommon.MFA_RESEND_CODE_PATH %>">Send a new code</a></p>
<p><a href="<%= request.getContextPath() %>/logout">Sign out</a></p>
</body>
</html>

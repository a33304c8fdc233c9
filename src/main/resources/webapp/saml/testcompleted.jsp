<%@ page contentType="text/html; charset=UTF-8" session="false" %><%
  // Shown at the end of the administrator's SAML test (SamlTestServlet): success, or the
  // errorMessage code of what failed (NoAssertion, FailedDecode, FailedIncorrectUser, ...).
  Object error = request.getAttribute("errorMessage");
%><!DOCTYPE html>
<html>
<head><title>SAML test</title></head>
<body>
<% if (error == null) { %><h1 id="result">Success</h1>
<p>The identity provider signed you in with the test settings.</p>
<% } else { %><h1 id="result">Failure</h1>
<p>The test did not complete: <span id="errorMessage"><%= error.toString().replace("<", "&lt;") %></span></p>
<% } %>
</body>
</html>

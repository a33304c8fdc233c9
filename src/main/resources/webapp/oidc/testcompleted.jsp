<%@ page contentType="text/html; charset=UTF-8" session="false" %><%
  // Shown at the end of an OIDC settings test (OidcTestServlet): without an errorMessage the test
  // succeeded, else it names the failure (FailedIncorrectUser, FailedInvalidUser, FailedAttribute
  // or FailedUnexpected).
  Object message = request.getAttribute("errorMessage");
%><!DOCTYPE html>
<html>
<head><title>OIDC test completed</title></head>
<body>
<h1><%= message == null ? "The OIDC test succeeded" : "The OIDC test failed" %></h1>
<p id="result"><%= message == null ? "Success" : message.toString().replace("<", "&lt;") %></p>
<p>You may close this window.</p>
</body>
</html>

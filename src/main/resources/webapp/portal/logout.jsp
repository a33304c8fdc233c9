<%@ page contentType="text/html; charset=UTF-8" session="false" %><%
  // Shown after a sign-out: the logoutMessage ("Success" or "Failure") and the base path the
  // logout redirecter put in the request.
  Object message = request.getAttribute("logoutMessage");
  Object basePath = request.getAttribute("aeBasePath");
  String signIn = basePath != null ? basePath.toString() : request.getContextPath() + "/";
%><!DOCTYPE html>
<html>
<head><title>Signed out</title></head>
<body>
<h1><%= "Failure".equals(message) ? "Sign-out did not complete" : "You have signed out" %></h1>
<% if (message != null) { %><p id="logoutMessage"><%= message.toString().replace("<", "&lt;") %></p><% } %>
<p><a href="<%= signIn.replace("\"", "&quot;") %>">Sign in again</a></p>
</body>
</html>

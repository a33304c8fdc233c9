<%@ page contentType="text/html; charset=UTF-8"
    import="org.springframework.security.core.Authentication,org.springframework.security.core.context.SecurityContextHolder" %><%
  // Home page (signed-in users only): who is signed in, and a link to sign out.
  Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
  String name = authentication == null ? "" : authentication.getName();
%><!DOCTYPE html>
<html>
<head><title>Home</title></head>
<body>
<h1>Home</h1>
<p>Signed in as <span id="user"><%= name.replace("&", "&amp;").replace("<", "&lt;") %></span>.</p>
<p><a href="<%= request.getContextPath() %>/logout">Sign out</a></p>
</body>
</html>

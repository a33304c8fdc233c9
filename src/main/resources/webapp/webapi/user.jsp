<%@ page contentType="application/json; charset=UTF-8" session="false"
    import="com.google.gson.JsonObject,org.springframework.security.core.Authentication,org.springframework.security.core.context.SecurityContextHolder" %><%
  // The plainest web API answer (signed-in users only): the signed-in user as JSON.
  Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
  JsonObject user = new JsonObject();
  user.addProperty("username", authentication == null ? null : authentication.getName());
  out.print(user);
%>

<%@ page contentType="text/html; charset=UTF-8" session="false"
    import="com.torneno.suite.cfg.ConfigurationFactory, com.torneno.suite.cfg.SamlConfiguration,
            com.torneno.security.auth.saml.selfselection.SelfSelectionPageLink,
            java.net.URLEncoder" %><%
  // The identity-provider self-selection page (OidcSelfSelectionSsoFilterRedirectHandler forwards
  // here): one link per configured self-selection link, back to the requested URL with
  // ?signin=<the provider's id>.
%><!DOCTYPE html>
<html>
<head><title>Sign in</title></head>
<body>
<h1>Choose how to sign in</h1>
<ul>
<% for (SelfSelectionPageLink link : ConfigurationFactory.getConfiguration(SamlConfiguration.class).getSelfSelectionPageLinks()) { %>
<li><a href="?signin=<%= URLEncoder.encode(link.getIdpEntityId(), "UTF-8") %>"><%= String.valueOf(link.getLabel()).replace("&", "&amp;").replace("<", "&lt;") %></a></li>
<% } %>
</ul>
</body>
</html>

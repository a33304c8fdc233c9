<%@ page contentType="text/html; charset=UTF-8" session="false" isErrorPage="true" %><!DOCTYPE html>
<html>
<head><title>Forbidden</title></head>
<body>
<h1>Forbidden</h1>
<p>You do not have the privileges to see this page.</p>
</body>
</html>

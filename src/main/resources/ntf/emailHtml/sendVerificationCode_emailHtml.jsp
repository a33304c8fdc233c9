<html>
<body>
<p>Your verification code is:</p>
<p style="font-size: 20px; font-weight: bold;">${verificationCode}</p>
<p>If you did not try to sign in, you can ignore this message.</p>
</body>
</html>

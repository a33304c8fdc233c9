// Stand-in for the platform's notification e-mail service (a host, not rebuilt): instead of sending,
// it writes each message to the mail folder <home>/data/mail as an .eml file.
package com.torneno.ap2.ns;

import com.torneno.common.config.ConfigurationLoader;

import com.torneno.suiteapi.personalization.UserProfile;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * Renders the template the sender names (a classpath resource at the template's path, whose
 * <code>${name}</code> placeholders are replaced by the HTML-escaped token values) and stores the
 * message addressed to the user's e-mail address.
 */
public class SendEmailService {

  private static final Logger LOG = Logger.getLogger(SendEmailService.class);
  private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([A-Za-z0-9_.]+)\\}");

  private final Path mailFolder;

  public SendEmailService() {
    this(ConfigurationLoader.getDataDirectory().toPath().resolve("mail"));
  }

  public SendEmailService(Path mailFolder) {
    this.mailFolder = mailFolder;
  }

  public void sendEmailToUser(UserProfile user, String subject, String templatePath, Map<String, String> tokens)
      throws AddressException {
    if (user.getEmail() == null || user.getEmail().isEmpty()) {
      throw new AddressException("The user " + user.getUsername() + " has no e-mail address");
    }
    InternetAddress to = new InternetAddress(user.getEmail(), true);
    String body = render(templatePath, tokens);
    try {
      MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
      message.setRecipient(MimeMessage.RecipientType.TO, to);
      message.setSubject(subject, "UTF-8");
      message.setSentDate(new Date());
      message.setText(body, "UTF-8", "html");
      message.saveChanges();
      Files.createDirectories(mailFolder);
      File file = mailFolder.resolve(System.currentTimeMillis() + "-" + UUID.randomUUID() + ".eml").toFile();
      try (OutputStream out = Files.newOutputStream(file.toPath())) {
        message.writeTo(out);
      }
      LOG.info("Mail for " + user.getUsername() + " <" + to.getAddress() + "> written to " + file);
    } catch (MessagingException | IOException e) {
      throw new IllegalStateException("Could not write the mail for " + user.getUsername(), e);
    }
  }

  static String render(String templatePath, Map<String, String> tokens) {
    String resource = templatePath.startsWith("/") ? templatePath.substring(1) : templatePath;
    String template;
    try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource)) {
      if (in == null) {
        throw new IllegalStateException("No mail template " + templatePath);
      }
      template = IOUtils.toString(in, StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new IllegalStateException("Cannot read mail template " + templatePath, e);
    }
    Matcher m = PLACEHOLDER.matcher(template);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      String value = tokens.get(m.group(1));
      m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : StringEscapeUtils.escapeHtml(value)));
    }
    m.appendTail(sb);
    return sb.toString();
  }
}

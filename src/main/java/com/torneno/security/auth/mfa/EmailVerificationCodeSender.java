/*
 * Emails a verification code to the user named in the given security details and returns the
 * address it was sent to. `send` checks its input, then builds a service context from the
 * username. That context is used to load the user profile and to look up the email service. The
 * code goes into a token map, and a subject in the user's locale is taken from the template's
 * resource bundle. `sendEmail` then hands the profile, subject, template path and tokens to the
 * email service.
 */
package com.torneno.security.auth.mfa;

import com.torneno.ap2.ns.SendEmailService;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.services.WebServiceContextFactory;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.personalization.UserProfile;
import com.torneno.suiteapi.personalization.UserProfileService;
import com.torneno.suiteapi.security.auth.UserDetailsAndSecurityContext;
import com.torneno.util.BundleUtils;

import jakarta.mail.internet.AddressException;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class sends the email verification code through the send email service(SendEmailService) using a separate JSP template
 */
public class EmailVerificationCodeSender implements VerificationCodeSender {

    private static final Logger LOG = LoggerFactory.getLogger(EmailVerificationCodeSender.class);
    /**
     * Token name under which the code is put in the map passed to the email service along with the
     * template.
     */
    public static final String VERIFICATION_CODE = "verificationCode";
    public static final String SEND_VERIFICATION_CODE_EMAIL_HTML_JSP = "/ntf/emailHtml/sendVerificationCode_emailHtml.jsp";
    /**
     * Key looked up in the template's resource bundle to get the subject line.
     */
    public static final String SUBJECT_KEY = "Subject";

    @Override
    public String send(UserDetailsAndSecurityContext ud, String verificationCode) {
        // Every later lookup is keyed by the username, so a missing one fails here with an
        // exception and no address is returned.
        if (ud == null || ud.getUsername() == null) {
            String errorMesg = "Either UserDetails is null or username within UserDetails is null, not sending email";
            LOG.error(errorMesg);
            throw new RuntimeException(errorMesg);
        }

        String username = ud.getUsername();
        // Built for this user, so the profile lookup and the email service lookup both run under
        // the user's context.
        ServiceContext sc = ServiceContextFactory.getServiceContext(username);
        UserProfileService ups = ServiceLocator.getUserProfileService(sc);
        UserProfile up = ups.getUser(username);
        String userEmail = up.getEmail();

        LOG.debug("Sending Verification Code to: {} at {}", username, userEmail);

        SendEmailService ses = (SendEmailService) ServiceLocator.getService(sc, "send-email-service");

        Map<String, String> tokenValuesMap = new HashMap<>();
        tokenValuesMap.put(VERIFICATION_CODE, verificationCode);

        String subject = getSubject(up);
        sendEmail(username, up, ses, tokenValuesMap, subject);

        // This is the email read from the profile, not an address reported back by the email
        // service.
        return userEmail;
    }

    protected static void sendEmail(String username, UserProfile up,
            SendEmailService ses, Map<String, String> tokenValuesMap,
            String subject) {
        try {
            ses.sendEmailToUser(up, subject, SEND_VERIFICATION_CODE_EMAIL_HTML_JSP, tokenValuesMap);
            LOG.debug("Verification code sent for user: {}",username);
        } catch (AddressException e) {
            LOG.error("Received an exception while sending an email with verification code: ",e);
            throw new RuntimeException(e);
        }
    }

    private String getSubject(UserProfile up) {
        // The locale comes from a context built from the user's profile, so the subject follows
        // the user's i18n settings.
        ServiceContext usc = ServiceContextFactory.populateServiceContextI18nSettings(WebServiceContextFactory.getServiceContext(up));
        ResourceBundle rb = BundleUtils.getJspBundle(SEND_VERIFICATION_CODE_EMAIL_HTML_JSP, usc.getLocale());
        return BundleUtils.getText(rb, SUBJECT_KEY);
    }
}

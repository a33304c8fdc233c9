package com.torneno.security.auth;

import com.torneno.ag.security.SaltCreator;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.crypto.Cryptographer;
import com.torneno.common.crypto.CryptographerProvider;
import com.torneno.security.external.service.ExternalSystemService;
import com.torneno.security.user.User;
import com.torneno.security.user.service.UserService;
import com.torneno.suiteapi.security.auth.AppianUserDetails;

import org.apache.log4j.Logger;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Moves a user's secure credentials store values to a new SCS key.
 * When the user is the one signed in and the old key is in the session, every value is decrypted
 * with the old key and encrypted with the new one. Otherwise the old key is unknown: the user's
 * values are deleted and the user gets a new salt.
 */
public class ScsKeyChangeHandlerImpl implements ScsKeyChangeHandler {

  private static final Logger LOG = Logger.getLogger(ScsKeyChangeHandlerImpl.class);

  private final ExternalSystemService externalSystemService;
  private final UserService userService;
  private final SaltCreator saltCreator;

  public ScsKeyChangeHandlerImpl(ExternalSystemService externalSystemService, UserService userService, SaltCreator saltCreator) {
    this.externalSystemService = externalSystemService;
    this.userService = userService;
    this.saltCreator = saltCreator;
  }

  @Override
  public void handle(String userName, char[] newScsKey) {
    AppianUserDetails current = currentUserDetails();
    if (current != null && userName.equals(current.getUsername()) && current.getScsKey() != null) {
      // Built from the old key before it is replaced; the provider reads the new key afterwards.
      Cryptographer oldCryptographer =
          ApplicationContextHolder.getBean("userCryptographerProvider", CryptographerProvider.class).get();
      current.setScsKey(newScsKey);
      externalSystemService.updateUserSecuredValues(oldCryptographer);
      LOG.debug("Re-encrypted the secured values of " + userName + " with the new SCS key");
      return;
    }
    externalSystemService.clearAllUserSecuredValues(userName);
    User user = userService.getUserCreateIfNeeded(userName);
    user.setScsKeySalt(saltCreator.getSaltForNewUser());
    userService.update(user);
    LOG.debug("Cleared the secured values of " + userName + " and renewed the SCS key salt");
  }

  private static AppianUserDetails currentUserDetails() {
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    if (authentication != null && authentication.getPrincipal() instanceof AppianUserDetails) {
      return (AppianUserDetails) authentication.getPrincipal();
    }
    return null;
  }
}

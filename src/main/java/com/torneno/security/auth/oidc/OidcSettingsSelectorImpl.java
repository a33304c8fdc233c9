/*
 * Picks which OIDC settings entry applies to a user from an ordered list. It asks
 * GroupServiceHelper for all group memberships in one call and then walks the list in order.
 */
package com.torneno.security.auth.oidc;

import com.torneno.security.auth.GroupServiceHelper;
import com.torneno.security.auth.oidc.persistence.entities.OidcSettings;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.google.common.base.Strings;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OidcSettingsSelectorImpl implements OidcSettingsSelector {

  private static final Logger LOG = LoggerFactory.getLogger(OidcSettingsSelectorImpl.class);
  private final GroupServiceHelper groupServiceHelper;

  public OidcSettingsSelectorImpl(GroupServiceHelper groupServiceHelper) {
    this.groupServiceHelper = groupServiceHelper;
  }

  @Override
  public Optional<OidcSettings> selectSettingsForUser(List<OidcSettings> settingsList,
      String username) throws IllegalStateException {

    // Builds a group array parallel to settingsList, so that index i in the membership result
    // refers to settingsList.get(i); entries with no group contribute a null or empty value at
    // their index.
    String[] groupUuids = settingsList.stream()
        .map(settings -> settings.getAuthenticationGroupUuid())
        .toArray(String[]::new);

    try {
      boolean[] isUserMemberOfGroups = groupServiceHelper.isUserMemberOfAuthGroups(username,
          groupUuids, false);

      // The first settings entry without a group, or whose group contains the user, wins
      for (int i = 0; i < settingsList.size(); i++) {
        final OidcSettings currentSetting = settingsList.get(i);
        // An entry with no group matches every user, so list order matters. For settings [A: g1,
        // B: none, C: g2] and a user only in g2, A fails, B wins, and C is never reached. An empty
        // list returns Optional.empty().
        if (Strings.isNullOrEmpty(currentSetting.getAuthenticationGroupUuid())
            || isUserMemberOfGroups[i]) {
          LOG.debug("Found OIDC IdP '{}' for user {}", currentSetting.getFriendlyName(), username);
          return Optional.of(currentSetting);
        }
      }
    } catch (InvalidGroupException e) {
      LOG.error("Unable to find a configured OIDC group.", e);
      throw new IllegalStateException("Unable to find a configured OIDC group.", e);
    }
    LOG.debug("User {} is not a member of a configured OIDC group", username);
    return Optional.empty();
  }
}

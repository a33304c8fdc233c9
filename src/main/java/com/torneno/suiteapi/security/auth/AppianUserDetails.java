/*
 * Keeps a username and loads the stored user, profile, group memberships and role names at most
 * once, through load(). Every getter backed by the directory reaches load() via loaded(). load()
 * reads through a DirectoryService bound to a service context for the username. It pairs group ids
 * with uuids, maps those groups to system role names and sets the admin flag. The session flags
 * and the login context are plain fields that callers set, and equality rests on the username
 * alone.
 */
package com.torneno.suiteapi.security.auth;

import com.torneno.security.auth.AppianLoginContext;
import com.torneno.security.auth.activity.DefaultAppianLoginContext;
import com.torneno.security.authz.SystemRole;
import com.torneno.security.user.User;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.personalization.CachedCredentials;
import com.torneno.suiteapi.personalization.DirectoryService;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.suiteapi.personalization.UserProfile;
import com.torneno.type.refs.GroupRef;
import com.torneno.type.refs.GroupRefImpl;
import com.torneno.type.refs.UserRef;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * The signed-in user: the Spring Security principal and the program's security context. The stored
 * user, its groups and roles are read from the directory on first use (at once when built from a
 * profile), and kept for the life of the session.
 */
public class AppianUserDetails implements UserDetailsAndSecurityContext {
  private static final long serialVersionUID = 1L;

  private final String username;
  /**
   * Null until a load completes; once it is set, load() returns at once, so later directory
   * changes are not seen by this instance.
   */
  private Loaded loaded;
  private boolean authenticatedByAppianInternalProvider;
  private boolean loggedInThroughSaml;
  private AppianLoginContext appianLoginContext = new DefaultAppianLoginContext();
  /**
   * Transient, so it is not written with a serialized session and is null after deserialization
   * until setScsKey is called again.
   */
  private transient char[] scsKey;

  public AppianUserDetails(String username) {
    this.username = username;
  }

  /** What is read from the directory. User is null when the directory has no such user. */
  private static final class Loaded implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private User user;
    private UserProfile profile;
    /**
     * Insertion-ordered sets: group refs and uuids follow the credentials' member group order, and
     * roles follow the declaration order of SystemRole.
     */
    private Set<GroupRef> groupRefs = new LinkedHashSet<>();
    private Set<String> groupUuids = new LinkedHashSet<>();
    private Set<String> roles = new LinkedHashSet<>();
    private boolean sysAdmin;
    private PasswordStatus passwordStatus = PasswordStatus.NORMAL;
  }

  /**
   * Synchronized so that concurrent first calls read the directory once. Because every accessor
   * passes through here, the lock also makes the loaded field visible to every later caller. It
   * returns this so that a caller can chain it after the constructor.
   */
  synchronized AppianUserDetails load() {
    if (loaded != null) {
      return this;
    }
    // A local Loaded is filled and published only at the end, so readers never see a half-built
    // one. Any exception other than InvalidUserException leaves loaded null, and the next call
    // tries again.
    Loaded l = new Loaded();
    ServiceContext sc = ServiceContextFactory.getServiceContext(username);
    DirectoryService directory = new DirectoryService(sc);
    try {
      l.user = directory.getStoredUser(username);
      l.profile = directory.getUser(username);
    } catch (InvalidUserException e) {
      loaded = l;
      return this;
    }
    CachedCredentials credentials = directory.getCachedCredentials();
    // Pairs ids and uuids by position, so the uuids must come in the same order as the ids. For
    // example, ids [3, 7] with uuids ["a", "b"] give refs (3, "a") and (7, "b"). Fewer uuids than
    // ids make next() throw NoSuchElementException.
    Iterator<String> uuids = credentials.getMemberGroupUuids().iterator();
    for (Long id : credentials.getMemberGroups()) {
      String uuid = uuids.next();
      l.groupRefs.add(new GroupRefImpl(id, uuid));
      l.groupUuids.add(uuid);
    }
    // A role is granted when one of the user's groups has that role's group uuid; the role's name
    // is what is stored.
    for (SystemRole role : SystemRole.values()) {
      if (l.groupUuids.contains(role.getGroupUuid())) {
        l.roles.add(role.getName());
      }
    }
    // Admin status depends only on membership of this group uuid, not on the roles found above.
    l.sysAdmin = l.groupUuids.contains(GroupService.SYSTEM_ADMINISTRATORS_GROUP_UUID);
    loaded = l;
    return this;
  }

  private Loaded loaded() {
    load();
    return loaded;
  }

  public UserProfile getUserProfile() {
    return loaded().profile;
  }

  public PasswordStatus getPasswordStatus() {
    return loaded().passwordStatus;
  }

  public char[] getScsKey() {
    return scsKey;
  }

  public void setScsKey(char[] scsKey) {
    this.scsKey = scsKey;
  }

  public void setAuthenticatedByAppianInternalProvider(boolean authenticatedByAppianInternalProvider) {
    this.authenticatedByAppianInternalProvider = authenticatedByAppianInternalProvider;
  }

  public void setLoggedInThroughSaml(boolean loggedInThroughSaml) {
    this.loggedInThroughSaml = loggedInThroughSaml;
  }

  public void setAppianLoginContext(AppianLoginContext appianLoginContext) {
    this.appianLoginContext = appianLoginContext;
  }

  // --- SecurityContext

  @Override
  public String getName() {
    return username;
  }

  @Override
  public boolean isUserRefNull() {
    return loaded().user == null;
  }

  /** The stored user, with its RDBMS id; InvalidUserException when the directory has none. */
  @Override
  public UserRef getUserRef() {
    // Unlike getUserUuid and getPassword, which return null here, this throws, so callers that may
    // meet a missing user should check isUserRefNull first.
    User user = loaded().user;
    if (user == null) {
      throw new InvalidUserException("No stored user: " + username);
    }
    return user;
  }

  @Override
  public String getUserUuid() {
    return isUserRefNull() ? null : loaded().user.getUuid();
  }

  @Override
  public Locale getOverrideLocale() {
    return null;
  }

  @Override
  public boolean isAllowOverrideForDisabledLocale() {
    return false;
  }

  @Override
  public boolean isAdsSuperUser() {
    return isSysAdmin();
  }

  @Override
  public Set<String> getMemberGroupUuids() {
    return Collections.unmodifiableSet(loaded().groupUuids);
  }

  @Override
  public Set<GroupRef> getMemberGroupRefs() {
    return Collections.unmodifiableSet(loaded().groupRefs);
  }

  @Override
  public Set<String> getRoles() {
    return Collections.unmodifiableSet(loaded().roles);
  }

  @Override
  public boolean isSysAdmin() {
    return loaded().sysAdmin;
  }

  @Override
  public String getGrantorName() {
    return null;
  }

  @Override
  public Set<String> getGrantorRoles() {
    return Collections.emptySet();
  }

  @Override
  public boolean isAuthenticatedByAppianInternalProvider() {
    return authenticatedByAppianInternalProvider;
  }

  @Override
  public boolean isLoggedInThroughSaml() {
    return loggedInThroughSaml;
  }

  @Override
  public AppianLoginContext getAppianLoginContext() {
    return appianLoginContext;
  }

  // --- UserDetails

  @Override
  public Collection<? extends GrantedAuthority> getAuthorities() {
    // Builds a new list on every call, one authority per role name in role order; the list is
    // empty when there is no stored user or no role group.
    List<GrantedAuthority> authorities = new ArrayList<>();
    for (String role : getRoles()) {
      authorities.add(new SimpleGrantedAuthority(role));
    }
    return authorities;
  }

  @Override
  public String getPassword() {
    return isUserRefNull() ? null : loaded().user.getPasswordHash();
  }

  @Override
  public String getUsername() {
    return username;
  }

  @Override
  public boolean isAccountNonExpired() {
    return true;
  }

  @Override
  public boolean isAccountNonLocked() {
    return true;
  }

  @Override
  public boolean isCredentialsNonExpired() {
    return true;
  }

  @Override
  public boolean isEnabled() {
    // False when there is no stored user or its status is deactivated; any other status counts as
    // enabled.
    return !isUserRefNull() && loaded().user.getStatus() != User.STATUS_DEACTIVATED;
  }

  /** Same username: the session registry keys the sessions of a user by the principal. */
  @Override
  public boolean equals(Object o) {
    // Only usernames are compared, not the loaded state, so a fresh instance equals a loaded one
    // for the same user; hashCode uses the same field to stay consistent.
    return o instanceof AppianUserDetails && username.equals(((AppianUserDetails) o).username);
  }

  @Override
  public int hashCode() {
    return username.hashCode();
  }

  @Override
  public String toString() {
    return "AppianUserDetails[" + username + "]";
  }
}

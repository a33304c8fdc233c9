package com.torneno.security.auth;

import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.personalization.GroupService;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

/**
 * Provides group information to make the declarative authorization link to the Java
 * world
 */
public interface GroupMembershipInfoProvider extends Serializable {

    /**
     * Gets the group ids

     * @return an unmodifiable set of the member group ids
     */
    Set<Long> getMemberGroupIds();

    /**
     * Gets the group uuids

     * @return an unmodifiable set of the member group uuids
     */
    Set<String> getMemberGroupUuids();

    /**
     * Implementation backed by fixed sets of group ids and uuids.
     */
    static class GroupMembershipInfoProviderImpl implements GroupMembershipInfoProvider {

        private static final long serialVersionUID = -568808027810966913L;

        private final Set<Long> memberGroupIds;
        private final Set<String> memberGroupUuids;

        /**
         * Creates a provider with empty sets.
         */
        public GroupMembershipInfoProviderImpl() {
            // Null for both sets gives empty, unmodifiable sets.
            this(null, null);
        }

        /**
         * If a null value is passed for a set, an empty set will be used
         */
        public GroupMembershipInfoProviderImpl(Set<Long> memberGroupIds, Set<String> memberGroupUuids) {
            // The caller's sets are wrapped, not copied. Later changes the caller makes to them
            // show through this provider.
            this.memberGroupIds = (memberGroupIds == null) ? Collections.<Long> emptySet() : Collections
                    .unmodifiableSet(memberGroupIds);
            this.memberGroupUuids = (memberGroupUuids == null) ? Collections.<String> emptySet() : Collections
                    .unmodifiableSet(memberGroupUuids);
        }

        @Override
        public Set<Long> getMemberGroupIds() {
            return memberGroupIds;
        }

        @Override
        public Set<String> getMemberGroupUuids() {
            return memberGroupUuids;
        }
    }

    /**
     * Implementation of {@link GroupMembershipInfoProvider} that relies on the
     * cached credentials of the {@link GroupService} to load the groups on demand.
     */
    static class GroupMembershipInfoProviderGmcImpl implements GroupMembershipInfoProvider {

        private static final long serialVersionUID = -2863916788809012011L;

        /**
         * Only the username is kept. A service context is rebuilt from it on every call, so
         * results follow the group service's current cached credentials.
         */
        private final String username;

        public GroupMembershipInfoProviderGmcImpl(ServiceContext sc) {
            this.username = sc.getName();
        }

        private GroupService getGroupService() {
            ServiceContext sc = ServiceContextFactory.getServiceContext(username);
            return ServiceLocator.getGroupService(sc);
        }

        @Override
        public Set<Long> getMemberGroupIds() {
            // Each call goes back to the group service and returns a new read-only view.
            return Collections.unmodifiableSet(getGroupService().getCachedCredentials().getMemberGroups());
        }

        @Override
        public Set<String> getMemberGroupUuids() {
            return Collections.unmodifiableSet(getGroupService().getCachedCredentials().getMemberGroupUuids());
        }
    }
}

package com.torneno.security.user.service;

import java.util.List;
import java.util.Set;

/**
 * Maps groups to start page URLs. Each UrlConfig pairs one URL with its groups, and its position
 * in the list sets its order.
 */
public interface GroupLandingPageService {

    /**
     * Gets landing page URL for the users Group.
     *
     * @param groupId
     *            The list of user group ID user belongs that will be used to get corresponding URL
     *            to go to.
     * @return URLs list corresponding to the list of group IDs passed in.
     */
    List<String> getUrlsForGroups(Set<Long> groupId);

    /**
     * Overwrites the previous configuration with the new configuration.
     *
     * @param urlConfigs
     *            The configuration for landing pages.
     */
    void overwriteAll(List<UrlConfig> urlConfigs);

    /**
     * Delete all configurations.
     */
    void deleteAll();

    /**
     * Gets all configurations for landing pages.
     */
    List<UrlConfig> getAllUrlConfigs();
}

/*
 * Stores and looks up start page URLs per group. Admins save an ordered list of URL entries, each
 * naming one URL and its groups, and users' group ids are matched against the stored rows to find
 * their URLs. Incoming group ids are mapped to RDBMS group refs through rdbmsBinder before any DAO
 * call, and mapped back when entries are read. overwriteAll validates each entry, rejects a group
 * assigned to more than one URL, and writes one row per group carrying the 1-based position of its
 * entry, then writes audit records. getAllUrlConfigs regroups the rows by that position to rebuild
 * the list.
 */
package com.torneno.security.user.service;

import com.torneno.common.config.persistence.Config;
import com.torneno.common.config.persistence.ConfigService;
import com.torneno.security.user.GroupLandingPage;
import com.torneno.security.user.persistence.GroupLandingPageDao;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.adminconsole.AdminConsoleAuditLogger;
import com.torneno.suite.cfg.adminconsole.AdminConsoleUserStartPagesAuditLogger;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.type.refs.GroupRef;
import com.torneno.type.refs.GroupRefs;
import com.torneno.type.refs.Refs;
import com.torneno.uritemplates.UriTemplateLandingPageVerifier;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.transaction.annotation.Transactional;

public class GroupLandingPageServiceImpl implements GroupLandingPageService {
    private final GroupLandingPageDao glpDao;
    /**
     * Maps in both directions between the group ids callers use and the ids stored in the landing
     * page table.
     */
    private final KdbRdbmsIdBinder rdbmsBinder;
    private final UriTemplateLandingPageVerifier uriTemplateLandingPageVerifier;
    /**
     * Used only to turn duplicate group ids into names for the error message.
     */
    private final com.torneno.suiteapi.personalization.GroupService groupService;
    private final SuiteConfiguration suiteConfiguration;
    private final ConfigService configService;
    private final AdminConsoleAuditLogger acAuditLogger;
    private final AdminConsoleUserStartPagesAuditLogger pagesAuditLogger;

    public GroupLandingPageServiceImpl(GroupLandingPageDao glpDao, KdbRdbmsIdBinder rdbmsBinder, UriTemplateLandingPageVerifier uriTemplateLandingPageVerifier,
            com.torneno.suiteapi.personalization.GroupService groupService, SuiteConfiguration suiteConfiguration, ConfigService configService, AdminConsoleAuditLogger acAuditLogger,
            AdminConsoleUserStartPagesAuditLogger pagesAuditLogger) {
        this.glpDao = glpDao;
        this.rdbmsBinder = rdbmsBinder;
        this.uriTemplateLandingPageVerifier = uriTemplateLandingPageVerifier;
        this.groupService = groupService;
        this.suiteConfiguration = suiteConfiguration;
        this.configService = configService;
        this.acAuditLogger = acAuditLogger;
        this.pagesAuditLogger = pagesAuditLogger;
    }

    @Transactional
    @Override
    public List<String> getUrlsForGroups(Set<Long> groupIds) {
        // Returned unchanged when the input is null or empty or no rows match, so callers always
        // get a non-null list.
        List<String> urls = new ArrayList<>();

        if (groupIds == null || groupIds.isEmpty()) {
            return urls;
        }

        // Remove null groupIds since mapping of null to an rdbms groupId will result in a NPE
        groupIds.remove(null);

        // Each remaining id becomes a group ref so the binder can map it. The binder's map is
        // keyed by the input id, and only its values, the RDBMS refs, are used below.
        Set<GroupRef> kGroupRefs = Sets.newHashSet(Iterables.transform(groupIds, GroupRefs.fromGroupId));

        Map<Long, GroupRef> kToRdbmsGroupRefs = rdbmsBinder.fromKGroupRefToRdbms(kGroupRefs);

        Set<Long> rdbmsGroupIds = Sets.newHashSet(Iterables.transform(kToRdbmsGroupRefs.values(), Refs.selectId()));
        List<GroupLandingPage> results = glpDao.getUrlsForGroups(rdbmsGroupIds);

        if (results.isEmpty()) {
            return urls;
        }

        // One URL is added per returned row, in DAO order, so a URL stored on several rows appears
        // several times.
        for (GroupLandingPage glp : results) {
            urls.add(glp.getUrl());
        }

        return urls;
    }

    /**
     * The annotation ties this to a sysadmin check. A null list goes straight to the DAO and skips
     * validation, the duplicate check and the per-entry audit log, but the two audit writes at the
     * end still run.
     */
    @EnsureCurrentUserIsSysAdminAspect.RequiresCurrentUserToBeSysAdmin
    @Transactional
    @Override
    public void overwriteAll(List<UrlConfig> newConfig) {
        if (newConfig == null) {
            glpDao.overwriteAll(null);
        } else {
            // Validation runs first, so an invalid entry throws before any id mapping or write.
            validate(newConfig);

            List<GroupLandingPage> groupLandingPages = Lists.newArrayList();

            Set<Long> kGroupIds = Sets.newHashSet();
            Set<Long> duplicateKGroupIds = Sets.newHashSet();
            // Collects every group id once, and a second sighting of an id marks it as a
            // duplicate. Example: entries A{5,7} and B{5} give ids {5,7} and duplicates {5}.
            for (UrlConfig urlCfg : newConfig) {
                if (urlCfg != null) {
                    for (Long groupId : urlCfg.getGroupIds()) {
                        if (!kGroupIds.add(groupId)) {
                            duplicateKGroupIds.add(groupId);
                        }
                    }
                }
            }

            // All ids are mapped in one binder call, so the row loop below only does map lookups.
            Set<GroupRef> kGroupRefs = Sets.newHashSet(Iterables.transform(kGroupIds, GroupRefs.fromGroupId));
            Map<Long, GroupRef> kToRdbmsGroupRefs = rdbmsBinder.fromKGroupRefToRdbms(kGroupRefs);

            int numNewConfig = newConfig.size();
            for (int i = 0; i < numNewConfig; i++) {
                UrlConfig urlCfg = newConfig.get(i);
                for (Long id : urlCfg.getGroupIds()) {
                    // The order index is the entry's position plus one, so the first entry gets 1,
                    // and getAllUrlConfigs depends on indexes running from 1 to n. Example: A{5,7}
                    // and B{9} give rows (5,A,1), (7,A,1) and (9,B,2), with the group ids mapped
                    // to RDBMS ids.
                    GroupLandingPage glp = new GroupLandingPage(kToRdbmsGroupRefs.get(id).getId(), urlCfg.getUrl(), i + 1);
                    groupLandingPages.add(glp);
                }
            }

            int numDuplicateKGroupIds = duplicateKGroupIds.size();
            // Duplicates abort the whole save after the rows are built but before the DAO write,
            // so the stored configuration stays as it was.
            if (numDuplicateKGroupIds > 0) {
                Long[] groupIdsInMultipleUrls = duplicateKGroupIds.toArray(new Long[numDuplicateKGroupIds]);
                List<String> duplicateGroupNames;
                try {
                    duplicateGroupNames = Lists.newArrayList(groupService.getGroupNames(groupIdsInMultipleUrls));
                } catch (InvalidGroupException e) {
                    // If fetching all names at once fails, look the names up one group at a time.
                    // Purposely leaving out group IDs which the service couldn't convert to names.
                    duplicateGroupNames = duplicateKGroupIds.stream().map(id -> {
                        try {
                            return groupService.getGroupName(id);
                        } catch (InvalidGroupException invalidGroupException) {
                            return null;
                        }
                    }).filter(x -> x != null).collect(Collectors.toList());
                }

                // The error carries the resolved names, and after the per-id fallback it can list
                // fewer names than there are duplicate ids.
                throw new AppianRuntimeException(ErrorCode.ADMIN_CONSOLE_GROUP_LANDING_DUPLICATE_GROUPS, new Object[] { duplicateGroupNames });
            }

            // Replaces all stored rows with the new set, then audit-logs each entry with its
            // zero-based position.
            glpDao.overwriteAll(groupLandingPages);
            log(numNewConfig, newConfig);
        }
        // Runs for both a null and a non-null list.
        acAuditLogger.forProperty("conf.userStartPages", "START_PAGES").log("See " + "admin_console_user_start_pages" + "_audit.csv", "");
        // This is not a real config record. It is only here to show that the configured values have changed. Really this service just adds to glp table.
        Config groupLandingPageAuditInfo = new Config("conf." + "userStartPages" + ".START_PAGES", null);
        configService.createOrUpdate(groupLandingPageAuditInfo);
    }

    private void log(int numNewConfig, List<UrlConfig> newConfig) {
        // skipNulls drops null group ids from the joined text instead of failing on them. Example:
        // ids [3, null, 8] become "3,8".
        Joiner joiner = Joiner.on(",").skipNulls();
        for (int i = 0; i < numNewConfig; i++) {
            UrlConfig urlConfig = newConfig.get(i);
            String groups_list = joiner.join(urlConfig.getGroupIds());
            // Position i is zero-based here, unlike the stored order index, which starts at 1.
            pagesAuditLogger.userStartPagesLogger().log(i, urlConfig.getUrl(), groups_list);
        }
    }

    @EnsureCurrentUserIsSysAdminAspect.RequiresCurrentUserToBeSysAdmin
    @Transactional
    @Override
    public void deleteAll() {
        glpDao.deleteAll();
    }

    @Transactional
    @Override
    public List<UrlConfig> getAllUrlConfigs() {
        List<GroupLandingPage> glps = glpDao.getAll();

        List<UrlConfig> urlCfgs = new ArrayList<>();

        if (glps.isEmpty()) {
            return urlCfgs;
        }

        if (glps.isEmpty()) {
            return urlCfgs;
        }

        // Gathers the distinct RDBMS ids so the binder is called once for all rows.
        Set<Long> rdbmsIds = new HashSet<>();
        for (GroupLandingPage glp : glps) {
            rdbmsIds.add(glp.getGroupId());
        }

        Map<Long, GroupRef> rdbmsToGroupRefs = rdbmsBinder.fromRdbmsGroupIdToGroupRef(rdbmsIds);

        Map<Integer, UrlConfig> orderIdxToUrlCfg = new HashMap<>();

        // Rows that share an order index belong to one entry. The first row seen creates the entry
        // with its URL, and later rows only add their group.
        for (GroupLandingPage glp : glps) {
            int orderIdx = glp.getOrderIdx();

            UrlConfig urlcfg = orderIdxToUrlCfg.get(orderIdx);
            if (urlcfg == null) {
                urlcfg = new UrlConfig(glp.getUrl());
                orderIdxToUrlCfg.put(orderIdx, urlcfg);
            }

            GroupRef groupRef = rdbmsToGroupRefs.get(glp.getGroupId());
            urlcfg.addGroupRef(groupRef);
        }

        // add urlCfgs in the order of orderIdx.
        for (int i = 0; i < orderIdxToUrlCfg.size(); i++) {
            // Reads indexes 1 through size, which matches the 1-based indexes that overwriteAll
            // writes. Example: the map {1→A, 2→B} yields [A, B].
            UrlConfig urlcfg = orderIdxToUrlCfg.get(i + 1);
            urlCfgs.add(urlcfg);
        }

        return urlCfgs;
    }

    /**
     * Checks entries in list order and stops at the first one that fails, by throwing.
     */
    public void validate(List<UrlConfig> newConfig) {
        for (UrlConfig urlConfig : newConfig) {
            validate(urlConfig);
        }
    }

    /**
     * Checks run in a fixed order: empty URL, no groups, the two reserved paths, then template
     * matching. Each failure throws with its own error code.
     */
    private void validate(UrlConfig urlConfig) {
        String url = urlConfig.getUrl();

        if (Strings.isNullOrEmpty(url)) {
            throw new AppianRuntimeException(ErrorCode.ADMIN_CONSOLE_GROUP_LANDING_EMPTY_URL);
        }

        if (urlConfig.getGroupIds().isEmpty()) {
            throw new AppianRuntimeException(ErrorCode.ADMIN_CONSOLE_GROUP_LANDING_EMPTY_GROUPS);
        }

        if ("/designer".equals(url) || "/apps".equals(url)) {
            throw new AppianRuntimeException(ErrorCode.ADMIN_CONSOLE_GROUP_LANDING_APPS_DESIGNER);
        }

        // The verifier gets the configured base URI with the relative URL appended. The stored URL
        // itself stays relative.
        if (!uriTemplateLandingPageVerifier.isStartPageValidForGroups(suiteConfiguration.getBaseUri() + url)) {
            throw new AppianRuntimeException(ErrorCode.ADMIN_CONSOLE_GROUP_LANDING_INVALID_URL);
        }
    }
}

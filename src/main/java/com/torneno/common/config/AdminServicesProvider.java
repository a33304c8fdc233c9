/*
 * Accessors for administrator-side services; the Spring implementation builds a new
 * administrator-context DirectoryService on each groupService or userProfileService call.
 */
package com.torneno.common.config;

import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.suiteapi.personalization.UserProfileService;
import com.torneno.suiteapi.type.TypeService;

/**
 * The services that act as the administrator.
 */
public interface AdminServicesProvider {
  GroupService groupService();

  UserProfileService userProfileService();

  TypeService typeService();

  ContentService contentService();
}

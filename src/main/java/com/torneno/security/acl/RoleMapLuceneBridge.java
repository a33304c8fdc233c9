/*
 * Turns a role map into Lucene index fields and builds the query filter that matches them, so
 * searches can be limited to documents a user may reach under a role. set writes each user and
 * group grant as a role:id token into the secUsers and secGroups fields. getRoleMapFilter builds
 * the same role:id tokens for the current user and their groups and matches them against those
 * fields. Both sides must keep the same token format, or filters stop matching indexed documents.
 */
package com.torneno.security.acl;

import com.appian.lucene.Documents;
import com.appian.lucene.Fields;
import com.torneno.common.query.Criteria;
import com.torneno.common.query.GenericQuery;
import com.torneno.type.refs.GroupRef;
import com.torneno.type.refs.UserRef;
import com.google.common.collect.Sets;

import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class RoleMapLuceneBridge {
  
  public static final String SEC_GROUPS_FLD_NAME = "secGroups";
  public static final String SEC_USERS_FLD_NAME = "secUsers";
  
  /**
   * Indexes the tokens without storing their values in the document.
   */
  public void set(RoleMap rm, Document document) {
    set(rm, document, Field.Store.NO);
  }
  
  public void set(RoleMap rm, Document document, Field.Store storeStrategy) {
    // Linked hash sets drop duplicate grants while keeping the entries' order.
    Set<String> secUsers = Sets.newLinkedHashSet();
    Set<String> secGroups = Sets.newLinkedHashSet();
    
    // A null role map leaves both sets empty, but both fields are still passed to Documents below.
    if (rm != null) {
      Set<RoleMapEntry> rmEntries = rm.getEntries();
      for (RoleMapEntry rme : rmEntries) {
        String roleName = rme.getRole().getName();
        for (UserRef userRef : rme.getUsers()) {
          if (userRef.getId() == null) {
            continue; //Ignore. We can't index a ref without an id.
          }
          // For example, role viewer and user id 42 give the token viewer:42.
          secUsers.add(roleName  + ":" + userRef.getId());
        }
        for (GroupRef groupRef : rme.getGroups()) {
          if (groupRef.getId() == null) {
            continue; //Ignore. We can't index a ref without an id.
          }
          secGroups.add(roleName  + ":" + groupRef.getId());
        }
      }
    }
    
      String secUsersFldName = SEC_USERS_FLD_NAME;
      // Unanalyzed fields keep each role:id token whole, so the filter's exact matches against
      // them can hit.
      Documents.addMultiValuedField(document, secUsersFldName, secUsers, "_null_", storeStrategy, Fields.Analyzed.NO);
      String secGroupsFldName = SEC_GROUPS_FLD_NAME;
      Documents.addMultiValuedField(document, secGroupsFldName, secGroups, "_null_", storeStrategy,  Fields.Analyzed.NO);
  }
  
  /**
   * Creates a Criteria based upon the Role name and the ids of the user and their groups.
   */
  public static Criteria getRoleMapFilter(UserRef currentUser, Set<GroupRef> memberGroups, String requiredRole) {
    Criteria roleMapFilterCriteria;

    String targetSecUser = requiredRole + ":" + currentUser.getId();
    Set<String> targetSecGroups = Sets.newLinkedHashSet();
    for (GroupRef memberGroup : memberGroups) {
        targetSecGroups.add(requiredRole + ":" + memberGroup.getId());
    }
    String secGroupsFldName = SEC_GROUPS_FLD_NAME;
    String secUsersFldName = SEC_USERS_FLD_NAME;
    // With no groups, the filter is just the user token. Otherwise the user token or any group
    // token matches. For example, role editor, user 7 and groups 3 and 5 give secUsers = editor:7
    // OR secGroups in {editor:3, editor:5}.
    if (!targetSecGroups.isEmpty()) {
      roleMapFilterCriteria = GenericQuery.GenericBuilder.LogicalOp.or(
          GenericQuery.GenericBuilder.FilterOpLiteral.eq(secUsersFldName, targetSecUser),
          GenericQuery.GenericBuilder.FilterOpLiteral.in(secGroupsFldName, targetSecGroups));  
    } else {
      roleMapFilterCriteria = GenericQuery.GenericBuilder.FilterOpLiteral.eq(secUsersFldName, targetSecUser);
    }
    return roleMapFilterCriteria;
  }

}

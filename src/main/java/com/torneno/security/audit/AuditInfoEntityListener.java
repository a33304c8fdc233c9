/*
 * Stamps audit fields on entities just before the persistence provider inserts or updates them.
 * Each callback checks for HasAuditInfo, then calls initForCreate or initForUpdate with the
 * current user's reference from the inherited security context.
 */
package com.torneno.security.audit;

import com.torneno.security.auth.SecurityContext;
import com.torneno.type.refs.UserRef;

import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

/**
 * Listener that, on PrePersist and PreUpdate events, sets the AuditInfo data of entities that have it.
 */
public class AuditInfoEntityListener extends SecurityContextAwareEntityListener {

    private UserRef getCurrentUserRef() {
        SecurityContext secCtx = getSecurityContext();
        return secCtx.getUserRef();
    }

    @PrePersist
    public void prePersist(Object o) {
        if (o instanceof HasAuditInfo) {
            HasAuditInfo auditable = (HasAuditInfo)o;
            auditable.getAuditInfo().initForCreate(getCurrentUserRef());
        }
    }

    @PreUpdate
    public void preUpdate(Object o) {
        if (o instanceof HasAuditInfo) {
            HasAuditInfo auditable = (HasAuditInfo)o;
            // Runs on every update, but initForUpdate leaves the fields unchanged when the
            // entity's skip flag is set.
            auditable.getAuditInfo().initForUpdate(getCurrentUserRef());
        }
    }
}

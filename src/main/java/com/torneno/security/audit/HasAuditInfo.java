package com.torneno.security.audit;

/**
 * An entity stamped with who created and last updated it, and when.
 */
public interface HasAuditInfo {
  AuditInfo getAuditInfo();
}

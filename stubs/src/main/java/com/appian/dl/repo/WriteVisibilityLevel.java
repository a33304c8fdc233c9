// Stand-in for the platform data layer (a host, not rebuilt).
package com.appian.dl.repo;

/** Whether a write must be visible to the next read (STRICT) or may be seen later (EVENTUAL). */
public enum WriteVisibilityLevel {
  STRICT,
  EVENTUAL
}

// Stand-in for the platform's design-object versioning contract (a host, not rebuilt).
package com.torneno.core.design;

/**
 * A service whose objects hold expressions: on read they are turned to show the latest versions of
 * the rules and datatypes they name, and on write back to the stored form.
 */
public interface UsesLatestVersionOfRulesAndDatatypes<T> {

  void toLatestVersionForRead(T object);

  void toLatestVersionForWrite(T object);
}

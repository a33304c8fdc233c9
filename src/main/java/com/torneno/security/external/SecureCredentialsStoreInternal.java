package com.torneno.security.external;

import com.torneno.suiteapi.security.external.SecureCredentialsStore;

/**
 * Internal extension of {@link SecureCredentialsStore}.
 */
public interface SecureCredentialsStoreInternal extends SecureCredentialsStore {

}

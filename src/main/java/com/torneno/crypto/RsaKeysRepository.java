package com.torneno.crypto;

import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;

/**
 * Source of a single RSA key pair; both lookups report any retrieval failure through the checked
 * RsaKeysRetrievalException.
 */
public interface RsaKeysRepository {

    /**
     * Retrieves RSA public and private keys and returns them.
     * @return KeyPair object containing a pair of RSA public and private keys
     * @throws RsaKeysRetrievalException
     */
    KeyPair getKeyPair() throws RsaKeysRetrievalException;

    /**
     * Retrieves RSA public key and returns it.
     * @return RSAPublicKey object representing an RSA public key
     * @throws RsaKeysRetrievalException
     */
    RSAPublicKey getPublicKey() throws RsaKeysRetrievalException;
}

/*
 * Turns a PEM file into a CertificateData record whose private key is stored encrypted. The public
 * method reads every PEM object with BouncyCastle's parser, decrypting keys with the given
 * password and collecting certificates into a chain. It then checks that a key and, for every type
 * but DKIM, a certificate were found, and passes both to the private builder. The builder fills
 * the alias, type and leaf-certificate fields, encodes the chain and the key, and encrypts the key
 * text with the system cryptographer. Failures surface as runtime exceptions whose error codes
 * separate bad format, bad password, unsupported algorithm and missing parts.
 */
package com.torneno.security.ssl;

import com.torneno.common.crypto.CryptographerProvider;
import com.torneno.sharepoint.webpart.Base64;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileReader;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.sql.Date;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.EncryptionException;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.PasswordException;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.util.encoders.DecoderException;

public class PEMProcessor {

  private static final Logger LOG = Logger.getLogger(PEMProcessor.class);
  /**
   * Both converters ask the JCA for the provider by this name, so BouncyCastle must be registered
   * before any conversion runs; the key manager in this package adds it in its constructor.
   */
  private static final String PROVIDER = "BC";

  private CryptographerProvider systemCryptographerProvider;
  private JcaPEMKeyConverter keyConverter;
  private JcaX509CertificateConverter certificateConverter;

  public PEMProcessor(CryptographerProvider systemCryptographerProvider) {
    this.keyConverter = new JcaPEMKeyConverter().setProvider(PROVIDER);
    this.certificateConverter = new JcaX509CertificateConverter().setProvider(PROVIDER);
    this.systemCryptographerProvider = systemCryptographerProvider;
  }

  /**
   * Every PEM object is read, and a later key overwrites an earlier one. Certificates are collected
   * into the chain in file order, and the first one is taken as the leaf.
   */
  public CertificateData buildCertificateData(File pemFile, Optional<String> password, CertificateData.CertificateType certType) {
    try (PEMParser pemParser = new PEMParser(new FileReader(pemFile))) {
      PrivateKey newKey = null;
      X509Certificate[] newCertChain = null;
      // An absent password becomes an empty char array, so an encrypted key in a file imported
      // without a password still goes through decryption, with an empty password.
      char[] pwCharArray = password.or("").toCharArray();
      Object object = pemParser.readObject();
      String keyType = null;
      Principal issuer = null;
      while (object != null) {
        if (object instanceof PEMEncryptedKeyPair) {
          PEMDecryptorProvider decryptionProvider = new JcePEMDecryptorProviderBuilder().build(pwCharArray);
          newKey = keyConverter.getKeyPair(((PEMEncryptedKeyPair)object).decryptKeyPair(decryptionProvider)).getPrivate();
          keyType = newKey.getAlgorithm();
        }
        else if (object instanceof PEMKeyPair) {
          newKey = keyConverter.getKeyPair((PEMKeyPair)object).getPrivate();
          keyType = newKey.getAlgorithm();
        }
        else if (object instanceof PKCS8EncryptedPrivateKeyInfo) {
          // BouncyCastle reads every scheme openssl writes (also PBES2 with HMAC-SHA256), and a
          // wrong password gives the PKCSException handled below
          newKey = keyConverter.getPrivateKey(((PKCS8EncryptedPrivateKeyInfo)object).decryptPrivateKeyInfo(new JceOpenSSLPKCS8DecryptorProviderBuilder().build(pwCharArray)));
          keyType = newKey.getAlgorithm();
        }
        else if (object instanceof PrivateKeyInfo) {
          newKey = keyConverter.getPrivateKey((PrivateKeyInfo)object);
          keyType = newKey.getAlgorithm();
        }
        else if (object instanceof X509CertificateHolder) {
          X509Certificate certificate = certificateConverter.getCertificate((X509CertificateHolder)object);
          if (newCertChain == null) {
            // The issuer stored for the whole entry comes from the first certificate only, which
            // is the issuer of the leaf and not of any later chain member.
            issuer = certificate.getIssuerX500Principal();
            newCertChain = new X509Certificate[] { certificate };
          }
          else {
            // The chain grows by one slot per certificate: a file holding leaf, intermediate and
            // root gives arrays of length 1, 2 and 3, in file order.
            newCertChain = Arrays.copyOf(newCertChain, newCertChain.length + 1);
            newCertChain[newCertChain.length - 1] = certificate;
          }
        }
        else {
          // Any other parsed object is only logged; the loop goes on and the import does not fail
          // because of it.
          LOG.error(String.format("PEM file contains object of unknown type [%s]", object.getClass().getName()));
        }
        object = pemParser.readObject();
      }
      // BouncyCastle names EC keys "ECDSA", but TLS asks the key manager for "EC" and wants the
      // key's own algorithm to match: EC keys are kept as the JDK's EC keys
      if (newKey != null && "ECDSA".equals(newKey.getAlgorithm())) {
        // The PKCS#8 bytes are re-read through the JDK factory, so keyType also becomes "EC" and
        // matches the stored key.
        newKey = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(newKey.getEncoded()));
        keyType = newKey.getAlgorithm();
      }
      // The check runs only after the whole file is read, so key and certificates may appear in
      // any order in the file.
      assertKeyAndCertPresent(certType, newKey, newCertChain);
      return buildCertificateData(certType, newKey, newCertChain, keyType, issuer);
    }
    catch (NullPointerException | DecoderException e) { // invalid PEM format
      throw new AppianRuntimeException(e, ErrorCode.CLIENT_CERTIFICATE_INVALID_PEM_FILE);
    }
    catch (EncryptionException | BadPaddingException | PasswordException e) { // couldn't decrypt
      throw new AppianRuntimeException(e, ErrorCode.CLIENT_CERTIFICATE_INVALID_PASSWORD);
    }
    catch (PKCSException pe) {
      // an unsupported encryption algorithm shows up as a NoSuchAlgorithmException root cause
      if (ExceptionUtils.getRootCause(pe) instanceof NoSuchAlgorithmException) {
        throw new AppianRuntimeException(pe, ErrorCode.CLIENT_CERTIFICATE_PEM_ENCRYPED_WITH_UNSUPPORTED_ALGORITHM);
      }
      else { // just assuming the password is incorrect
        throw new AppianRuntimeException(pe, ErrorCode.CLIENT_CERTIFICATE_INVALID_PASSWORD);
      }
    }
    catch (AppianRuntimeException are) {
      // Exceptions that already carry an error code, such as those from assertKeyAndCertPresent,
      // are rethrown unchanged; without this catch the generic handler below would rewrap them as
      // a plain import failure.
      throw are;
    }
    catch (Exception e) {
      throw new AppianRuntimeException(e, ErrorCode.CLIENT_CERTIFICATE_IMPORT_FAILED);
    }
  }

  /**
   * Only the key is required for DKIM entries. Every other type also needs at least one
   * certificate, which the builder relies on when it reads the leaf at index 0 and the issuer
   * taken from it.
   */
  private void assertKeyAndCertPresent(CertificateData.CertificateType certType, PrivateKey newKey, X509Certificate[] newCertChain) throws AppianRuntimeException {
    if (newKey == null) {
      throw new AppianRuntimeException(ErrorCode.CLIENT_CERTIFICATE_PEM_MISSING_PRIVATE_KEY);
    }
    if (newCertChain == null && !CertificateData.CertificateType.DKIM.equals(certType)) {
      throw new AppianRuntimeException(ErrorCode.CLIENT_CERTIFICATE_PEM_MISSING_CERTIFICATE);
    }
  }

  /**
   * Each call gives the entry a fresh random UUID as alias, so two imports of the same file get
   * different aliases. DKIM entries carry only alias, types and encrypted key; every other type
   * also gets issuer, serialized chain and the fields read from the leaf.
   */
  private CertificateData buildCertificateData(CertificateData.CertificateType certType, PrivateKey newKey, X509Certificate[] newCertChain, String keyType, Principal issuer) throws Exception {
    String plainTextSerializedPrivateKey;
    CertificateData certData = new CertificateData();
    certData.setAlias(UUID.randomUUID().toString());
    certData.setKeyType(keyType);
    certData.setCertType(certType);
    if (!CertificateData.CertificateType.DKIM.equals(certType)) {
      certData.setIssuer(issuer.getName());
      certData.setSerializedCertificateChain(serializeCertificateChain(newCertChain));

      // RFC1779 renders the subject with short attribute names, for example "CN=client, O=Org".
      certData.setCommonName(newCertChain[0].getSubjectX500Principal().getName(X500Principal.RFC1779));
      certData.setDateOfExpiration(new Date(newCertChain[0].getNotAfter().getTime()));
      certData.setDateOfIssue(new Date(newCertChain[0].getNotBefore().getTime()));
      certData.setSerialNumber(newCertChain[0].getSerialNumber().toString());
      // The thumbprint is the hex SHA-1 digest of the leaf's DER encoding, 40 characters long.
      certData.setThumbprint(DigestUtils.shaHex(newCertChain[0].getEncoded()));
    }

    // The encoded key text is encrypted as a string, and the bytes of that ciphertext are what
    // gets stored, so a reader must decrypt before decoding the key.
    plainTextSerializedPrivateKey = new String(serializePrivateKey(newKey), Charsets.UTF_8);
    String encryptedPrivateKey = systemCryptographerProvider.get().encrypt(plainTextSerializedPrivateKey);
    certData.setSerializedKey(encryptedPrivateKey.getBytes());
    return certData;
  }

  /**
   * Serializes private key to byte[]
   * @param key
   * @return  key serialized into a byte[]
   */
  private byte[] serializePrivateKey(PrivateKey key) {
    String encodedKey = Base64.encodeObject(key, Base64.GZIP);
    return encodedKey.getBytes();
  }

  /**
  * Serializes each certificate of the chain to a byte[]
  * @param certChain
  * @return the serialized certificates, in chain order
  */
  private List<byte[]> serializeCertificateChain(X509Certificate[] certChain) {
    List<byte[]> serializedCertificates = Lists.newArrayList();
    for (X509Certificate cert : certChain) {
      // Each certificate is encoded on its own, so the list holds one entry per chain member in
      // chain order, leaf first.
      String encodedCert = Base64.encodeObject(cert, Base64.GZIP);
      serializedCertificates.add(encodedCert.getBytes());
    }
    return serializedCertificates;
  }

}

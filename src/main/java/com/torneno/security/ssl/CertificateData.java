/*
 * Maps one row of sec_certificate_data: the alias, key type, certificate type, descriptive
 * certificate fields and the serialized key bytes. The chain is a list of byte arrays in
 * sec_certificate_chain, loaded eagerly by its own select, with chain_idx keeping each
 * certificate's position so the list reads back in the saved order. The entity holds only bytes,
 * strings and dates; it does no serializing or parsing itself.
 */
package com.torneno.security.ssl;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OrderColumn;
import javax.persistence.Table;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * A stored private key (encrypted) with its certificate chain, under a unique alias.
 */
@Entity
@Table(name = "sec_certificate_data")
public class CertificateData implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Stored by name, so renaming a constant leaves existing rows unreadable, while adding or
   * reordering constants does not.
   */
  public enum CertificateType {
    CLIENT, DKIM, SAML
  }

  /**
   * Null until the database assigns it on insert; there is no setter.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Long id;

  /**
   * Required and unique, so no two entries share an alias.
   */
  @Column(name = "alias", nullable = false, unique = true)
  private String alias;

  @Column(name = "key_type")
  private String keyType;

  /**
   * Required: saving a row without a type fails at the database.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "cert_type", nullable = false)
  private CertificateType certType;

  @Column(name = "issuer", length = 2000)
  private String issuer;

  /**
   * One element per certificate, each stored in a column of up to 1048576 bytes; element 0 is
   * stored at chain_idx 0.
   */
  @ElementCollection(fetch = FetchType.EAGER)
  @Fetch(FetchMode.SELECT)
  @CollectionTable(name = "sec_certificate_chain", joinColumns = @JoinColumn(name = "certificate_id"))
  @OrderColumn(name = "chain_idx")
  @Column(name = "certificate", length = 1048576)
  private List<byte[]> serializedCertificateChain = new ArrayList<>();

  @Column(name = "common_name", length = 2000)
  private String commonName;

  /**
   * java.sql.Date maps to an SQL DATE, so only the day is kept, with no time of day.
   */
  @Column(name = "date_of_expiration")
  private Date dateOfExpiration;

  @Column(name = "date_of_issue")
  private Date dateOfIssue;

  @Column(name = "serial_number")
  private String serialNumber;

  @Column(name = "thumbprint")
  private String thumbprint;

  @Column(name = "serialized_key", length = 1048576)
  private byte[] serializedKey;

  public CertificateData() {
  }

  public Long getId() {
    return id;
  }

  public String getAlias() {
    return alias;
  }

  public void setAlias(String alias) {
    this.alias = alias;
  }

  public String getKeyType() {
    return keyType;
  }

  public void setKeyType(String keyType) {
    this.keyType = keyType;
  }

  public CertificateType getCertType() {
    return certType;
  }

  public void setCertType(CertificateType certType) {
    this.certType = certType;
  }

  public String getIssuer() {
    return issuer;
  }

  public void setIssuer(String issuer) {
    this.issuer = issuer;
  }

  /**
   * Returns the held list, not a copy: changing it changes what the entity persists.
   */
  public List<byte[]> getSerializedCertificateChain() {
    return serializedCertificateChain;
  }

  public void setSerializedCertificateChain(List<byte[]> serializedCertificateChain) {
    this.serializedCertificateChain = serializedCertificateChain;
  }

  public String getCommonName() {
    return commonName;
  }

  public void setCommonName(String commonName) {
    this.commonName = commonName;
  }

  public Date getDateOfExpiration() {
    return dateOfExpiration;
  }

  public void setDateOfExpiration(Date dateOfExpiration) {
    this.dateOfExpiration = dateOfExpiration;
  }

  public Date getDateOfIssue() {
    return dateOfIssue;
  }

  public void setDateOfIssue(Date dateOfIssue) {
    this.dateOfIssue = dateOfIssue;
  }

  public String getSerialNumber() {
    return serialNumber;
  }

  public void setSerialNumber(String serialNumber) {
    this.serialNumber = serialNumber;
  }

  public String getThumbprint() {
    return thumbprint;
  }

  public void setThumbprint(String thumbprint) {
    this.thumbprint = thumbprint;
  }

  /**
   * Returns the array itself, so changing its bytes changes the entity's state.
   */
  public byte[] getSerializedKey() {
    return serializedKey;
  }

  public void setSerializedKey(byte[] serializedKey) {
    this.serializedKey = serializedKey;
  }
}

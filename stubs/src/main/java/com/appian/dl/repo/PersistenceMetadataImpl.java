// Stand-in for the platform data layer (a host, not rebuilt).
package com.appian.dl.repo;

public final class PersistenceMetadataImpl implements PersistenceMetadata {

  private final String idPropertyName;
  private final long ttlMsBeforeDeletion;

  private PersistenceMetadataImpl(String idPropertyName, long ttlMsBeforeDeletion) {
    this.idPropertyName = idPropertyName;
    this.ttlMsBeforeDeletion = ttlMsBeforeDeletion;
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public String getIdPropertyName() {
    return idPropertyName;
  }

  @Override
  public long getTtlMsBeforeDeletion() {
    return ttlMsBeforeDeletion;
  }

  public static final class Builder {
    private String idPropertyName;
    private long ttlMsBeforeDeletion;

    public Builder idPropertyName(String idPropertyName) {
      this.idPropertyName = idPropertyName;
      return this;
    }

    public Builder ttlMsBeforeDeletion(long ttlMsBeforeDeletion) {
      this.ttlMsBeforeDeletion = ttlMsBeforeDeletion;
      return this;
    }

    public PersistenceMetadata build() {
      return new PersistenceMetadataImpl(idPropertyName, ttlMsBeforeDeletion);
    }
  }
}

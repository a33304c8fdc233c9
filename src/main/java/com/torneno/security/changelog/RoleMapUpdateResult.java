package com.torneno.security.changelog;

import com.torneno.suiteapi.type.TypeService;

import java.util.Objects;

/**
 * One object's role map before and after an update: the object (type, id, name) and both maps.
 * Filled through its setters by the engine's return converter.
 */
public abstract class RoleMapUpdateResult<R> {
  protected R previousRoleMap;
  protected R newRoleMap;
  protected Long typeId;
  protected Object objectId;
  protected String objectName;

  public abstract String getPreviousRoleMapString(StringFormatter<R> stringFormatter);

  public abstract String getNewRoleMapString(StringFormatter<R> stringFormatter);

  public String getTypeName(TypeService typeService) {
    return typeService.getType(typeId).getName();
  }

  public void setPreviousRoleMap(R previousRoleMap) {
    this.previousRoleMap = previousRoleMap;
  }

  public void setNewRoleMap(R newRoleMap) {
    this.newRoleMap = newRoleMap;
  }

  public void setTypeId(Long typeId) {
    this.typeId = typeId;
  }

  public Object getObjectId() {
    return objectId;
  }

  public void setObjectId(Object objectId) {
    this.objectId = objectId;
  }

  public String getObjectName() {
    return objectName;
  }

  public void setObjectName(String objectName) {
    this.objectName = objectName;
  }

  /** The same object (type, id and name); subclasses compare the role maps. */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof RoleMapUpdateResult)) {
      return false;
    }
    RoleMapUpdateResult<?> other = (RoleMapUpdateResult<?>) o;
    return Objects.equals(typeId, other.typeId) && Objects.equals(objectId, other.objectId)
        && Objects.equals(objectName, other.objectName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(typeId, objectId, objectName);
  }
}

package com.torneno.security.external;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.security.external.service.ExternalSystemService;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.expression.Writer;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Updates an existing external system based on the attributes of the system
 * object passed in, as well as any secured values intended to be stored within
 * the external system. Note any secured values passed in should map to
 * each index of the external system - order matters. A blank value at an
 * index deletes the secured value of that attribute.
 */
public class ExternalSystemUpdateWriter implements Writer {

  private ExternalSystemService service;
  private ExternalSystem system;
  private List<String> systemSecuredValues;

  public ExternalSystemUpdateWriter(ExternalSystemService service,
      ExternalSystem system, List<String> systemSecuredValues) {
    this.service = service;
    this.system = system;
    this.systemSecuredValues = systemSecuredValues;
  }

  @Override
  public void execute() {
    // The checks run in this order: non-blank name and key, unique name, system exists and is
    // visible, matching value count. Only then is anything written.
    Long id = system.getId();
    String key = system.getKey();
    String name = system.getName();

    if (StringUtils.isBlank(name)) {
      throw new AppianRuntimeException(
          ErrorCode.EXTERNAL_SYSTEM_UPDATE_WRITER_ERROR,
          new Object[] { key, "External system name must not be null" });
    }
    if (StringUtils.isBlank(key)) {
      throw new AppianRuntimeException(
          ErrorCode.EXTERNAL_SYSTEM_UPDATE_WRITER_ERROR,
          new Object[] { key, "External system key must not be null" });
    }

    try {
      //if existing system with same name does not have the same id, then it must be a duplicate
      Long existingSystemId = service.getByName(name).getId();
      if (!existingSystemId.equals(id)) {
        throw new AppianRuntimeException(
            ErrorCode.EXTERNAL_SYSTEM_UPDATE_WRITER_ERROR,
            new Object[] { key, "External system name already exists" });
      }
    } catch (ObjectNotFoundException e) {
      //this is what should happen if there is a unique name
    }

    try {
      // The result is unused; this call only surfaces a missing system or missing privileges as a
      // writer error.
      service.get(id);
    } catch (ObjectNotFoundException | InsufficientPrivilegesException e1) {
      throw new AppianRuntimeException(
          ErrorCode.EXTERNAL_SYSTEM_UPDATE_WRITER_ERROR,
          new Object[] { key, e1.getMessage() });
    }

    // Values are matched to attributes by position, so the counts must be equal.
    if (systemSecuredValues.size() != system.getAttributes().size()) {
      throw new AppianRuntimeException(
          ErrorCode.EXTERNAL_SYSTEM_UPDATE_WRITER_ERROR, new Object[] { key,
              "The number of secured attributes does not match the number of system secured values" });
    }

    // Blank descriptions and test expressions are stored as null.
    if (StringUtils.isBlank(system.getDescription())) {
      system.setDescription(null);
    }
    if (StringUtils.isBlank(system.getTestExpression())) {
      system.setTestExpression(null);
    }

    try {
      ExternalSystem updatedSystem = service.update(system);
      List<SecuredAttribute> securedAttributes = updatedSystem.getAttributes();
      // The loop reads the updated system's attributes and assumes the update keeps their count
      // and order.
      for (int i = 0; i < securedAttributes.size(); i++) {
        String systemSecuredValue = systemSecuredValues.get(i);
        SecuredAttribute attribute = securedAttributes.get(i);
        // A blank value, including whitespace only, deletes the stored value.
        if (!StringUtils.isBlank(systemSecuredValue)) {
          service.storeSystemSecuredValue(attribute, systemSecuredValue);
        } else {
          service.deleteSystemSecuredValue(attribute);
        }
      }
    } catch (Exception e) {
      // Any failure from the update or from storing values is wrapped. Values stored before the
      // failure are not undone here.
      throw new AppianRuntimeException(e,
          ErrorCode.EXTERNAL_SYSTEM_UPDATE_WRITER_ERROR,
          new Object[] { key, e.getMessage() });
    }
    // If we do get to this line, then nothing went wrong
  }

}

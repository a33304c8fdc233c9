/*
 * Creates a new external system and its system-level secured values when run as an expression
 * Writer. execute() checks the name and key, and treats ObjectNotFoundException from the service
 * lookups as the only way forward, so an existing name or key is rejected. It then requires one
 * secured value per attribute, creates and reloads the system, and stores each non-blank value
 * against the attribute at the same index.
 */
package com.torneno.security.external;

import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.security.external.service.ExternalSystemService;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.expression.Writer;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ExternalSystemCreateWriter implements Writer {
  private ExternalSystemService service;
  private ExternalSystem system;
  /**
   * Matched to the system's attributes by index: entry i is stored for attribute i, and a blank
   * entry leaves that attribute without a stored value.
   */
  private List<String> systemSecuredValues;

  public ExternalSystemCreateWriter(ExternalSystemService service, ExternalSystem system, List<String> systemSecuredValues) {
    this.service = service;
    this.system = system;
    this.systemSecuredValues = systemSecuredValues;
  }

  public void execute() {
    String name = system.getName();
    String key = system.getKey();
    if (StringUtils.isBlank(name)) {
      throw new AppianRuntimeException(ErrorCode.EXTERNAL_SYSTEM_CREATE_WRITER_ERROR, key,
          "External system name must not be null");
    }

    if (StringUtils.isBlank(key)) {
      throw new AppianRuntimeException(ErrorCode.EXTERNAL_SYSTEM_CREATE_WRITER_ERROR, key,
          "External system key must not be null");
    }

    // If a system already has this name, getByName returns normally and the duplicate error is
    // thrown. That AppianRuntimeException is not an ObjectNotFoundException, so the catch below
    // does not stop it.
    try {
      service.getByName(name);
      throw new AppianRuntimeException(ErrorCode.EXTERNAL_SYSTEM_CREATE_WRITER_ERROR, key,
        "External system name already exists");
    } catch (ObjectNotFoundException e) {
      try {
        service.getByKey(key);
        throw new AppianRuntimeException(ErrorCode.EXTERNAL_SYSTEM_CREATE_WRITER_ERROR, key,
          "External system key already exists");
      } catch (ObjectNotFoundException ex) {
        if (systemSecuredValues.size() != system.getAttributes().size()) {
          throw new AppianRuntimeException(ErrorCode.EXTERNAL_SYSTEM_CREATE_WRITER_ERROR, key,
              "The number of secured attributes does not match the number of system secured values");
        }

        // The uuid is cleared before create. A blank description or test expression is stored as
        // null rather than as empty or whitespace text.
        system.setUuid(null);
        if (StringUtils.isBlank(system.getDescription())) {
          system.setDescription(null);
        }
        if (StringUtils.isBlank(system.getTestExpression())) {
          system.setTestExpression(null);
        }

        try {
          Long id = service.create(system);
          ExternalSystem newSystem = service.get(id);
          List<SecuredAttribute> securedAttributes = newSystem.getAttributes();
          for (int i = 0; i < securedAttributes.size(); i++) {
            String systemSecuredValue = systemSecuredValues.get(i);
            if (!StringUtils.isBlank(systemSecuredValue)) {
              service.storeSystemSecuredValue(securedAttributes.get(i), systemSecuredValue);
            }
          }
        } catch (Exception e2) {
          // Any failure from create, reload or value storage, checked or unchecked, is rewrapped
          // under the writer error code with the system key.
          throw new AppianRuntimeException(e2, ErrorCode.EXTERNAL_SYSTEM_CREATE_WRITER_ERROR, system.getKey(), e2.getMessage());
        }
      }
    }
  }
}

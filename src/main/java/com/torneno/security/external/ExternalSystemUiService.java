package com.torneno.security.external;

import com.torneno.suiteapi.type.TypedValue;

import java.util.Locale;

/**
 * Service for evaluating the SAIL form for an ExternalSystemFacade.
 */
public interface ExternalSystemUiService {

  /**
   * Evaluates the SAIL form for the given ExternalSystemFacade.
   *
   * @param locale the locale with which to evaluate the SAIL form
   * @param externalSystemFacade the external system to evaluate the form for
   * @return TypedValue
   */
  TypedValue evaluate(Locale locale, ExternalSystemFacade externalSystemFacade);

  /**
   * Re-evaluates the SAIL form for the given ExternalSystemFacade.
   *
   * @param locale the locale with which to evaluate the SAIL form
   * @param externalSystemFacade the external system to evaluate the form for
   * @param uiConfigTv the UI config typed value from the previous evaluation
   * @return TypedValue
   */
  TypedValue reevaluate(Locale locale, ExternalSystemFacade externalSystemFacade, TypedValue uiConfigTv);
}

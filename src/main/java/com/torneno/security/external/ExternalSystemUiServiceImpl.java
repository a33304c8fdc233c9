/*
 * Evaluates the form where a user manages their credentials for one external system, and applies
 * the save or clear action it submits. reevaluate() passes the form source and any prior UiConfig
 * to UiService. A DismissalEvent signals a submit, and its bindings are read to update or clear
 * credentials through the facade. The form is then evaluated from scratch, and a next link titled
 * with a localized message is added.
 */
package com.torneno.security.external;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.SaveRequestEvent;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.ui.TempoUriGenerator;
import com.torneno.sail.DismissalEvent;
import com.torneno.sail.UiService;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.tempo.common.Constants;
import com.torneno.type.cdt.Link;
import com.torneno.type.cdt.UiConfig;
import com.torneno.uidesigner.conf.LinkHelper;
import com.torneno.util.BundleUtils;
import com.google.common.base.Preconditions;

import java.util.Locale;

public class ExternalSystemUiServiceImpl implements ExternalSystemUiService {
  /**
   * Message keys in this class's resource bundle for the link titles shown after saving or
   * clearing.
   */
  private static final String KEY_SAVED = "savedCredentials";
  private static final String KEY_CLEARED = "clearedCredentials";
  /**
   * Compared with the submit value from the form bindings; any other value throws
   * IllegalArgumentException.
   */
  private static final String SAVE_BUTTON_VALUE = "save";
  private static final String CLEAR_BUTTON_VALUE = "clear";

  private final TempoUriGenerator tempoUriGenerator;
  private final UiService uiService;
  private final TypeService typeService;

  public ExternalSystemUiServiceImpl(TempoUriGenerator tempoUriGenerator, UiService uiService, TypeService typeService) {
    this.tempoUriGenerator = Preconditions.checkNotNull(tempoUriGenerator);
    this.uiService = uiService;
    this.typeService = typeService;
  }

  @Override
  public TypedValue evaluate(Locale locale, ExternalSystemFacade externalSystemFacade) {
    return reevaluate(locale, externalSystemFacade, null);
  }

  @Override
  public TypedValue reevaluate(Locale locale, ExternalSystemFacade externalSystemFacade, TypedValue uiConfigTv) {
    ExternalSystemUiSource uiSource = new ExternalSystemUiSource(externalSystemFacade, tempoUriGenerator);
    // A null uiConfigTv, as passed by evaluate(), means a first evaluation with no prior UI state.
    UiConfig uiConfig = (uiConfigTv != null) ? new UiConfig(uiConfigTv, typeService) : null;

    try {
      return uiService.reevaluateUi(uiSource, uiConfig);
    } catch (DismissalEvent e) {
      // Handle save or clear
      SaveRequestEvent saveRequestEvent = e.getSaveRequestEvent();
      AppianScriptContext context = saveRequestEvent.getGlobalContext();
      AppianBindings bindings = context.getBindings();

      Value<?> values = (Value<?>) bindings.get(ExternalSystemUiSource.FIELD_VALUES_PARAM);
      Value<?> keys = (Value<?>) bindings.get(ExternalSystemUiSource.FIELD_KEYS_PARAM);
      Value<?> modified = (Value<?>) bindings.get(ExternalSystemUiSource.FIELD_MODIFIED_PARAM);
      Value<?> submitValue = (Value<?>) bindings.get(ExternalSystemUiSource.SUBMIT_VALUE_PARAM);

      // The values, keys and modified arrays are matched by index, and the loop below is bounded
      // by the length of the values array.
      String[] valueStrings = (String[]) values.getValue();
      String[] keyStrings = (String[]) keys.getValue();
      Integer[] modifiedBooleans = (Integer[]) modified.getValue();
      String submitValueString = (String) submitValue.getValue();

      String nextLinkTitle;

      if (submitValueString.equals(SAVE_BUTTON_VALUE)) {
        ThirdPartyCredentialsImpl.Builder builder = ThirdPartyCredentialsImpl.getBuilder();

        for (int i = 0; i < valueStrings.length; i++) {
          // Only fields flagged 1 are sent, so fields the user did not touch keep their stored
          // values. For example, values ["u1", "p1"], keys ["user", "pass"] and modified [0, 1]
          // store only pass = p1.
          if (modifiedBooleans[i] == 1) {
            builder.addValue(keyStrings[i], valueStrings[i]);
          }
        }

        externalSystemFacade.updateUserCredentials(builder.build());
        nextLinkTitle = getNextLinkTitle(locale, KEY_SAVED);
      } else if (submitValueString.equals(CLEAR_BUTTON_VALUE)) {
        externalSystemFacade.clearUserCredentials();
        nextLinkTitle = getNextLinkTitle(locale, KEY_CLEARED);
      } else {
        throw new IllegalArgumentException("Invalid saveInto value: [" + submitValueString + "]");
      }

      // The form is rebuilt with no prior config so it shows the stored state after the change,
      // and the success link is added to that new result.
      TypedValue newUiConfigTv = evaluate(locale, externalSystemFacade);
      return addNextLinkToUiConfig(newUiConfigTv, nextLinkTitle);
    }
  }

  /**
   * Adds a next link to the UIConfig in the given typed value. The next link points to "#" and has the given title.
   *
   * @param uiConfigTv the UI config typed value to add the link to
   * @param nextLinkTitle the title of the next link
   * @return the given typed value, with the added next link
   */
  private TypedValue addNextLinkToUiConfig(TypedValue uiConfigTv, String nextLinkTitle) {
    UiConfig config = new UiConfig(uiConfigTv, typeService);

    Link nextLink = LinkHelper.builder("#")
        .rel(Constants.LinkRel.NEXT)
        .title(nextLinkTitle)
        .buildLink(typeService);

    // The link is appended through the UiConfig wrapper, and the method returns the typed value it
    // was given rather than a new one.
    config.getLinks().add(nextLink);

    return uiConfigTv;
  }

  private String getNextLinkTitle(Locale locale, String key) {
    return BundleUtils.getText(ExternalSystemUiServiceImpl.class, locale, key);
  }
}

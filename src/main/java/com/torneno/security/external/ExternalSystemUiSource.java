/*
 * Builds the starting state of a form in which the current user sees and edits their own
 * credentials for one external system. getInitialBindings0 reads the user's credentials through
 * the facade and turns each secured attribute into one entry in five parallel lists (names,
 * values, masks, keys, modified flags), all at the same index. It binds those lists, the system
 * name, an empty submit value and two status flags under the "ui" ids that the designer expression
 * reads. getHypermediaControls points POST and GET links at the system's detail URI, and the
 * encryption salt is tied to the system key.
 */
package com.torneno.security.external;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.SaveRequestEvent;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.portable.Type;
import com.torneno.process.runtime.forms.LegacyDesignerForm;
import com.torneno.record.ui.TempoUriGenerator;
import com.torneno.sail.UiSource;
import com.torneno.tempo.common.Constants;
import com.torneno.type.cdt.LinkLike;
import com.torneno.uidesigner.conf.LinkHelper;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class ExternalSystemUiSource extends UiSource {

  private final ExternalSystemFacade externalSystemFacade;
  private final TempoUriGenerator tempoUriGenerator;

  public ExternalSystemUiSource(ExternalSystemFacade externalSystemFacade, TempoUriGenerator tempoUriGenerator) {
    super(SaveRequestEvent.Action.SUBMIT);
    this.externalSystemFacade = externalSystemFacade;
    this.tempoUriGenerator = tempoUriGenerator;
  }

  /**
   * Ten space characters: the string is non-empty, so a masked field shows as filled while
   * carrying none of the stored text.
   */
  private final String MASKED_DUMMY_VALUE = Strings.repeat(" ", 10);

  private static final Domain UI_DOMAIN = Domain.getDomain("ui");

  /**
   * Each id's local name must match a ui! name used in getDesignerUiExpression; renaming one side
   * alone leaves that value unbound in the form.
   */
  public static final Id SYSTEM_NAME_PARAM = new Id(UI_DOMAIN, "systemName");
  public static final Id FIELD_NAMES_PARAM = new Id(UI_DOMAIN, "fieldNames");
  public static final Id FIELD_VALUES_PARAM = new Id(UI_DOMAIN, "fieldValues");
  public static final Id FIELD_MASKS_PARAM = new Id(UI_DOMAIN, "fieldMasks");
  public static final Id FIELD_KEYS_PARAM = new Id(UI_DOMAIN, "fieldKeys");
  public static final Id FIELD_MODIFIED_PARAM = new Id(UI_DOMAIN, "fieldModified");
  public static final Id SUBMIT_VALUE_PARAM = new Id(UI_DOMAIN, "submitValue");
  public static final Id ERROR_DURING_RETRIEVAL_PARAM = new Id(UI_DOMAIN, "errorDuringRetrieval");
  public static final Id PREVIOUSLY_CONFIGURED_PARAM = new Id(UI_DOMAIN, "previouslyConfigured");

  @Override
  protected String getDesignerUiExpression() {
    // The eight ui! values are passed to a!thirdPartyCredentials by position, so their order here
    // must match that function's parameters; keys is exposed separately through with().
    return "with(keys:ui!fieldKeys, a!thirdPartyCredentials(ui!fieldNames, ui!fieldValues, ui!fieldMasks, ui!systemName, ui!fieldModified, ui!submitValue, ui!errorDuringRetrieval, ui!previouslyConfigured))";
  }

  @Override
  protected AppianBindings getInitialBindings0() {
    ThirdPartyCredentials thirdPartyCredentials = externalSystemFacade.getUserCredentials();

    final List<String> fieldNames = Lists.newArrayList();
    final List<String> fieldValues = Lists.newArrayList();
    final List<Integer> fieldMasks = Lists.newArrayList();
    final List<String> fieldKeys = Lists.newArrayList();
    final List<Integer> fieldModified = Lists.newArrayList();

    // A failed read counts as "previously configured" from the start, so the form does not treat a
    // system whose values could not be read as never set up.
    boolean errorOccurredRetrievingValues = thirdPartyCredentials.errorOccurredRetrievingValues();
    boolean previouslyConfigured = errorOccurredRetrievingValues;

    for (SecuredAttributeValue securedAttributeValue : thirdPartyCredentials) {
      fieldNames.add(securedAttributeValue.getName());
      fieldKeys.add(securedAttributeValue.getKey());

      boolean isMasked = securedAttributeValue.isMasked();
      fieldMasks.add(isMasked ? 1 : 0);

      String value = securedAttributeValue.getValue();
      // Any non-empty value, masked or not, marks the system as configured; e.g. values "" and
      // "abc" give true, and all-empty values with no retrieval error give false.
      previouslyConfigured |= !value.isEmpty();

      // Masked values are never sent to the UI; a placeholder shows that one is set
      if (isMasked && !value.isEmpty()) {
        value = MASKED_DUMMY_VALUE;
      }

      fieldValues.add(value);
      // Every field starts unmodified; only the form can flip these flags.
      fieldModified.add(0);
    }

    AppianBindings initialBindings = new AppianBindings();

    initialBindings.put(FIELD_NAMES_PARAM, Type.LIST_OF_STRING.valueOf(fieldNames.toArray(new String[0])));
    initialBindings.put(FIELD_VALUES_PARAM, Type.LIST_OF_STRING.valueOf(fieldValues.toArray(new String[0])));
    // Masks and modified flags are collected as Integer 1/0 and converted to booleans by
    // LIST_OF_BOOLEAN.
    initialBindings.put(FIELD_MASKS_PARAM, Type.LIST_OF_BOOLEAN.valueOf(fieldMasks.toArray(new Integer[0])));
    initialBindings.put(FIELD_KEYS_PARAM, Type.LIST_OF_STRING.valueOf(fieldKeys.toArray(new String[0])));
    initialBindings.put(FIELD_MODIFIED_PARAM, Type.LIST_OF_BOOLEAN.valueOf(fieldModified.toArray(new Integer[0])));

    initialBindings.put(SYSTEM_NAME_PARAM, Type.STRING.valueOf(externalSystemFacade.getName()));
    initialBindings.put(SUBMIT_VALUE_PARAM, Type.STRING.valueOf(""));

    initialBindings.put(ERROR_DURING_RETRIEVAL_PARAM, Type.BOOLEAN.valueOf(errorOccurredRetrievingValues ? Type.BOOLEAN_TRUE : Type.BOOLEAN_FALSE));
    initialBindings.put(PREVIOUSLY_CONFIGURED_PARAM, Type.BOOLEAN.valueOf(previouslyConfigured ? Type.BOOLEAN_TRUE : Type.BOOLEAN_FALSE));
    return initialBindings;
  }

  @Override
  public String getEncryptionSalt() {
    // The salt is unique per system key; e.g. key "crm" gives "/externalsystemui/crm".
    return "/externalsystemui/" + externalSystemFacade.getKey();
  }

  @Override
  protected List<LinkLike> getHypermediaControls(String baseUri) {
    String href = tempoUriGenerator.getExternalSystemDetailUri(externalSystemFacade);
    href = URI.create(baseUri + "/").resolve(href).toString();

    final LinkLike updateLink = LinkHelper.builder(href)
        .rel(Constants.LinkRel.UPDATE)
        .title("Update")
        .method("POST")
        .build();

    // The self link reuses the update link's href but is read with GET instead of POST.
    final LinkLike selfLink = LinkHelper.alias(updateLink)
        .rel(Constants.LinkRel.SELF)
        .method("GET")
        .build();

    return ImmutableList.of(updateLink, selfLink);
  }

  @Override
  public LegacyDesignerForm.FormFormats getFormFormats() {
    return LegacyDesignerForm.FormFormats.NORMAL;
  }

  @Override
  protected String getPerformanceLogName() {
    return "ExternalSystemUiSource";
  }
}

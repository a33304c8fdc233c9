// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.sail;

import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.cdt.UiConfig;

/** Evaluates a form source, again after the user acted on the previous evaluation's UiConfig. */
public interface UiService {
    TypedValue reevaluateUi(UiSource uiSource, UiConfig previousUiConfig) throws DismissalEvent;
}

// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.sail;

import com.torneno.core.expr.SaveRequestEvent;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.process.runtime.forms.LegacyDesignerForm;
import com.torneno.type.cdt.LinkLike;

import java.util.List;

/** What a form is made of: its expression, its first bindings and its links. */
public abstract class UiSource {
    private final SaveRequestEvent.Action dismissalAction;

    protected UiSource(SaveRequestEvent.Action dismissalAction) {
        this.dismissalAction = dismissalAction;
    }

    public SaveRequestEvent.Action getDismissalAction() {
        return dismissalAction;
    }

    protected abstract String getDesignerUiExpression();

    protected abstract AppianBindings getInitialBindings0();

    public abstract String getEncryptionSalt();

    protected abstract List<LinkLike> getHypermediaControls(String baseUri);

    public abstract LegacyDesignerForm.FormFormats getFormFormats();

    protected abstract String getPerformanceLogName();
}

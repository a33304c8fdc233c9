package com.torneno.common.struts;

import javax.servlet.http.HttpSession;

import org.apache.struts.Globals;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessages;

/**
 * Keeps Struts messages in the session, so they survive a redirect and are shown by the next page
 * (the errors under {@link Globals#ERROR_KEY}, as &lt;html:errors/&gt; reads them). The bundle whose
 * keys the messages use is kept under {@link #ERROR_BUNDLE_KEY}.
 */
public final class MessagingUtil {

  public static final String ERROR_BUNDLE_KEY = Globals.ERROR_KEY + ".bundle";

  private MessagingUtil() {
  }

  public static void addError(HttpSession session, ActionError error, String bundle) {
    synchronized (session) {
      ActionMessages errors = (ActionMessages) session.getAttribute(Globals.ERROR_KEY);
      if (errors == null) {
        errors = new ActionErrors();
      }
      errors.add(ActionMessages.GLOBAL_MESSAGE, error);
      session.setAttribute(Globals.ERROR_KEY, errors);
      session.setAttribute(ERROR_BUNDLE_KEY, bundle);
    }
  }
}

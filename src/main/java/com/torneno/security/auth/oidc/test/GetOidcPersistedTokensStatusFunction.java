/*
 * Reports whether an OAuth access token and a refresh token are stored for one fixed connected
 * system key. The result is a dictionary holding a status and a localized message. eval queries
 * both tokens through the connected system service, maps the pair of availabilities to a status
 * string and a message key, and reads the message text in the caller's locale. Nothing is cached,
 * so each evaluation queries the service and loads the bundle again.
 */
package com.torneno.security.auth.oidc.test;

import com.torneno.connectedsystems.ConnectedSystemExternalSystemService;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;
import com.torneno.util.BundleUtils;

import java.util.Optional;
import java.util.ResourceBundle;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Returns a status and localized message describing which OIDC OAuth tokens are persisted.
 */
public class GetOidcPersistedTokensStatusFunction extends Function {

    private static final long serialVersionUID = 1L;
    private static final String FN_NAME = "getOidcPersistedTokensStatus";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
    private static final String RESOURCE_BUNDLE = "text.java.com.torneno.core.connectedsystem.connectedsystem_designer";
    /**
     * Marked transient, so it is skipped when the function object is serialized.
     */
    private final transient ConnectedSystemExternalSystemService connectedSystemExternalSystemService;

    private enum TokenStatus {
        NOT_AVAILABLE, AVAILABLE;
    }

    public GetOidcPersistedTokensStatusFunction(ConnectedSystemExternalSystemService connectedSystemExternalSystemService) {
        this.connectedSystemExternalSystemService = connectedSystemExternalSystemService;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        TokenStatus accessTokenStatus = getAccessTokenStatus();
        TokenStatus refreshTokenStatus = getRefreshTokenStatus();

        Pair<String, String > responseMessage = getPersistedTokenStatusMessage(accessTokenStatus, refreshTokenStatus, context);
        Dictionary dict = FluentDictionary.create()
            .put("status", Type.STRING.valueOf(responseMessage.getKey()))
            .put("message", Type.STRING.valueOf(responseMessage.getValue()))
            .toDictionary();
        return Type.DICTIONARY.valueOf(dict);
    }

    /**
     * Success requires both tokens. The access token alone gives warn. A refresh token alone, or
     * neither token, gives error, each with its own message. For example, AVAILABLE and
     * NOT_AVAILABLE yields warn with the accessTokenAvailable text.
     */
    private Pair<String, String> getPersistedTokenStatusMessage(TokenStatus accessTokenStatus, 
                                                               TokenStatus refreshTokenStatus, AppianScriptContext context) {
        if (accessTokenStatus == TokenStatus.AVAILABLE && refreshTokenStatus == TokenStatus.AVAILABLE) {
            return Pair.of("success", getLocalizedMessage("tokensAvailable", context));
        } else if (accessTokenStatus == TokenStatus.AVAILABLE && refreshTokenStatus == TokenStatus.NOT_AVAILABLE) {
            return Pair.of("warn", getLocalizedMessage("accessTokenAvailable", context));
        } else if (accessTokenStatus == TokenStatus.NOT_AVAILABLE && refreshTokenStatus == TokenStatus.AVAILABLE) {
            return Pair.of("error", getLocalizedMessage("refreshTokenAvailable", context));
        } else {
            return Pair.of("error", getLocalizedMessage("noTokensAvailable", context));
        }
    }

    private TokenStatus getAccessTokenStatus() {
        Optional<String> accessToken =  connectedSystemExternalSystemService
            .getOAuthAccessToken("httpConnSystem.oidc.oidc");
        // A token counts as available whenever the service returns a non-empty Optional; its value
        // is not examined.
        return accessToken.isPresent() ? TokenStatus.AVAILABLE : TokenStatus.NOT_AVAILABLE;
    }

    private TokenStatus getRefreshTokenStatus() {
        Optional<String> refreshToken =  connectedSystemExternalSystemService
            .getOAuthRefreshToken("httpConnSystem.oidc.oidc");
        return refreshToken.isPresent() ? TokenStatus.AVAILABLE : TokenStatus.NOT_AVAILABLE;
    }

    /**
     * Keys get the prefix openIdConnect.inspect, so accessTokenAvailable is read as
     * openIdConnect.inspect.accessTokenAvailable from the bundle for the context's locale.
     * ResourceBundle.getBundle throws MissingResourceException if no bundle is found.
     */
    private String getLocalizedMessage(String messageKey, AppianScriptContext context) {
        ResourceBundle bundle = ResourceBundle.getBundle(RESOURCE_BUNDLE, context.getLocale());
        return BundleUtils.getText(bundle, "openIdConnect.inspect." + messageKey);
    }
}

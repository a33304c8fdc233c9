/*
 * Checks the friendly-name uniqueness validator when it is reached by name through CallFunction,
 * the way the example calls it. A small Spring context holds a fixed set of SAML values and a
 * FunctionSupplier that registers the validator under its function id. The expression-engine
 * configuration is loaded beside it, and CallFunction looks the function up by name in that
 * context. Each test passes a candidate name and a JSON array of OIDC settings, then reads the
 * boolean inside the returned Value.
 */
package com.torneno.example;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableMap;
import com.torneno.core.expr.ExpressionEngineSpringConfig;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.portable.Value;
import com.torneno.security.auth.oidc.SamlValidationValuesList;
import com.torneno.security.auth.oidc.function.OidcSamlFriendlyNameUniquenessValidatorFunction;
import com.torneno.type.ExtendedDataTypeProvider;

import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** Calls oidcSamlFriendlyNameUniquenessValidator through the function repository, as the example does. */
public class CallFunctionTest {
    /**
     * Shared by every test: it is built once in start and closed in stop.
     */
    private static AnnotationConfigApplicationContext context;

    @Configuration
    static class FunctionsConfig {
        @Bean
        public SamlValidationValuesList samlValidationValuesList() {
            // These fixed SAML values have no descriptions and one friendly name, "Corp SAML". The
            // last test depends on that name.
            return new SamlValidationValuesList() {
                @Override
                public List<String> getDescriptionList() {
                    return Collections.emptyList();
                }

                @Override
                public List<String> getFriendlyNameList() {
                    return Collections.singletonList("Corp SAML");
                }
            };
        }

        // registered as OidcPersistenceFunctionsSpringConfig.oidcFunctions registers it
        @Bean
        public FunctionSupplier oidcFunctions(SamlValidationValuesList samlValidationValuesList, ExtendedDataTypeProvider extendedDataTypeProvider) {
            // The validator gets null as its third constructor argument. The tests only use the
            // two name sources.
            return new FunctionSupplier(ImmutableMap.of(OidcSamlFriendlyNameUniquenessValidatorFunction.FN_ID,
                new OidcSamlFriendlyNameUniquenessValidatorFunction(samlValidationValuesList, extendedDataTypeProvider, null)));
        }
    }

    @BeforeClass
    public static void start() {
        // FunctionsConfig does not define the ExtendedDataTypeProvider that oidcFunctions needs,
        // so that bean has to come from ExpressionEngineSpringConfig or from what it imports.
        context = new AnnotationConfigApplicationContext(FunctionsConfig.class, ExpressionEngineSpringConfig.class);
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    /**
     * The cast assumes the call returns a Value. Any other result type fails the test with a
     * ClassCastException instead of an assertion error.
     */
    private static boolean taken(String name, String oidcSettings) throws Exception {
        Object result = CallFunction.call(context, "oidcSamlFriendlyNameUniquenessValidator", name, oidcSettings);
        return ((Value<?>) result).booleanValue();
    }

    @Test
    public void nameOfAnOidcEntryIsTakenWhateverTheCase() throws Exception {
        // The second entry differs from the candidate only in letter case and still counts as
        // taken. Without that entry, on the next line, the name is free.
        assertEquals(true, taken("Okta Login", "[{\"friendlyName\": \"Azure\"}, {\"friendlyName\": \"okta login\"}]"));
        assertEquals(false, taken("Okta Login", "[{\"friendlyName\": \"Azure\"}]"));
    }

    @Test
    public void nameOfASamlSettingIsTaken() throws Exception {
        // No OIDC entry matches here, so the true result comes from the SAML friendly-name list,
        // again without regard to case.
        assertEquals(true, taken("corp saml", "[{\"friendlyName\": \"Azure\"}]"));
    }
}

// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.core.expr;

import com.torneno.core.expr.tree.SpringFunctionRepositoryLoader;
import com.torneno.sail.UiService;
import com.torneno.sail.UiServiceImpl;
import com.torneno.type.EngineTypeRegistry;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The engine's beans: the function repository's loader (bean "functionRepository"), the type
 * system, which serves as both the TypeService and the ExtendedDataTypeProvider, and the forms' UiService.
 */
@Configuration
public class ExpressionEngineSpringConfig {
    @Bean
    public static SpringFunctionRepositoryLoader functionRepository() {
        return new SpringFunctionRepositoryLoader();
    }

    @Bean
    public EngineTypeRegistry typeService() {
        return new EngineTypeRegistry();
    }

    @Bean
    public UiService uiService() {
        return new UiServiceImpl();
    }
}

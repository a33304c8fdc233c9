// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.core.expr;

import com.torneno.core.expr.tree.SpringFunctionRepositoryLoader;
import com.torneno.type.EngineTypeRegistry;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The engine's beans: the function repository's loader (bean "functionRepository") and the type
 * system, which serves as both the TypeService and the ExtendedDataTypeProvider.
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
}

/*
 * Spring configuration that wires up the security changelog. The formatter and audit logger draw
 * group and type services from the imported admin services configuration. The context listener
 * receives the changelog service and the update listener so it can register the listener when the
 * context starts.
 */
package com.torneno.security.changelog;

import com.torneno.common.config.AdminServicesProvider;
import com.torneno.common.config.AppianAdminServicesSpringConfig;
import com.torneno.kougar.mapper.returns.RoleMapUpdatesListener;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(AppianAdminServicesSpringConfig.class)
public class SecuritySpringConfig {

    @Bean
    public RoleMapStringFormatter roleMapStringFormatter(AdminServicesProvider adminServiceProvider) {
        return new RoleMapStringFormatter(adminServiceProvider.groupService());
    }

    @Bean
    public SecurityAuditLogger securityAuditLogger(AdminServicesProvider adminServiceProvider, RoleMapStringFormatter stringFormatter) {
        return new SecurityAuditLogger(stringFormatter, adminServiceProvider.typeService());
    }

    @Bean
    public RoleMapUpdatesListener roleMapUpdatedListener() {
        return new RoleMapUpdatesListenerImpl();
    }

    @Bean
    public SecurityChangelogService securityChangelogService() {
        return new SecurityChangelogServiceImpl();
    }

    @Bean
    public SecuritySpringContextListener securitySpringContextListener() {
        // Inside a @Configuration class, Spring intercepts these bean method calls, so the
        // listener receives the same singleton beans defined above.
        return new SecuritySpringContextListener(securityChangelogService(), roleMapUpdatedListener());
    }
}

/*
 * Spring configuration that wires the external-system credential stack: the user-scoped
 * cryptographer provider, the service that stores system and user secured values, the activity
 * logger, the plugin key provider, and the plugin-facing credentials store wrapped in an
 * authorizing proxy. It also registers the key-change handler, the binding service and the
 * credentials-form UI service, and imports the persistence, services and crypto configuration.
 */
package com.torneno.security.external;

import com.torneno.ag.security.SaltCreator;
import com.torneno.common.config.AppianPersistenceSpringConfig;
import com.torneno.common.config.AppianServicesSpringConfig;
import com.torneno.common.crypto.CryptoSpringConfig;
import com.torneno.common.crypto.CryptographerProvider;
import com.torneno.common.crypto.KeyStoreConfig;
import com.torneno.ix.binding.ExternalSystemBindingService;
import com.torneno.record.ui.TempoUriGenerator;
import com.torneno.sail.UiService;
import com.torneno.security.auth.ScsKeyChangeHandler;
import com.torneno.security.auth.ScsKeyChangeHandlerImpl;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.external.service.ExternalSystemService;
import com.torneno.security.external.service.impl.ExternalSystemDao;
import com.torneno.security.external.service.impl.ExternalSystemServiceImpl;
import com.torneno.security.external.service.impl.SecureCredentialsStoreImpl;
import com.torneno.security.external.service.impl.SystemSecuredValueDao;
import com.torneno.security.external.service.impl.UserSecuredValueDao;
import com.torneno.security.user.service.UserService;
import com.torneno.suiteapi.security.external.SecureCredentialsStore;
import com.torneno.suiteapi.type.TypeService;

import org.springframework.aop.framework.ProxyFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;

@Configuration
@EnableAspectJAutoProxy
@Import({AppianPersistenceSpringConfig.class, AppianServicesSpringConfig.class, CryptoSpringConfig.class })
public class ExternalSystemSpringConfig {

  // Registered under the bean name userCryptographerProvider, which matches the parameter name
  // used in externalSystemService below.
  @Bean
  public CryptographerProvider userCryptographerProvider(UserService securityUserService,
                                                                SecurityContextProvider securityContextProvider,
                                                                KeyStoreConfig keyStoreConfig) {
    // The constructor just stores collaborators and builds the factory (no user needed, so the
    // context starts without signing in as the administrator); get() uses the caller's own context.
    return new CryptographerProviderUserImpl(securityContextProvider, securityUserService, keyStoreConfig);
  }

  // Two CryptographerProvider parameters are injected with no qualifier, so Spring resolves them
  // by matching parameter names to bean names. Renaming either parameter can inject the wrong
  // provider or stop startup.
  @Bean
  public ExternalSystemService externalSystemService(CryptographerProvider userCryptographerProvider,
                                                     ScsActivityLogger scsActivityLogger,
                                                     CryptographerProvider systemCryptographerProvider,
                                                     ExternalSystemDao externalSystemDao,
                                                     SystemSecuredValueDao systemSecuredValueDao,
                                                     UserSecuredValueDao userSecuredValueDao,
                                                     SecurityContextProvider securityContextProvider) {
    // Both providers share one type, so swapping these two arguments compiles without error. The
    // constructor's parameter order decides which provider serves system values and which serves
    // user values.
    return new ExternalSystemServiceImpl(
            externalSystemDao,
            systemSecuredValueDao,
            userSecuredValueDao,
            securityContextProvider,
            systemCryptographerProvider,
            userCryptographerProvider,
            scsActivityLogger);
  }

  @Bean
  public ScsActivityLogger scsActivityLogger(PluginKeyProvider pluginKeyProvider,
                                             SecurityContextProvider securityContextProvider) {
    return new ScsActivityLoggerImpl(securityContextProvider, pluginKeyProvider);
  }

  @Bean
  public ScsSecurityChecker scsSecurityChecker(ExternalSystemService externalSystemService) {
    return new ScsSecurityChecker(externalSystemService);
  }

  @Bean
  public PluginKeyProvider pluginKeyProvider() {
    return new PluginKeyProviderImpl();
  }

  // The store handed to plugins: each call is refused unless the calling plugin is on the system's list.
  @Bean
  public SecureCredentialsStore secureCredentialsStore(ExternalSystemService externalSystemService,
      ScsSecurityChecker scsSecurityChecker, PluginKeyProvider pluginKeyProvider) {
    // The target is built here and is not itself a bean, so callers reach it only through the
    // proxy, and every method call on the returned store runs through the interceptor first. The
    // cast works because ProxyFactory exposes the target's interfaces on the proxy.
    ProxyFactory proxyFactory = new ProxyFactory(new SecureCredentialsStoreImpl(externalSystemService));
    proxyFactory.addAdvice(new PluginAuthorizationMethodInterceptor(scsSecurityChecker, pluginKeyProvider));
    return (SecureCredentialsStore) proxyFactory.getProxy();
  }

  // Registered under the explicit name scsKeyChangeHandler for lookups by name. It shares the same
  // ExternalSystemService instance as the other beans here.
  @Bean(name = "scsKeyChangeHandler")
  public ScsKeyChangeHandler scsKeyChangeHandler(ExternalSystemService externalSystemService,
                                                 UserService securityUserService,
                                                 SaltCreator saltCreator) {
    return new ScsKeyChangeHandlerImpl(externalSystemService, securityUserService, saltCreator);
  }

  @Bean
  public ExternalSystemBindingService externalSystemBindingService(ExternalSystemService externalSystemService) {
    return new ExternalSystemBindingService(externalSystemService);
  }

  // The form where users keep their own credentials for a system, evaluated by the engine's UiService.
  @Bean
  public ExternalSystemUiService externalSystemUiService(UiService uiService, TypeService typeService) {
    // A new TempoUriGenerator is created here rather than injected. The constructor rejects a null
    // generator but accepts a null uiService or typeService.
    return new ExternalSystemUiServiceImpl(new TempoUriGenerator(), uiService, typeService);
  }
}

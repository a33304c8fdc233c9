/*
 * Post-processor that adjusts login beans from two optional Boolean settings before their init
 * callbacks run. Every UsernamePasswordAuthenticationFilter gets its POST-only flag, and every
 * LoginUrlAuthenticationEntryPoint gets its forward-to-login-page flag. A setting left null keeps
 * the bean's own default, so only explicitly configured values override.
 */
package com.torneno.security.auth;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

public class BeanPostProcessorForPortalAuth implements BeanPostProcessor {

    /**
     * Null means not configured, giving a third state beside true and false.
     */
    private Boolean allowPostOnlyForAuthentication = null;
    private Boolean useForwardForLoginPage = null;

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        // Matching is by type, not bean name, so every bean of these types in the context is
        // changed.
        if (bean instanceof UsernamePasswordAuthenticationFilter) {
            return configureUsernamePasswordAuthenticationFilter((UsernamePasswordAuthenticationFilter)bean);
        } else if (bean instanceof LoginUrlAuthenticationEntryPoint) {
            return configureLoginUrlAuthenticationEntryPoint((LoginUrlAuthenticationEntryPoint)bean);
        }
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    protected UsernamePasswordAuthenticationFilter configureUsernamePasswordAuthenticationFilter(UsernamePasswordAuthenticationFilter bean) {
        if (allowPostOnlyForAuthentication != null) {
            // Auto-unboxing is reached only after the null check, so a configured true or false is
            // passed through as is.
            bean.setPostOnly(allowPostOnlyForAuthentication);
        }
        return bean;
    }

    protected LoginUrlAuthenticationEntryPoint configureLoginUrlAuthenticationEntryPoint(LoginUrlAuthenticationEntryPoint bean) {
        if (useForwardForLoginPage != null) {
            // Same rule as above: with the setting null, the entry point keeps whatever forward
            // behaviour it already has.
            bean.setUseForward(useForwardForLoginPage);
        }
        return bean;
    }

    public Boolean getAllowPostOnlyForAuthentication() {
        return allowPostOnlyForAuthentication;
    }

    public void setAllowPostOnlyForAuthentication(Boolean allowPostOnlyForAuthentication) {
        this.allowPostOnlyForAuthentication = allowPostOnlyForAuthentication;
    }

    public Boolean getUseForwardForLoginPage() {
        return useForwardForLoginPage;
    }

    public void setUseForwardForLoginPage(Boolean useForwardForLoginPage) {
        this.useForwardForLoginPage = useForwardForLoginPage;
    }
}

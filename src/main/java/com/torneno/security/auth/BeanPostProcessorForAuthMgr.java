/*
 * Bean post-processor that gives the ProviderManager registered under a fixed bean name the
 * configured AuthenticationEventPublisher. It does this before that bean's init callbacks run, so
 * the manager publishes its authentication events through that publisher. Every other bean passes
 * through unchanged.
 */
package com.torneno.security.auth;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.security.authentication.AuthenticationEventPublisher;
import org.springframework.security.authentication.ProviderManager;

public class BeanPostProcessorForAuthMgr implements BeanPostProcessor {

    private static final String APPIAN_AUTHENTICATION_MANAGER_BEAN_NAME = "org.springframework.security.authenticationManager";

    private AuthenticationEventPublisher authenticationEventPublisher;

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        if (APPIAN_AUTHENTICATION_MANAGER_BEAN_NAME.equals(beanName)) {
            // The cast assumes the bean with this name is a ProviderManager. A bean of another
            // type here throws ClassCastException.
            return configureAuthenticationEventPublisher((ProviderManager) bean);
        }
        return bean;
    }

    private Object configureAuthenticationEventPublisher(ProviderManager bean) {
        bean.setAuthenticationEventPublisher(authenticationEventPublisher);
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // The publisher is already set before initialization, so nothing is done afterwards.
        return bean;
    }

    public void setAuthenticationEventPublisher(AuthenticationEventPublisher authenticationEventPublisher) {
        this.authenticationEventPublisher = authenticationEventPublisher;
    }

}

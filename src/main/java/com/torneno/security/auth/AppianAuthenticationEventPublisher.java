/*
 * Extends Spring's default authentication event publisher so that every authentication failure
 * produces an event, even for exception types it has no mapping for. The constructor reads the
 * superclass's private exceptionMappings map by reflection and keeps a reference to that same map.
 * publishAuthenticationFailure adds a generic-event entry for an unmapped exception class and then
 * delegates. The event publisher is also kept locally, so publishApplicationEvent can send other
 * authentication events.
 */
package com.torneno.security.auth;

import com.torneno.common.ClassUtils;

import java.lang.reflect.Constructor;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.security.authentication.DefaultAuthenticationEventPublisher;
import org.springframework.security.authentication.event.AbstractAuthenticationEvent;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

/**
 * Publishes Spring Security {@link AbstractAuthenticationEvent}s
 * to the application's event publisher.  Authentication exceptions that are not
 * mapped to an event yet are mapped to {@link AuthenticationFailureGenericEvent}.
 *
 * <p>
 * For more information about exceptions, see {@link org.springframework.security.core.AuthenticationException
 * }.
 * </p>
 */
public class AppianAuthenticationEventPublisher extends DefaultAuthenticationEventPublisher {
  private static final Logger LOG = Logger.getLogger(AppianAuthenticationEventPublisher.class);

  /**
   * This is the map object the superclass consults, so entries put here change which event the
   * superclass publishes.
   */
  private final Map<String, Constructor<? extends AbstractAuthenticationEvent>> exceptionMappings;
  private ApplicationEventPublisher applicationEventPublisher;
  
  public AppianAuthenticationEventPublisher() {
    // Starts with no publisher. Until setApplicationEventPublisher supplies one,
    // publishApplicationEvent fails inside its try and only logs.
    this(null);
  }
  
  public AppianAuthenticationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
    super(applicationEventPublisher);
    this.applicationEventPublisher = applicationEventPublisher;
    try {
      final Class<DefaultAuthenticationEventPublisher> superCls = DefaultAuthenticationEventPublisher.class;
      // Any reflection failure, such as the field being missing or inaccessible, aborts
      // construction.
      exceptionMappings = (Map<String, Constructor<? extends AbstractAuthenticationEvent>>) 
          ClassUtils.getDeclaredFieldValue(superCls, this, "exceptionMappings");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Synchronized, so the check-and-put on the shared map runs one thread at a time.
   */
  @Override
  public synchronized void publishAuthenticationFailure(AuthenticationException exception, Authentication authentication) {
    // Keys are exact class names, so an unmapped subclass of a mapped exception gets the generic
    // event, not its parent's.
    String name = exception.getClass().getName();

    if (!exceptionMappings.containsKey(name)) {
      boolean doLog = LOG.isDebugEnabled();
    
      if (doLog) {
        LOG.debug("Auth exception \"" + name 
            + "\" is not mapped to an event. Adding mapping to "
            + AuthenticationFailureGenericEvent.CONSTRUCTOR.getName() + ".");
      }
      
      // After the first failure of a given type, later failures of that type skip this branch.
      exceptionMappings.put(name, AuthenticationFailureGenericEvent.CONSTRUCTOR);
      
      if (doLog) {
        LOG.debug("Exception mappings: " + exceptionMappings);
      }
    }
    super.publishAuthenticationFailure(exception, authentication);
  }
  
  /**
   * Errors from the publisher are logged, not thrown to the caller.
   */
  public void publishApplicationEvent(AbstractAuthenticationEvent event) {
    try {
      applicationEventPublisher.publishEvent(event);
    } catch (Exception e) {
      LOG.error("Could not publish application event " + event.toString(), e);
    }
  }
  
  @Override
  public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
    super.setApplicationEventPublisher(applicationEventPublisher);
    this.applicationEventPublisher = applicationEventPublisher;
  }
}

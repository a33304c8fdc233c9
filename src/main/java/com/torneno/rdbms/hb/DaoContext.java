package com.torneno.rdbms.hb;

import com.torneno.security.auth.SecurityContextProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.hibernate.SessionFactory;

/**
 * What every Hibernate DAO works with: the session factory, the provider of the current security
 * context, and the registry that maps a DAO interface to the implementation built over this
 * context.
 */
public class DaoContext {
  private final SessionFactory sessionFactory;
  private final SecurityContextProvider securityContextProvider;
  private final Map<Class<?>, Function<DaoContext, ?>> factories;
  private final Map<Class<?>, Object> daos = new ConcurrentHashMap<>();

  public DaoContext(SessionFactory sessionFactory, SecurityContextProvider securityContextProvider) {
    this(sessionFactory, securityContextProvider, new ConcurrentHashMap<>());
  }

  private DaoContext(SessionFactory sessionFactory, SecurityContextProvider securityContextProvider,
      Map<Class<?>, Function<DaoContext, ?>> factories) {
    this.sessionFactory = sessionFactory;
    this.securityContextProvider = securityContextProvider;
    this.factories = factories;
  }

  /**
   * Registers the implementation of a DAO interface, built on first use from this context.
   */
  public <D> DaoContext register(Class<D> daoInterface, Function<DaoContext, ? extends D> factory) {
    factories.put(daoInterface, factory);
    return this;
  }

  /**
   * The DAO registered for the interface, one instance per context.
   */
  public <D> D getDao(Class<D> daoInterface) {
    Object dao = daos.get(daoInterface);
    if (dao == null) {
      Function<DaoContext, ?> factory = factories.get(daoInterface);
      if (factory == null) {
        throw new IllegalArgumentException("No DAO is registered for " + daoInterface.getName());
      }
      dao = factory.apply(this);
      Object existing = daos.putIfAbsent(daoInterface, dao);
      if (existing != null) {
        dao = existing;
      }
    }
    return daoInterface.cast(dao);
  }

  /**
   * A context sharing the session factory and the registry, whose DAOs read the security context
   * from the given provider.
   */
  public DaoContext withSecurityContextProvider(SecurityContextProvider scp) {
    if (scp == null || scp == securityContextProvider) {
      return this;
    }
    return new DaoContext(sessionFactory, scp, factories);
  }

  public SessionFactory getSessionFactory() {
    return sessionFactory;
  }

  public SecurityContextProvider getSecurityContextProvider() {
    return securityContextProvider;
  }
}

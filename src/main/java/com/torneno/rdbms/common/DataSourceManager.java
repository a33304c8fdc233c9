package com.torneno.rdbms.common;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.security.auth.SecurityContextProvider;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * The database's DAOs and hand-run transactions. A transaction begun here is its own one: a
 * Spring-managed transaction already running on the thread is suspended until it ends, so services
 * that manage their own transactions can be called from @Transactional code. Only one hand-run
 * transaction is open per thread.
 */
public class DataSourceManager {
  private final DaoContext daoContext;
  private final PlatformTransactionManager transactionManager;
  private final ThreadLocal<TransactionStatus> current = new ThreadLocal<>();

  public DataSourceManager(DaoContext daoContext, PlatformTransactionManager transactionManager) {
    this.daoContext = daoContext;
    this.transactionManager = transactionManager;
  }

  /**
   * The DAO for the interface, reading the security context from the given provider.
   */
  public <D> D getDao(Class<D> daoInterface, SecurityContextProvider scp) {
    return daoContext.withSecurityContextProvider(scp).getDao(daoInterface);
  }

  /**
   * Begins a transaction; false (and nothing begun) when this thread already has one open here.
   */
  public boolean beginTransaction() {
    if (current.get() != null) {
      return false;
    }
    DefaultTransactionDefinition def = new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
    current.set(transactionManager.getTransaction(def));
    return true;
  }

  /**
   * Commits the open transaction; nothing when none is open.
   */
  public void commitTransaction() {
    TransactionStatus status = current.get();
    if (status == null) {
      return;
    }
    current.remove();
    transactionManager.commit(status);
  }

  /**
   * Rolls back the open transaction; nothing when none is open (e.g. after the commit).
   */
  public void rollbackTransaction() {
    TransactionStatus status = current.get();
    if (status == null) {
      return;
    }
    current.remove();
    transactionManager.rollback(status);
  }

}

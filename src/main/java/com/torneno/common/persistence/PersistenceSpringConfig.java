/*
 * Spring configuration that wires the persistence chain. The H2 connection pool feeds the
 * Hibernate session factory. The session factory feeds both the transaction manager and the
 * DaoContext, and those two together make the DataSourceManager. Spring fills each bean method's
 * parameters from the other beans by type, so the order of the methods does not matter. A new
 * entity needs an entry in ENTITIES to be mapped. If it has a DAO, it also needs a register call
 * in daoContext.
 */
package com.torneno.common.persistence;

import com.torneno.common.config.ConfigurationLoader;
import com.torneno.rdbms.common.DataSourceManager;
import com.torneno.rdbms.hb.DaoContext;
import com.torneno.security.auth.SecurityContextProviderSpringImpl;
import com.torneno.security.auth.oidc.persistence.entities.OidcSettingsCfg;
import com.torneno.security.auth.oidc.persistence.entities.OidcSettingsCfgDao;
import com.torneno.security.auth.oidc.persistence.entities.OidcSettingsCfgDaoHbImpl;
import com.torneno.security.auth.rememberme.RememberMeToken;
import com.torneno.security.auth.rememberme.RememberMeTokenDao;
import com.torneno.security.auth.rememberme.RememberMeTokenDaoHbImpl;
import com.torneno.security.external.ExternalSystem;
import com.torneno.security.external.SecuredAttribute;
import com.torneno.security.external.SystemSecuredValue;
import com.torneno.security.external.UserSecuredValue;
import com.torneno.security.external.service.impl.ExternalSystemDao;
import com.torneno.security.external.service.impl.ExternalSystemDaoJpaImpl;
import com.torneno.security.external.service.impl.SystemSecuredValueDao;
import com.torneno.security.external.service.impl.SystemSecuredValueDaoJpaImpl;
import com.torneno.security.external.service.impl.UserSecuredValueDao;
import com.torneno.security.external.service.impl.UserSecuredValueDaoJpaImpl;
import com.torneno.security.ssl.CertificateData;
import com.torneno.security.ssl.CertificateDataDao;
import com.torneno.security.ssl.CertificateDataDaoImpl;
import com.torneno.security.user.FollowerCfg;
import com.torneno.security.user.Group;
import com.torneno.security.user.GroupLandingPage;
import com.torneno.security.user.RecordFollowerCfg;
import com.torneno.security.user.User;
import com.torneno.security.user.persistence.FollowerCfgDao;
import com.torneno.security.user.persistence.GroupDao;
import com.torneno.security.user.persistence.GroupLandingPageDao;
import com.torneno.security.user.persistence.RecordFollowerCfgDao;
import com.torneno.security.user.persistence.UserDao;
import com.torneno.security.user.persistence.hb.FollowerCfgDaoHbImpl;
import com.torneno.security.user.persistence.hb.GroupDaoHbImpl;
import com.torneno.security.user.persistence.hb.GroupLandingPageDaoHbImpl;
import com.torneno.security.user.persistence.hb.RecordFollowerCfgDaoHbImpl;
import com.torneno.security.user.persistence.hb.UserDaoHbImpl;

import java.io.File;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.h2.jdbcx.JdbcConnectionPool;
import org.hibernate.SessionFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBean;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * The one database: an H2 file database in the data folder ({@code <home>/data/security}), one
 * Hibernate SessionFactory mapping every entity (the schema is created and updated from the
 * mappings), Spring's HibernateTransactionManager for {@code @Transactional}, the DaoContext that
 * every DAO works with (its registry knows each DAO interface of the project), and the
 * DataSourceManager of the hand-run transactions.
 */
@Configuration
@EnableTransactionManagement
public class PersistenceSpringConfig {
  private static final Logger LOG = Logger.getLogger(PersistenceSpringConfig.class);

  /** Every mapped entity. */
  static final Class<?>[] ENTITIES = {
      User.class, Group.class, FollowerCfg.class, RecordFollowerCfg.class, GroupLandingPage.class,
      RememberMeToken.class, CertificateData.class,
      ExternalSystem.class, SecuredAttribute.class, SystemSecuredValue.class, UserSecuredValue.class,
      OidcSettingsCfg.class
  };

  /**
   * When the Spring context shuts down, dispose closes the connections the pool holds.
   */
  @Bean(destroyMethod = "dispose")
  public JdbcConnectionPool dataSource() {
    File dataFolder = ConfigurationLoader.getDataDirectory();
    // The result of mkdirs is ignored, so a folder that cannot be created only shows up as a
    // failure when H2 opens the file.
    dataFolder.mkdirs();
    // AUTO_SERVER: another process (e.g. the example) may open the database while the program runs
    String url = "jdbc:h2:file:" + new File(dataFolder, "security").getAbsolutePath() + ";AUTO_SERVER=TRUE";
    LOG.info("Database: " + url);
    // If the database files do not exist yet, H2 creates them on the first connection.
    return JdbcConnectionPool.create(url, "sa", "");
  }

  /**
   * Spring unwraps this factory bean into a SessionFactory, which is what the transactionManager
   * and daoContext parameters receive.
   */
  @Bean
  public LocalSessionFactoryBean sessionFactory(DataSource dataSource) {
    LocalSessionFactoryBean factory = new LocalSessionFactoryBean();
    // The pool bean fills this parameter because JdbcConnectionPool implements DataSource.
    factory.setDataSource(dataSource);
    // Only the classes in ENTITIES are mapped; an entity left out of the array gets no table and
    // cannot be loaded through this factory.
    factory.setAnnotatedClasses(ENTITIES);
    Properties props = new Properties();
    props.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
    // At startup, update adds missing tables and columns but does not drop existing ones, so
    // renamed or removed fields leave their old columns behind.
    props.setProperty("hibernate.hbm2ddl.auto", "update");
    factory.setHibernateProperties(props);
    return factory;
  }

  @Bean
  public HibernateTransactionManager transactionManager(SessionFactory sessionFactory) {
    // This manager binds a Hibernate session from this factory to each @Transactional call.
    return new HibernateTransactionManager(sessionFactory);
  }

  @Bean
  public DaoContext daoContext(SessionFactory sessionFactory) {
    // Each register call pairs a DAO interface with a constructor reference. register returns the
    // context, so the whole chain is the bean.
    return new DaoContext(sessionFactory, new SecurityContextProviderSpringImpl())
        .register(UserDao.class, UserDaoHbImpl::new)
        .register(GroupDao.class, GroupDaoHbImpl::new)
        .register(FollowerCfgDao.class, FollowerCfgDaoHbImpl::new)
        .register(RecordFollowerCfgDao.class, RecordFollowerCfgDaoHbImpl::new)
        .register(GroupLandingPageDao.class, GroupLandingPageDaoHbImpl::new)
        .register(RememberMeTokenDao.class, RememberMeTokenDaoHbImpl::new)
        .register(CertificateDataDao.class, CertificateDataDaoImpl::new)
        .register(ExternalSystemDao.class, ExternalSystemDaoJpaImpl::new)
        .register(SystemSecuredValueDao.class, SystemSecuredValueDaoJpaImpl::new)
        .register(UserSecuredValueDao.class, UserSecuredValueDaoJpaImpl::new)
        .register(OidcSettingsCfgDao.class, OidcSettingsCfgDaoHbImpl::new);
  }

  @Bean
  public DataSourceManager dataSourceManager(DaoContext daoContext, PlatformTransactionManager transactionManager) {
    return new DataSourceManager(daoContext, transactionManager);
  }
}

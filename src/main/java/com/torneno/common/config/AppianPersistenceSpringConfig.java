/*
 * Exposes ten DAO classes as Spring beans by asking the injected DaoContext for each one, with no
 * other setup. Every method takes the same DaoContext from the imported PersistenceSpringConfig,
 * so adding a DAO here means adding one more method of the same shape.
 */
package com.torneno.common.config;

import com.torneno.common.persistence.PersistenceSpringConfig;
import com.torneno.rdbms.hb.DaoContext;
import com.torneno.security.auth.rememberme.RememberMeTokenDao;
import com.torneno.security.external.service.impl.ExternalSystemDao;
import com.torneno.security.external.service.impl.SystemSecuredValueDao;
import com.torneno.security.external.service.impl.UserSecuredValueDao;
import com.torneno.security.ssl.CertificateDataDao;
import com.torneno.security.user.persistence.FollowerCfgDao;
import com.torneno.security.user.persistence.GroupDao;
import com.torneno.security.user.persistence.GroupLandingPageDao;
import com.torneno.security.user.persistence.RecordFollowerCfgDao;
import com.torneno.security.user.persistence.UserDao;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The DAO beans the configurations inject, over the database of {@link PersistenceSpringConfig}.
 * Each bean is the DaoContext's own instance, so a DAO looked up through getDao is the same one.
 * (The OIDC settings DAO is made by OidcConfigurationPersistenceSpringConfig itself.)
 */
@Configuration
@Import(PersistenceSpringConfig.class)
public class AppianPersistenceSpringConfig {

  /**
   * Spring names each bean after its method (userDao, groupDao and so on), so other configurations
   * can inject these by name as well as by type.
   */
  @Bean
  public UserDao userDao(DaoContext daoContext) {
    return daoContext.getDao(UserDao.class);
  }

  @Bean
  public GroupDao groupDao(DaoContext daoContext) {
    return daoContext.getDao(GroupDao.class);
  }

  @Bean
  public FollowerCfgDao followerCfgDao(DaoContext daoContext) {
    return daoContext.getDao(FollowerCfgDao.class);
  }

  @Bean
  public RecordFollowerCfgDao recordFollowerCfgDao(DaoContext daoContext) {
    return daoContext.getDao(RecordFollowerCfgDao.class);
  }

  @Bean
  public GroupLandingPageDao groupLandingPageDao(DaoContext daoContext) {
    return daoContext.getDao(GroupLandingPageDao.class);
  }

  /**
   * Each DAO type appears only once here; a second bean of the same type would make type-based
   * injection of it ambiguous and fail at start.
   */
  @Bean
  public RememberMeTokenDao rememberMeTokenDao(DaoContext daoContext) {
    return daoContext.getDao(RememberMeTokenDao.class);
  }

  @Bean
  public CertificateDataDao certificateDataDao(DaoContext daoContext) {
    return daoContext.getDao(CertificateDataDao.class);
  }

  /**
   * The next three DAOs hold external-system records and the system-wide and per-user secured
   * values, which are the rows that the key store's credential keys encrypt.
   */
  @Bean
  public ExternalSystemDao externalSystemDao(DaoContext daoContext) {
    return daoContext.getDao(ExternalSystemDao.class);
  }

  @Bean
  public SystemSecuredValueDao systemSecuredValueDao(DaoContext daoContext) {
    return daoContext.getDao(SystemSecuredValueDao.class);
  }

  @Bean
  public UserSecuredValueDao userSecuredValueDao(DaoContext daoContext) {
    return daoContext.getDao(UserSecuredValueDao.class);
  }
}

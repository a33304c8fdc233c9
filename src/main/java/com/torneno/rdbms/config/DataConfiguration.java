package com.torneno.rdbms.config;

import com.torneno.common.config.AbstractConfiguration;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.rdbms.common.DataSourceManager;

/** Settings of the database (namespace {@code conf.data}) and access to the primary data source. */
public class DataConfiguration extends AbstractConfiguration {
  public static final String NAMESPACE = "conf.data";

  public DataConfiguration() {
    super(NAMESPACE, true);
  }

  /** The manager of the primary database: the {@link DataSourceManager} bean of the running context. */
  public DataSourceManager getPrimaryDataSourceManager() {
    return ApplicationContextHolder.getBean(DataSourceManager.class);
  }
}

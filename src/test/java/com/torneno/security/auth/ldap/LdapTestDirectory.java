package com.torneno.security.auth.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

import java.io.InputStream;

/**
 * The LDAP directory of tests and runs: ldap/directory.ldif served by UnboundID's in-memory server,
 * with an administrator for binding as the bind DN. {@link #main} serves it on port 10389 (or the
 * one given) until the process is stopped.
 */
public final class LdapTestDirectory {
  public static final String BASE_DN = "dc=example,dc=com";
  public static final String ADMIN_DN = "cn=Directory Manager";
  public static final String ADMIN_PASSWORD = "directory-secret";

  private LdapTestDirectory() {
  }

  /** Starts the directory on the port (0: any free one). */
  public static InMemoryDirectoryServer start(int port) throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
    config.addAdditionalBindCredentials(ADMIN_DN, ADMIN_PASSWORD);
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", port));
    InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
    try (InputStream ldif = LdapTestDirectory.class.getResourceAsStream("/ldap/directory.ldif")) {
      server.importFromLDIF(true, new LDIFReader(ldif));
    }
    server.startListening();
    return server;
  }

  public static String url(InMemoryDirectoryServer server) {
    return "ldap://localhost:" + server.getListenPort() + "/" + BASE_DN;
  }

  public static void main(String[] args) throws Exception {
    InMemoryDirectoryServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 10389);
    System.out.println("LDAP directory at " + url(server) + " (users alice/alice-secret, bob/bob-secret)");
    Thread.currentThread().join();
  }
}

package com.torneno.start;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.config.ConfigurationLoader;
import com.torneno.common.web.ThreadLocalRequest;
import com.torneno.security.auth.oidc.test.OidcTestServlet;
import com.torneno.security.auth.saml.SamlLogoutServlet;
import com.torneno.security.auth.saml.SamlTestServlet;
import com.torneno.security.auth.logging.AuthenticationLoggingFilter;
import com.torneno.security.cors.CorsFilter;
import com.torneno.security.cors.CorsServlet;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.SamlConfiguration;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Collections;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.SessionTrackingMode;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionServlet;
import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.jsp.JettyJspServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ErrorPageErrorHandler;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.security.web.session.HttpSessionEventPublisher;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.filter.DelegatingFilterProxy;

/**
 * Starts the program: an embedded Jetty on the port and under the context path of the settings
 * ({@link SuiteConfiguration}, {@code conf.suite}), with the Spring context of
 * {@link RootSpringConfig}, the security filter chain in front of every request, and the JSP views
 * shipped in the classpath folder {@code webapp}.
 */
public final class SecurityServer {
  static {
    // log4j.properties puts the audit CSVs under the property security.home: give it the home the
    // settings use (SECURITY_HOME or ./home when the property is unset) before log4j starts.
    System.setProperty(ConfigurationLoader.HOME_PROPERTY, ConfigurationLoader.getHomeDirectory().getPath());
  }

  private static final Logger LOG = Logger.getLogger(SecurityServer.class);
  private static final String VIEWS = "webapp/";

  private final Server server;
  private final String contextPath;

  private SecurityServer(Server server, String contextPath) {
    this.server = server;
    this.contextPath = contextPath;
  }

  public static void main(String[] args) throws Exception {
    SecurityServer started = start(ConfigurationFactory.getConfiguration(SuiteConfiguration.class).getPort());
    started.server.join();
  }

  /**
   * Starts the server; port 0 takes a free port (see {@link #getPort()}).
   */
  public static SecurityServer start(int port) throws Exception {
    String contextPath = "/" + ConfigurationFactory.getConfiguration(SuiteConfiguration.class).getContextPath();
    URL views = SecurityServer.class.getClassLoader().getResource(VIEWS);
    if (views == null) {
      throw new IllegalStateException("The views folder " + VIEWS + " is not on the classpath");
    }

    Server server = new Server(port);
    ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
    handler.setContextPath(contextPath);
    // Jasper compiles the JSPs against the classes of the context's class loader
    handler.setClassLoader(new URLClassLoader(new URL[0], SecurityServer.class.getClassLoader()));
    handler.setResourceBase(views.toExternalForm());
    handler.setWelcomeFiles(new String[] {"index.jsp"});
    handler.getSessionHandler().setSessionTrackingModes(EnumSet.of(SessionTrackingMode.COOKIE));
    // Sessions end after 30 minutes without a request (the concurrent-session limit counts the
    // sessions active within this time)
    handler.getSessionHandler().setMaxInactiveInterval(30 * 60);

    // JSP support
    File scratch = Files.createTempDirectory("security-jsp").toFile();
    handler.setAttribute("javax.servlet.context.tempdir", scratch);
    handler.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
    // The views use no tag libraries: no scan of the jars for them
    handler.setAttribute("org.eclipse.jetty.tlds", Collections.<URL>emptyList());
    handler.addBean(new ServletContextHandler.Initializer(handler, new JettyJasperInitializer()));
    ServletHolder jsp = new ServletHolder("jsp", JettyJspServlet.class);
    jsp.setInitOrder(0);
    jsp.setInitParameter("fork", "false");
    jsp.setInitParameter("compilerSourceVM", "1.8");
    jsp.setInitParameter("compilerTargetVM", "1.8");
    handler.addServlet(jsp, "*.jsp");
    // SAML single logout: LogoutRequests and LogoutResponses of the identity provider
    handler.addServlet(new ServletHolder("samlLogout", SamlLogoutServlet.class), SamlLogoutServlet.SAML_LOGOUT_CONSUMER_ENDPOINT);
    // The administrator's test of the SAML test settings: where the identity provider posts its Response
    handler.addServlet(new ServletHolder("samlTest", SamlTestServlet.class), SamlConfiguration.ASSERTION_CONSUMER_PATH);
    // OIDC settings test: the start URL and the provider's callback for a signed-in user (the OIDC
    // filter answers the callback of a user who is signing in)
    ServletHolder oidcTest = new ServletHolder("oidcTest", OidcTestServlet.class);
    handler.addServlet(oidcTest, "/oidc/test");
    handler.addServlet(oidcTest, "/oidc/callback");
    ServletHolder files = new ServletHolder("default", DefaultServlet.class);
    files.setInitParameter("dirAllowed", "false");
    handler.addServlet(files, "/");
    // Struts 1 actions (the Forbidden page); its web.xml and struts-config.xml sit in WEB-INF
    ServletHolder struts = new ServletHolder("action", ActionServlet.class);
    struts.setInitOrder(1);
    handler.addServlet(struts, "*.do");
    handler.setProtectedTargets(new String[] {"/WEB-INF", "/META-INF"});
    ErrorPageErrorHandler errors = new ErrorPageErrorHandler();
    errors.addErrorPage(HttpServletResponse.SC_FORBIDDEN, "/authz/forbidden.jsp");
    handler.setErrorHandler(errors);

    // Spring context, security chain, session events
    AnnotationConfigWebApplicationContext spring = new AnnotationConfigWebApplicationContext();
    spring.register(RootSpringConfig.class);
    ApplicationContextHolder.setContext(spring);
    handler.addEventListener(new ContextLoaderListener(spring));
    handler.addEventListener(new HttpSessionEventPublisher());
    // The request of the thread, for the code that reads it outside the servlet API (OIDC test state)
    handler.addFilter(new FilterHolder(new ThreadLocalRequest()), "/*", EnumSet.of(DispatcherType.REQUEST));
    // A container filter, so that its init() runs (it fetches the remember-me token service)
    handler.addFilter(new FilterHolder(new AuthenticationLoggingFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
    // CORS check in front of the security chain (it also answers /cors/refresh)
    handler.addFilter(new FilterHolder(CorsFilter.class), "/*", EnumSet.of(DispatcherType.REQUEST));
    handler.addFilter(new FilterHolder(new DelegatingFilterProxy("springSecurityFilterChain")), "/*",
        EnumSet.of(DispatcherType.REQUEST));
    // Embedded interface session script (/cors) and page (/cors/wc)
    ServletHolder cors = new ServletHolder("cors", CorsServlet.class);
    handler.addServlet(cors, "/cors");
    handler.addServlet(cors, "/cors/wc");

    server.setHandler(handler);
    server.setStopAtShutdown(true);
    try {
      server.start();
    } catch (Exception e) {
      server.stop();
      throw e;
    }
    if (!handler.isAvailable()) {
      server.stop();
      throw new IllegalStateException("The web application did not start (see the log)");
    }
    SecurityServer started = new SecurityServer(server, contextPath);
    LOG.info("Started on port " + started.getPort() + " under " + contextPath);
    return started;
  }

  public int getPort() {
    return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  public String getContextPath() {
    return contextPath;
  }

  public void stop() throws Exception {
    server.stop();
  }
}

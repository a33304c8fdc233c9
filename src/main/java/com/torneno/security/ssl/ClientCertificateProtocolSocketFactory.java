/*
 * Supplies commons-httpclient with SSL sockets that present client certificates from
 * KeyStoreManager. init registers this factory for the https scheme on port 443. Each createSocket
 * call gets a shared SSLContext from getOrCreateSslContext. That context is rebuilt whenever
 * ClientCertificateService reports its client certificate cache invalid, using double-checked
 * locking on sslContextLock over the volatile sslContext field.
 */
package com.torneno.security.ssl;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.annotation.PostConstruct;
import javax.net.ssl.SSLContext;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.log4j.Logger;

public class ClientCertificateProtocolSocketFactory implements ProtocolSocketFactory {

  private static final Logger LOG = Logger.getLogger(ClientCertificateProtocolSocketFactory.class);

  private final KeyStoreManager keyStoreManager;
  private final ClientCertificateService clientCertService;

  /**
   * Declared volatile so that the unsynchronized first read sees a context another thread has
   * fully published.
   */
  private volatile SSLContext sslContext;
  private Object sslContextLock = new Object();

  public ClientCertificateProtocolSocketFactory(KeyStoreManager keyStoreManager, ClientCertificateService clientCertService) {
    Preconditions.checkNotNull(keyStoreManager);
    this.keyStoreManager = keyStoreManager;
    this.clientCertService = clientCertService;
  }

  @PostConstruct
  public void init() throws NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException, KeyStoreException {
    // Protocol.registerProtocol is static, so this replaces any earlier https registration for
    // every later httpclient connection in the process.
    Protocol protocol = new Protocol("https", (ProtocolSocketFactory) this, 443);
    Protocol.registerProtocol("https", protocol);
  }

  @Override
  public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException, UnknownHostException, ConnectTimeoutException {
    // Zero, used when params is null, makes Socket.connect wait with no timeout.
    int timeout = 0;
    if (params != null) {
      timeout = params.getConnectionTimeout();
    }
    // A null localAddress gives the wildcard address, and a localPort of 0 gives an ephemeral
    // port.
    SocketAddress localaddr = new InetSocketAddress(localAddress, localPort);
    SocketAddress remoteaddr = new InetSocketAddress(host, port);
    SSLContext sslContext = getOrCreateSslContext();
    // The socket is created unconnected so that it can be bound locally and then connected with
    // the timeout.
    Socket socket = sslContext.getSocketFactory().createSocket();
    LOG.debug(String.format("Binding locally to [localaddr=%s]", localaddr));
    socket.bind(localaddr);
    LOG.debug(String.format("Connecting to [remoteaddr:%s, timeout:%d]", remoteaddr, timeout));
    socket.connect(remoteaddr, timeout);
    LOG.debug(String.format("Connected socket [%s]", socket));
    return socket;
  }

  @Override
  public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException, UnknownHostException {
    return createSocket(host, port, localAddress, localPort, null);
  }

  @Override
  public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
    LOG.debug(String.format("Connecting to [host=%s, port=%d]", host, port));
    // This overload has no connect timeout and no local binding.
    return getOrCreateSslContext().getSocketFactory().createSocket(host, port);
  }

  public SSLContext getOrCreateSslContext() {
    SSLContext context = sslContext;
    // The first check avoids locking when a context exists and the cache is valid. The second
    // check, under the lock, stops threads that were waiting from rebuilding the context again.
    if (!clientCertService.isClientCertCacheValid() || context == null) {
      synchronized (sslContextLock) {
        context = sslContext;
        if (!clientCertService.isClientCertCacheValid() || context == null) {
          // The old context is dropped and the cache marked valid before the new context is built,
          // so a change made while building leaves it invalid and other threads wait for the new
          // context. If createSslContext throws, the context stays null and the next call retries.
          sslContext = null;
          clientCertService.setClientCertCacheToValid();
          context = createSslContext();
          sslContext = context;
        }
      }
    }
    return context;
  }

  public SSLContext createSslContext() {
    try {
      LOG.debug("Creating new SSL context");
      // Each rebuild fetches key managers from keyStoreManager again, so changed client
      // certificates take effect in the new context.
      SSLContext localSslContext = SSLContext.getInstance("SSL");
      LOG.debug("Initializing new SSL context.");
      // null trust managers and random source fall back to the platform defaults
      localSslContext.init(keyStoreManager.getKeyManagers(), /* TrustManager[] = */null, /* SecureRandom = */null);
      return localSslContext;
    } catch (NoSuchAlgorithmException | KeyManagementException e) {
      // Only these two checked exceptions are wrapped; runtime exceptions pass through unchanged.
      throw new IllegalStateException("Failed to create SSL context.", e);
    }
  };
}

package com.torneno.security.auth.oidc;

import com.torneno.security.auth.oidc.persistence.service.OidcSettingsService;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.oauth2.client.oidc.authentication.OidcIdTokenDecoderFactory;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.JwtDecoderFactory;

/**
 * Keeps one base decoder factory per friendly name and replaces it once the stored settings are
 * newer than the cached entry. This stops a decoder built from old settings from being reused.
 */
public class AppianOidcIdTokenDecoderFactory implements JwtDecoderFactory<ClientRegistration> {

  private static final Logger LOG = LoggerFactory.getLogger(AppianOidcIdTokenDecoderFactory.class);

  private final OidcSettingsService oidcSettingsService;
  /**
   * Each value pairs a factory with the time, in milliseconds, at which it was created.
   */
  private final ConcurrentHashMap<String, Pair<JwtDecoderFactory<ClientRegistration>, Long>> factoryMap = new ConcurrentHashMap<>();
  /**
   * Both suppliers can be replaced through the package-private setters below.
   */
  private Supplier<Long> currentTimeInMillisSupplier;
  private Supplier<JwtDecoderFactory<ClientRegistration>> baseFactorySupplier;

  public AppianOidcIdTokenDecoderFactory(OidcSettingsService oidcSettingsService) {
    this.oidcSettingsService = oidcSettingsService;
    this.currentTimeInMillisSupplier = System::currentTimeMillis;
    this.baseFactorySupplier = OidcIdTokenDecoderFactory::new;
  }

  @Override
  public JwtDecoder createDecoder(ClientRegistration clientRegistration) {
    Optional<Long> lastUpdatedOpt = oidcSettingsService.getOidcSettingsLastUpdatedByFriendlyName(clientRegistration.getRegistrationId());
    JwtDecoderFactory<ClientRegistration> oidcIdTokenDecoderFactory;
    if (lastUpdatedOpt.isPresent()) {
      oidcIdTokenDecoderFactory = getOidcIdTokenDecoderFactory(clientRegistration.getRegistrationId(), lastUpdatedOpt.get());
    } else {
      // With no last-updated timestamp, a fresh factory is built for each call and nothing is
      // cached.
      oidcIdTokenDecoderFactory = baseFactorySupplier.get();
    }
    return oidcIdTokenDecoderFactory.createDecoder(clientRegistration);
  }


  /**
   * Returns oidcIdTokenDecoderFactory corresponding to the friendlyName.
   * If it exists and is up-to-date it returns the oidcIdTokenDecoderFactory from local cache.
   * If it does not exist or is out-of-date, a new oidcIdTokenDecoderFactory is created. This new oidcIdTokenDecoderFactory gets cached for future use.
   * @param friendlyName Friendly name of the OIDC provider for which oidcIdTokenDecoderFactory is desired.
   * @param settingsLastUpdated Last Updated timestamp for the OIDC provider settings specified by friendlyName.
   */
  private JwtDecoderFactory<ClientRegistration> getOidcIdTokenDecoderFactory(String friendlyName, long settingsLastUpdated) {
    // The time is read once, so a new entry and its replacement carry the same stamp within one
    // call.
    long currentTime = currentTimeInMillisSupplier.get();
    Pair<JwtDecoderFactory<ClientRegistration>, Long> factoryEntry = factoryMap.computeIfAbsent(friendlyName, key -> {
      LOG.debug("Initializing new JWT Decoder for {} the first time.", friendlyName);
      return Pair.of(baseFactorySupplier.get(), currentTime);
    });
    // An entry is stale only if it was created before the update. For example, cached at 1000 and
    // updated at 1500 means it is replaced; equal values keep it. If the settings time is ahead of
    // this clock, every call rebuilds it.
    if (factoryEntry.getRight() < settingsLastUpdated) {
      // If existing Factory is out-of-date, create a new one to replace it in the map.
      factoryEntry = factoryMap.computeIfPresent(friendlyName, (key, value) -> {
        LOG.debug("Initializing new JWT Decoder for {} since previous was initialized at {} and settings was updated at {}.", friendlyName, value.getRight(),
            settingsLastUpdated);
        return Pair.of(baseFactorySupplier.get(), currentTime);
      });
    }
    return factoryEntry.getLeft();
  }

  void setCurrentTimeInMillisSupplier(Supplier<Long> currentTimeInMillisSupplier) {
    this.currentTimeInMillisSupplier = currentTimeInMillisSupplier;
  }

  void setBaseFactorySupplier(Supplier<JwtDecoderFactory<ClientRegistration>> baseFactorySupplier) {
    this.baseFactorySupplier = baseFactorySupplier;
  }

}

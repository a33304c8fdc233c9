package com.torneno.security.auth.mfa;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

/**
 * Allows at most {@link MfaConf#getMaxAllowedCodeSendCount()} code sends per user within a sliding
 * window of {@link MfaConf#getCodeSendRateLimitingTimeWindowInMins()} minutes. The send times are
 * kept in a cache whose entries expire once a whole window has passed without a send.
 */
public class CacheBackedMfaCodeSendRateLimitCheck implements MfaCodeSendRateLimitCheck {

  private final MfaConf mfaConf;
  private final Cache<String, Deque<Long>> sendTimes;

  public CacheBackedMfaCodeSendRateLimitCheck(MfaConf mfaConf) {
    this.mfaConf = mfaConf;
    this.sendTimes = CacheBuilder.newBuilder()
        .expireAfterWrite(mfaConf.getCodeSendRateLimitingTimeWindowInMins(), TimeUnit.MINUTES)
        .build();
  }

  @Override
  public boolean trackCodeSendIfAllowed(String userUuid) {
    long now = System.currentTimeMillis();
    long windowStart = now - TimeUnit.MINUTES.toMillis(mfaConf.getCodeSendRateLimitingTimeWindowInMins());
    Deque<Long> times = sendTimes.asMap().computeIfAbsent(userUuid, k -> new ArrayDeque<>());
    synchronized (times) {
      while (!times.isEmpty() && times.peekFirst() <= windowStart) {
        times.pollFirst();
      }
      if (times.size() >= mfaConf.getMaxAllowedCodeSendCount()) {
        return false;
      }
      times.addLast(now);
      sendTimes.put(userUuid, times);
      return true;
    }
  }

  @Override
  public void reset(String userUuid) {
    sendTimes.invalidate(userUuid);
  }
}

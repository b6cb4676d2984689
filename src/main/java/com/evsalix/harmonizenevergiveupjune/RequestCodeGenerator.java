package com.evsalix.harmonizenevergiveupjune;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, distinct within the process.
 */
final class RequestCodeGenerator {
  private static final AtomicInteger lastCode = new AtomicInteger(1000);

  private RequestCodeGenerator() {
  }

  static int next() {
    return lastCode.incrementAndGet();
  }
}

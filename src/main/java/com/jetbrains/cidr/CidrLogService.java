package com.jetbrains.cidr;

import com.intellij.openapi.diagnostic.Logger;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * The log of the C/C++ support's services.
 */
public final class CidrLogService {
  public static final Logger LOG = Logger.getInstance("#com.jetbrains.cidr");

  private CidrLogService() {
  }

  private static final Set<String> ourLoggedOnce = ConcurrentHashMap.newKeySet();
  /** Logs the message to the C/C++ log the first time it comes; later repeats are dropped. */
  public static void logOnce(Level level, String message, Throwable t) {
    logOnce(LOG, level, message, t);
  }
  /** Logs the message to the given log the first time it comes; later repeats are dropped. */
  public static void logOnce(Logger log, Level level, String message, Throwable t) {
    if (!ourLoggedOnce.add(String.valueOf(message))) return;
    if (level.intValue() >= Level.SEVERE.intValue()) {
      log.error(message, t);
    }
    else if (level.intValue() >= Level.WARNING.intValue()) {
      log.warn(message, t);
    }
    else {
      log.info(message, t);
    }
  }
}

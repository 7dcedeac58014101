package com.jetbrains.gsa.others;

/**
 * An error of the generator: an unreadable directory or file, or a grammar rule it cannot use.
 */
public class GSAException extends Exception {
  public GSAException(String message) {
    super(message);
  }

  public GSAException(String message, Throwable cause) {
    super(message, cause);
  }
}

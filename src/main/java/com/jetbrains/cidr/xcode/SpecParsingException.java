package com.jetbrains.cidr.xcode;

/**
 * Thrown when a specification file cannot be parsed at all.
 */
public class SpecParsingException extends InvalidSpecException {
  public SpecParsingException(String message) {
    super(message);
  }

  public SpecParsingException(Throwable cause) {
    super(cause);
  }
}

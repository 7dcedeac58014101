package com.jetbrains.cidr.xcode;

import org.jetbrains.annotations.NotNull;

/**
 * Thrown when a specification file (plist, pbxproj, xcspec) has content the model cannot use. Unchecked: callers
 * catch it beside IOException (e.g. {@code catch (InvalidSpecException | IOException e)}) or let it pass.
 */
public class InvalidSpecException extends RuntimeException {
  public InvalidSpecException(String message) {
    super(message);
  }

  public InvalidSpecException(Throwable cause) {
    super(cause);
  }

  public InvalidSpecException(String message, Throwable cause) {
    super(message, cause);
  }

  @NotNull
  public static InvalidSpecException unexpectedPListFormat(@NotNull Object spec) {
    return new InvalidSpecException("Unexpected plist format: " + spec);
  }
}

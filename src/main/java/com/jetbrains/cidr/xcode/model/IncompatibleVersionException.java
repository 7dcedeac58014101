package com.jetbrains.cidr.xcode.model;

/**
 * A project or workspace file written in a format version that is not supported.
 */
public class IncompatibleVersionException extends Exception {
  public IncompatibleVersionException(String message) {
    super(message);
  }
}

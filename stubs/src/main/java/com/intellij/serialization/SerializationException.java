// Stand-in for the host platform's SerializationException: a settings element could not be read into a bean.
package com.intellij.serialization;

public class SerializationException extends RuntimeException {
  public SerializationException(String message) {
    super(message);
  }

  public SerializationException(String message, Throwable cause) {
    super(message, cause);
  }
}

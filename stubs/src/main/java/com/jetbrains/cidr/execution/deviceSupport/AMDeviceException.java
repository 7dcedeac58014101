// Stand-in for the product's AMDeviceException: a failure reported while talking to an Apple device.
package com.jetbrains.cidr.execution.deviceSupport;

public class AMDeviceException extends com.intellij.execution.ExecutionException {
  public AMDeviceException(String message) {
    super(message);
  }

  public AMDeviceException(String message, Throwable cause) {
    super(message, cause);
  }
}

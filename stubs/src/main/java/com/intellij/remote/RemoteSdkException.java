// Stand-in for the host platform's RemoteSdkException: a failure reaching or using a remote host.
package com.intellij.remote;

public class RemoteSdkException extends com.intellij.execution.ExecutionException {
  public RemoteSdkException(String message) {
    super(message);
  }

  public RemoteSdkException(String message, Throwable cause) {
    super(message, cause);
  }
}

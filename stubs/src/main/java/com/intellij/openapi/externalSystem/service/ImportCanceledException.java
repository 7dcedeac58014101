// Stand-in for the host platform's ImportCanceledException: thrown when a project import is cancelled.
package com.intellij.openapi.externalSystem.service;

public class ImportCanceledException extends RuntimeException {
  public ImportCanceledException() {
  }

  public ImportCanceledException(String message) {
    super(message);
  }
}

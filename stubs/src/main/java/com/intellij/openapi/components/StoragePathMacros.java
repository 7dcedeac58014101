// Stand-in for the host platform's StoragePathMacros: names of the standard storage files.
package com.intellij.openapi.components;

public final class StoragePathMacros {
  public static final String WORKSPACE_FILE = "$WORKSPACE_FILE$";
  public static final String NON_ROAMABLE_FILE = "other.xml";
  public static final String CACHE_FILE = "$CACHE_FILE$";

  private StoragePathMacros() {
  }
}

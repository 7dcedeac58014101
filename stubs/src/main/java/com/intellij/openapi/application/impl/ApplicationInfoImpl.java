// Stand-in for the host platform's ApplicationInfoImpl: the product version, here taken from the plug-in jar's implementation version.
package com.intellij.openapi.application.impl;

import com.intellij.openapi.application.ex.ApplicationInfoEx;
import org.jetbrains.annotations.NotNull;

public class ApplicationInfoImpl extends ApplicationInfoEx {
  private static volatile ApplicationInfoImpl ourShadowInstance;

  private final String myMajorVersion;
  private final String myMinorVersion;

  public ApplicationInfoImpl(@NotNull String majorVersion, @NotNull String minorVersion) {
    myMajorVersion = majorVersion;
    myMinorVersion = minorVersion;
  }

  public static @NotNull ApplicationInfoImpl getShadowInstance() {
    if (ourShadowInstance == null) {
      // The platform reads both parts from its application info descriptor; here they are the
      // first two dot-separated parts of the jar's implementation version, so "3.4.1" gives "3"
      // and "4".
      String version = ApplicationInfoImpl.class.getPackage().getImplementationVersion();
      String[] parts = version == null ? new String[0] : version.split("\\.");
      ourShadowInstance = new ApplicationInfoImpl(parts.length > 0 ? parts[0] : "", parts.length > 1 ? parts[1] : "");
    }
    return ourShadowInstance;
  }

  public static @NotNull ApplicationInfoImpl getInstance() {
    return getShadowInstance();
  }

  /** The build of the product: its version, SNAPSHOT when the jar names none. */
  public @NotNull com.intellij.openapi.util.BuildNumber getBuild() {
    String version = ApplicationInfoImpl.class.getPackage().getImplementationVersion();
    return com.intellij.openapi.util.BuildNumber.fromString(version != null ? version : "SNAPSHOT");
  }

  @Override
  public @NotNull String getMajorVersion() {
    return myMajorVersion;
  }

  @Override
  public @NotNull String getMinorVersion() {
    return myMinorVersion;
  }
}

/*
 * Returns the fixed classpath storage ID "AppCode" by overriding getID of the inherited CIDR
 * classpath storage provider.
 */
package com.jetbrains.cidr.xcode.model;

import com.jetbrains.cidr.project.CidrClasspathStorageProvider;

import org.jetbrains.annotations.NotNull;

@Deprecated
public class AppCodeClasspathStorageProvider extends CidrClasspathStorageProvider {
  public static final String ID = "AppCode";

  @NotNull
  @Override
  public String getID() {
    return ID;
  }
}

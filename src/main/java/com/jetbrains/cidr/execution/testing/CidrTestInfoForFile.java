package com.jetbrains.cidr.execution.testing;

import com.intellij.openapi.util.UserDataHolderBase;

import org.jetbrains.annotations.NotNull;

/**
 * What a test framework found in one file at one version of it. Frameworks keep their test objects
 * in its user data.
 */
public class CidrTestInfoForFile extends UserDataHolderBase {
  public static final CidrTestInfoForFile EMPTY_FILE_INFO = new CidrTestInfoForFile(-1, CidrTestFrameworkVersion.NOT_AVAILABLE);

  private final long myFileVersion;
  @NotNull private final CidrTestFrameworkVersion myFrameworkVersion;

  public CidrTestInfoForFile(long fileVersion, @NotNull CidrTestFrameworkVersion frameworkVersion) {
    myFileVersion = fileVersion;
    myFrameworkVersion = frameworkVersion;
  }

  public long getFileVersion() {
    return myFileVersion;
  }

  @NotNull
  public CidrTestFrameworkVersion getFrameworkVersion() {
    return myFrameworkVersion;
  }
}

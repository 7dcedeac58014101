package com.jetbrains.cidr.frameworks;

import com.jetbrains.cidr.xcode.frameworks.ApplePlatform;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The SDKs of the Xcode in use, as the file type manager of this package sees them: the folders of
 * the platforms' specifications.
 */
public final class AppleSdkManager {
  private AppleSdkManager() {
  }

  /** The "Library/Xcode/Specifications" folders of the platforms' developer roots that exist. */
  @NotNull
  public static List<File> getSpecsFolders() {
    List<File> result = new ArrayList<>();
    for (ApplePlatform platform : com.jetbrains.cidr.xcode.frameworks.AppleSdkManager.getInstance().getPlatforms()) {
      for (File developer : platform.getDeveloperRoots()) {
        File folder = new File(developer, "Library/Xcode/Specifications");
        if (folder.isDirectory()) result.add(folder);
      }
    }
    return result;
  }
}

/*
 * Declares the three folders an Xcode bundle is located by, with a static helper that derives the
 * per-user and shared data folders from a bundle's path; the helper only builds paths and touches
 * no disk.
 */
package com.jetbrains.cidr.xcode.model;

import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * A project or workspace bundle with its base directory and its per-user and shared data folders.
 */
public interface XCContainer {
  @NotNull
  File getContainerBaseDir();

  @NotNull
  File getUserDataDir();

  @NotNull
  File getSharedDataDir();

  /**
   * Holds static path builders only; the private constructor stops instances.
   */
  final class Helper {
    @NonNls private static final String USER_DATA_DIR = "xcuserdata";
    @NonNls private static final String USER_DATA_EXT = ".xcuserdatad";
    @NonNls private static final String SHARED_DATA_DIR = "xcshareddata";

    private Helper() {
    }

    /**
     * {@code <bundle>/xcuserdata/<user name>.xcuserdatad}
     */
    @NotNull
    public static File getUserDataDir(@NotNull VirtualFile container) {
      // The folder name comes from the JVM's user.name property, so each OS account gets its own
      // folder; if that property is unset, concatenation yields "null.xcuserdatad".
      return new File(new File(container.getPath(), USER_DATA_DIR), System.getProperty("user.name") + USER_DATA_EXT);
    }

    /**
     * {@code <bundle>/xcshareddata}
     */
    @NotNull
    public static File getSharedDataDir(@NotNull VirtualFile container) {
      return new File(container.getPath(), SHARED_DATA_DIR);
    }
  }
}

// Stand-in for the web deployment plug-in's PublishUtils: how transfer errors are judged and shown.
package com.jetbrains.plugins.webDeployment;

import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.NotNull;

public final class PublishUtils {
  private PublishUtils() {
  }

  /** A failure of the connection itself (not of one file) ends the whole transfer. */
  public static boolean isFatal(@NotNull FileSystemException e) {
    return e.getCause() instanceof java.io.IOException && !(e.getCause() instanceof java.io.FileNotFoundException);
  }

  public static @NotNull String getMessage(@NotNull Exception e, boolean includeClass) {
    String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    return includeClass ? e.getClass().getSimpleName() + ": " + message : message;
  }
}

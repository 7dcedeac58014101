// Stand-in for the host platform's RSyncUtil: whether file transfers use rsync (not here).
package com.intellij.ssh;

public final class RSyncUtil {
  private RSyncUtil() {
  }

  public static boolean checkRsyncInstalled() {
    return false;
  }
}

// Stand-in for the host platform's Base64 utility, over java.util.Base64.
package com.intellij.util;

public final class Base64 {
  private Base64() {
  }

  public static String encode(byte[] bytes) {
    return java.util.Base64.getEncoder().encodeToString(bytes);
  }
}

// Stand-in for the host platform's Expirable: something that may expire, after which work for it is dropped.
package com.intellij.openapi.util;

public interface Expirable {
  boolean isExpired();
}

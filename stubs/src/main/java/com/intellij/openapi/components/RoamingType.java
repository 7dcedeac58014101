// Stand-in for the host platform's RoamingType: whether a settings file is synced between machines.
package com.intellij.openapi.components;

public enum RoamingType {
  DISABLED, PER_OS, DEFAULT
}

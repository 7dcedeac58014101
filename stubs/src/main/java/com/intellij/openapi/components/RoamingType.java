// Stand-in for the host platform's RoamingType: how a settings file is shared between machines.
package com.intellij.openapi.components;

public enum RoamingType {
  DEFAULT, PER_OS, LOCAL, DISABLED
}

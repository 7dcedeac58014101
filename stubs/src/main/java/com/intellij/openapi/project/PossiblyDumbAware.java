// Stand-in for the host platform's PossiblyDumbAware: something that may work while indexes are being built.
package com.intellij.openapi.project;

public interface PossiblyDumbAware {
  default boolean isDumbAware() {
    return this instanceof DumbAware;
  }
}

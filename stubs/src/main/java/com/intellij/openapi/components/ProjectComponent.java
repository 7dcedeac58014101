// Stand-in for the host platform's ProjectComponent: a per-project component told when its project opens and closes.
package com.intellij.openapi.components;

public interface ProjectComponent {
  default void projectOpened() {
  }

  default void projectClosed() {
  }

  default void initComponent() {
  }

  default void disposeComponent() {
  }
}

// Stand-in for the host platform's ProjectModelBuildableElement: a part of the project model that can be built.
package com.intellij.openapi.roots;

public interface ProjectModelBuildableElement {
  /** The external system the element was imported from; none here. */
  default @org.jetbrains.annotations.Nullable ProjectModelExternalSource getExternalSource() {
    return null;
  }
}

// Stand-in for the host platform's Facet: a module's extra configuration.
package com.intellij.facet;

public abstract class Facet<C> {
  public void initFacet() {
  }

  private com.intellij.openapi.module.Module myModule;

  protected Facet() {
  }

  protected Facet(@org.jetbrains.annotations.NotNull com.intellij.openapi.module.Module module) {
    myModule = module;
  }

  public com.intellij.openapi.module.Module getModule() {
    return myModule;
  }
}

// Stand-in for the host platform's Facet: a module's extra configuration.
package com.intellij.facet;

public abstract class Facet<C> {
  public void initFacet() {
  }
}

// Stand-in for the host platform's ProjectResolverPolicy: how an external project re-import is to be done.
package com.intellij.openapi.externalSystem.importing;

import java.io.Serializable;

@FunctionalInterface
public interface ProjectResolverPolicy extends Serializable {
  boolean isPartialDataResolveAllowed();
}

// Stand-in for the C/C++ symbol-table engine's ContextSignature: the inclusion context (configuration and language) something was built for.
package com.jetbrains.cidr.lang.symbols.symtable;

import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.preprocessor.OCImmutableInclusionContext;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import org.jetbrains.annotations.NotNull;

import java.util.Objects;

public class ContextSignature {
  private final OCResolveConfiguration myConfiguration;
  private final OCLanguageKind myLanguageKind;

  public ContextSignature(@NotNull OCImmutableInclusionContext context) {
    myConfiguration = context.getConfiguration();
    myLanguageKind = context.getLanguageKind();
  }

  /** True when the context has the configuration and language this signature was taken from. */
  public boolean isCompatible(@NotNull OCImmutableInclusionContext context) {
    return Objects.equals(myConfiguration, context.getConfiguration()) && Objects.equals(myLanguageKind, context.getLanguageKind());
  }
}

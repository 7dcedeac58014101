// Stand-in for the debugger's CidrDebuggerLanguageSupport: the extension through which a language gives the debugger its types helper.
package com.jetbrains.cidr.execution.debugger;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.jetbrains.cidr.execution.debugger.evaluation.CidrDebuggerTypesHelper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CidrDebuggerLanguageSupport {
  public static final ExtensionPointName<CidrDebuggerLanguageSupport> EP_NAME = ExtensionPointName.create("cidr.debugger.languageSupport");

  /** The helper the debugger asks about the language's types in the process; null when the language has none. */
  protected abstract @Nullable CidrDebuggerTypesHelper createDebuggerTypesHelper(@NotNull CidrDebugProcess process);
}

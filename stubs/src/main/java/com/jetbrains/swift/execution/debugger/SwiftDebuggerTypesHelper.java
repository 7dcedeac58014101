// Stand-in for the Swift debugger support's SwiftDebuggerTypesHelper: the types helper of Swift code, which finds the Swift classes the debugger names.
package com.jetbrains.swift.execution.debugger;

import com.intellij.psi.PsiElement;
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess;
import com.jetbrains.cidr.execution.debugger.evaluation.CidrDebuggerTypesHelper;
import com.jetbrains.swift.symbols.SwiftTypeSymbol;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SwiftDebuggerTypesHelper extends CidrDebuggerTypesHelper {
  protected SwiftDebuggerTypesHelper(@NotNull CidrDebugProcess process) {
    super(process);
  }

  /** The class of the module that the debugger names, seen from the element. */
  protected abstract @Nullable SwiftTypeSymbol findSwiftClass(@NotNull PsiElement element, @NotNull String moduleName, @NotNull String className);
}

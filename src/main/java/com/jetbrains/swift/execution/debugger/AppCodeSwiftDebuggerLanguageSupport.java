/*
 * Swift debugger language support that installs AppCodeSwiftDebuggerTypesHelper, so Swift class
 * lookup while debugging uses its resolve-configuration search.
 */
package com.jetbrains.swift.execution.debugger;

import com.jetbrains.cidr.execution.debugger.CidrDebugProcess;
import com.jetbrains.cidr.execution.debugger.evaluation.CidrDebuggerTypesHelper;

import org.jetbrains.annotations.NotNull;

final class AppCodeSwiftDebuggerLanguageSupport extends SwiftDebuggerLanguageSupport {

  @NotNull
  @Override
  protected CidrDebuggerTypesHelper createDebuggerTypesHelper(@NotNull CidrDebugProcess process) {
    return new AppCodeSwiftDebuggerTypesHelper(process);
  }
}

/*
 * Declares named log-trace scenarios, each a fixed list of logger category names. Constructing the
 * outer class also adds a category to the shared Debugger scenario. The nested objects are Kotlin
 * singletons created on first access.
 */
package com.jetbrains.cidr.radler.log

import com.jetbrains.rd.platform.diagnostics.LogTraceScenario
import com.jetbrains.rider.diagnostics.LogTraceScenarios

class RadLogTraceScenarios {
  /**
   * This runs only when an instance of the outer class is constructed. Accessing the nested
   * objects does not trigger it.
   */
  init {
    LogTraceScenarios.Debugger.extend("#com.jetbrains.cidr.execution.debugger")
  }

  object CppUnresolvedIncludes : LogTraceScenario(
    "JetBrains.ReSharper.Psi.Cpp.Parsing.Preprocessor.CppInclusionContext",
    "JetBrains.ReSharper.Psi.Cpp.Parsing.Preprocessor.CppRootInclusionContext"
  )

  object CppPsi : LogTraceScenario(
    "JetBrains.ReSharper.Psi.Cpp"
  )

  object CppServices : LogTraceScenario(
    "JetBrains.ReSharper.Feature.Services.Cpp"
  )

  object CppCaches : LogTraceScenario(
    "JetBrains.ReSharper.Feature.Services.Cpp.Caches",
    "JetBrains.ReSharper.Psi.Cpp.Caches",
    "JetBrains.ReSharperCpp.RiderPlugin.Caches"
  )

  object PerformanceCpp : LogTraceScenario(
    "JetBrains.ReSharper.Daemon.Specific.ParallelReferencesResolver",
    "JetBrains.ReSharper.Feature.Services.Cpp.Navigation.Daemon",
    "JetBrains.ReSharper.Feature.Services.Cpp.Daemon.UsageChecking.Daemon",
    "JetBrains.ReSharper.Psi.Cpp.Daemon",
    "JetBrains.ReSharper.Psi.Cpp.Caches.DeadlockDetector"
  )

  /**
   * Mixes backend namespaces with a "#"-prefixed category, the same form passed to the Debugger
   * extension above.
   */
  object CppUnitTesting : LogTraceScenario(
    "JetBrains.ReSharper.Feature.Services.Cpp.UnitTesting",
    "JetBrains.ReSharperCpp.RiderPlugin.UnitTesting",
    "JetBrains.Rider.Backend.Features.DebuggerFacade",
    "#com.jetbrains.rider.cpp.unitTesting",
  )
}

package com.jetbrains.cidr.execution.debugger.backend.dap.profile

import com.intellij.ide.macro.Macro
import com.intellij.openapi.util.Key
import java.util.function.Supplier

/**
 * Completion of `$Name$` macros in the DAP parameter editors: the editors' files carry the macros to offer under
 * [MACROS_SUPPLIER].
 */
object CidrMacroCompletionProvider {
  @JvmField
  val MACROS_SUPPLIER: Key<Supplier<List<Macro>>> = Key.create("CidrMacroCompletionProvider.MACROS_SUPPLIER")
}

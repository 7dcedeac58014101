package com.intellij.profiler.clion.settings

import com.intellij.openapi.components.service
import com.intellij.profiler.settings.CallTreeFilterRuleManager

/**
 * The call-tree filter patterns of the C/C++ profilers, shared by the settings page and the filter provider.
 */
class CppCallTreeFilterRuleManager : CallTreeFilterRuleManager() {
  companion object {
    @JvmStatic
    fun getInstance(): CppCallTreeFilterRuleManager = service()
  }
}

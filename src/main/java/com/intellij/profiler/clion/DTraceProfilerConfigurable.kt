/*
 * DTrace profiler settings page that delegates everything to a DTraceConfigurable built from the
 * given settings state. Only the help topic is overridden.
 */
package com.intellij.profiler.clion

import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.profiler.dtrace.DTraceConfigurable
import com.intellij.profiler.dtrace.SimpleProfilerSettingsState

class DTraceProfilerConfigurable(settings: SimpleProfilerSettingsState) : SearchableConfigurable.Delegate(
  DTraceConfigurable(settings)
){
  override fun getHelpTopic(): String = "procedures.profiler"
}

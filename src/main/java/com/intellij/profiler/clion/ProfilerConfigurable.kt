/*
 * Builds the profiler settings page: one group per usable profiler backend, stacked above a
 * call-tree filter editor, with modification checks, apply and reset forwarded to each part. The
 * child pages are chosen once, in the constructor, from the registered run checkers. A backend
 * that becomes usable later appears only in a new instance. A separate lazily created page picks a
 * single backend by operating system.
 */
package com.intellij.profiler.clion

import com.intellij.openapi.options.CompositeConfigurable
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.profiler.clion.dtrace.DTraceProfilerSettings
import com.intellij.profiler.clion.perf.PerfProfilerSettings
import com.intellij.profiler.clion.settings.CppCallTreeFilterRuleManager
import com.intellij.profiler.settings.CallTreeFilterPatternComponent
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.TopGap
import com.intellij.ui.dsl.builder.panel
import javax.swing.JComponent
import com.intellij.openapi.util.SystemInfo
import com.intellij.profiler.dtrace.DTraceConfigurable

class ProfilerConfigurable : CompositeConfigurable<Configurable>(), SearchableConfigurable {
  /**
   * Filled only in init and never changed afterwards; createConfigurables hands out this same
   * list.
   */
  private val configurables = mutableListOf<Configurable>()
  private val filterCallsComponent = CallTreeFilterPatternComponent(CppCallTreeFilterRuleManager.getInstance())

  init {
    // Each backend is added only if some registered checker reports it usable. With neither
    // usable, the page shows only the filter editor.
    if (ProfilerRunChecker.isDTraceProfilerCanBeUsed()) {
      configurables += DTraceProfilerConfigurable(DTraceProfilerSettings.instance.state)
    }
    if (ProfilerRunChecker.isPerfProfilerCanBeUsed()) {
      configurables += PerfProfilerConfigurable(PerfProfilerSettings.getInstance().state)
    }
  }

  override fun createComponent(): JComponent = panel {
    for (configurable in configurables) {
      group(configurable.displayName) {
        row {
          // A child whose createComponent returns null fails here with a NullPointerException.
          cell(configurable.createComponent()!!).align(AlignX.FILL)
        }
      }
    }

    row {
      cell(filterCallsComponent.createComponent())
        .comment(profilerMessage("profiler.filter.calls.hint"))
        .align(AlignX.FILL)
    }.topGap(TopGap.MEDIUM)
  }

  /**
   * True if any child page or the filter editor has unsaved edits.
   */
  override fun isModified(): Boolean =
    configurables.any { it.isModified }
    || filterCallsComponent.isModified()

  override fun apply() {
    configurables.forEach { it.apply() }
    filterCallsComponent.apply()
  }

  override fun reset() {
    configurables.forEach { it.reset() }
    filterCallsComponent.reset()
  }

  override fun getDisplayName(): String = profilerMessage("profiler.configurable.name")

  override fun createConfigurables(): List<Configurable> = configurables

  override fun getId(): String = "dynamic.analysis.tools.profiler"

  override fun getHelpTopic(): String = "procedures.profiler"
}

/**
 * Chosen on first access: Perf on Linux, DTrace on Mac. Both use the shared CPPProfilerSettings
 * state. On other systems the first read throws IllegalStateException instead of failing when the
 * file loads.
 */
val profilerConfigurable: SearchableConfigurable by lazy {
    val settings = CPPProfilerSettings.instance.state

    when {
        SystemInfo.isLinux -> PerfProfilerConfigurable(settings)
        // Wraps the DTrace page only to report the same help topic as ProfilerConfigurable.
        SystemInfo.isMac -> object : SearchableConfigurable.Delegate(DTraceConfigurable(settings)) {
            override fun getHelpTopic() = "procedures.profiler"
        }
        else -> throw IllegalStateException("Unsupported OS")
    }
}

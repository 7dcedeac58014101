package com.intellij.profiler.clion

import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.util.SystemInfo
import com.intellij.profiler.dtrace.DTraceConfigurable

/**
 * Built once on first access from the shared profiler settings; the OS check does not run again
 * later.
 */
val profilerConfigurable: SearchableConfigurable by lazy {
    val settings = CPPProfilerSettings.instance.state

    when {
        SystemInfo.isLinux -> PerfProfilerConfigurable(settings)
        SystemInfo.isMac -> object : SearchableConfigurable.Delegate(DTraceConfigurable(settings)) {
            override fun getHelpTopic() = "procedures.profiler"
        }
        else -> throw IllegalStateException("Unsupported OS")
    }
}

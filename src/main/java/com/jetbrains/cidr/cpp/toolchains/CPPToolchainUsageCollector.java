/*
 * Collects application-level usage metrics about the configured C/C++ toolchains: how many there
 * are and, for each one, its tool set, CMake, make, C and C++ compiler choices and its debugger.
 * Each getMetrics call runs a fresh Impl, whose doWork walks the toolchain list and adds events to
 * one result set through addUsage and addDebuggerUsage. Each event carries the toolset label plus
 * an optional version_type and compact version string.
 */
package com.jetbrains.cidr.cpp.toolchains;

import com.intellij.internal.statistic.beans.MetricEvent;
import com.intellij.internal.statistic.beans.MetricEventFactoryKt;
import com.intellij.internal.statistic.eventLog.FeatureUsageData;
import com.intellij.internal.statistic.service.fus.collectors.ApplicationUsagesCollector;
import com.intellij.internal.statistic.utils.PluginInfoDetectorKt;
import com.intellij.openapi.extensions.InternalIgnoreDependencyViolation;
import com.jetbrains.cidr.ToolVersion;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@InternalIgnoreDependencyViolation
public class CPPToolchainUsageCollector extends ApplicationUsagesCollector {
  @NotNull
  @Override
  public String getGroupId() {
    return "cidr.toolchains";
  }

  @Override
  public int getVersion() {
    return 2;
  }

  @NotNull
  @Override
  public Set<MetricEvent> getMetrics() {
    // A new Impl per call gives each collection an empty result set, so events never carry over
    // between runs.
    return new Impl().doWork();
  }

  private static class Impl {
    /**
     * Filled by addUsage and addDebuggerUsage during a single doWork run, then returned as the
     * metric set.
     */
    Set<MetricEvent> result = new HashSet<>();

    public Set<MetricEvent> doWork() {
      final List<CPPToolchains.Toolchain> toolchains = CPPToolchains.getInstance().getToolchains();
      result.add(MetricEventFactoryKt.newMetric("Toolchains.number", toolchains.size()));

      for (CPPToolchains.Toolchain toolchain : toolchains) {
        final CPPToolSet toolSet = toolchain.getToolSet();

        // Only tool sets whose plugin info marks them as developed by the platform vendor report
        // their own name; any other tool set is labelled "third.party".
        final boolean canReportID = PluginInfoDetectorKt.getPluginInfo(toolSet.getClass()).isDevelopedByJetBrains();
        final String toolset = canReportID ? toolSet.getName() : "third.party";

        addUsage("Toolset", toolset, null, anonymizeVersion(toolSet.readToolVersion()));

        // A null custom CMake path gives version_type "bundled" and no version; otherwise "custom"
        // with the version read from the toolchain's CMake, or "unknown" if it cannot be read.
        final boolean isCustomCMakePath = toolchain.getCustomCMakePath() == null;
        addUsage("CMake", toolset, isCustomCMakePath ? "bundled" : "custom",
                 isCustomCMakePath ? null : anonymizeVersion(CMakeExecutableTool.readCMakeToolVersion(toolchain)));

        // Make and both compilers report only whether a custom path is set, never a version.
        addUsage("Make", toolset, toolchain.getCustomBuildToolPath() == null ? "default" : "custom", null);
        addUsage("C.Compiler", toolset, toolchain.getCustomCCompilerPath() == null ? "default" : "custom", null);
        addUsage("CXX.Compiler", toolset, toolchain.getCustomCXXCompilerPath() == null ? "default" : "custom", null);

        final String isDebugSupportDisabled = toolSet.isDebugSupportDisabled();
        // A non-null value means debugging is disabled for this tool set, so no Debugger event is
        // added and the loop moves on to the next toolchain.
        if (isDebugSupportDisabled != null) continue;

        // Any other debugger kind falls through the switch without an event.
        switch (toolchain.getDebuggerKind()) {
          case BUNDLED_LLDB:
            addDebuggerUsage("LLDB", toolset, "bundled", null);
            break;
          case BUNDLED_GDB:
            addDebuggerUsage("GDB", toolset, "bundled", null);
            break;
          case CUSTOM_GDB:
            // A custom GDB is resolved through a CPPEnvironment; if none is found, this toolchain
            // gets no Debugger event.
            GDB gdb = new CPPEnvironment(toolchain).getGDB();
            if (gdb != null) {
              addDebuggerUsage("GDB", toolset, "custom", anonymizeVersion(gdb.readToolVersion()));
            }
            break;
        }
      }

      return result;
    }

    /**
     * Adds each field only when it is non-null, so absent values are left out rather than sent
     * empty; a Make usage, for example, carries just toolset and version_type.
     */
    private static FeatureUsageData newData(@Nullable String toolset, @Nullable String version_type, @Nullable String version) {
      final FeatureUsageData data = new FeatureUsageData();

      if (toolset != null) data.addData("toolset", toolset);
      if (version_type != null) data.addData("version_type", version_type);
      if (version != null) data.addData("version", version);

      return data;
    }

    private void addUsage(@NotNull String name, @Nullable String toolset, @Nullable String version_type, @Nullable String version) {
      result.add(MetricEventFactoryKt.newMetric(name, newData(toolset, version_type, version)));
    }

    /**
     * Same data as addUsage, but under the fixed event name "Debugger" and with the debugger kind
     * as an extra "debugger" field.
     */
    private void addDebuggerUsage(
      @NotNull String debuggerKind,
      @Nullable String toolset,
      @Nullable String version_type,
      @Nullable String version
    ) {
      final FeatureUsageData data = newData(toolset, version_type, version);
      data.addData("debugger", debuggerKind);
      result.add(MetricEventFactoryKt.newMetric("Debugger", data));
    }

    /**
     * A null version, meaning it could not be read, is reported as "unknown".
     */
    private static @NotNull String anonymizeVersion(@Nullable ToolVersion version) {
      return version == null ? "unknown" : version.toCompactString();
    }
  }
}

package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import com.google.common.collect.ImmutableSet;
import com.jetbrains.apple.sdk.ArchitectureValue;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Rules on sets of architecture values.
 */
public final class ArchitectureValues {
  private ArchitectureValues() {
  }

  /**
   * The architectures a simulator build makes of the given ones: those that run in a simulator on
   * this host (the simulator architectures and the host's own), in their order.
   */
  @NotNull
  public static ImmutableSet<ArchitectureValue> getSimulatorBuildArchs(@NotNull Collection<ArchitectureValue> archs) {
    ImmutableSet.Builder<ArchitectureValue> result = ImmutableSet.builder();
    for (ArchitectureValue each : archs) {
      if (each.isSimulatorArch() || each.equals(ArchitectureValue.HOST_ARCH)) result.add(each);
    }
    return result.build();
  }
}

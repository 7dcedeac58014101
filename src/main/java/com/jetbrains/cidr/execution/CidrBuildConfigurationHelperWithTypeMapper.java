package com.jetbrains.cidr.execution;

import com.intellij.execution.configurations.ConfigurationType;
import org.jetbrains.annotations.NotNull;

import java.util.HashMap;
import java.util.Map;

/**
 * A build helper that knows which type of run configuration each of its run targets is run with;
 * the types are mapped ahead (off the EDT) before run configurations are made for the targets.
 */
public abstract class CidrBuildConfigurationHelperWithTypeMapper<BC extends CidrBuildConfiguration, TARGET extends CidrBuildTarget<BC>>
  extends CidrBuildConfigurationHelper<BC, TARGET> {
  private volatile Map<BuildTargetData, ConfigurationType> myTargetTypes = Map.of();

  /** The type of run configuration the target is run with. */
  protected abstract @NotNull ConfigurationType computeTargetType(@NotNull TARGET target);

  /** Maps each run target to the type of run configuration made for it. */
  public void mapTargetToConfigurationType() {
    Map<BuildTargetData, ConfigurationType> result = new HashMap<>();
    for (TARGET each : getRunTargets()) {
      result.put(new BuildTargetData(each), computeTargetType(each));
    }
    myTargetTypes = result;
  }

  /** The type the target was mapped to; worked out now for a target the last mapping did not see. */
  public @NotNull ConfigurationType getDefaultTargetType(@NotNull TARGET target) {
    ConfigurationType type = myTargetTypes.get(new BuildTargetData(target));
    return type != null ? type : computeTargetType(target);
  }
}

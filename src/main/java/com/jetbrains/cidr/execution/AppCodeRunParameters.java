/*
 * Immutable bundle of what one launch needs: destination, installer, build configuration, the
 * make-active flag, and optional location scenario and app-extension debug info. Most getters
 * return the stored fields. The architecture id is read from the destination, and the debugger
 * driver configuration is built new from the build configuration's project and resolve
 * configuration.
 */
package com.jetbrains.cidr.execution;

import com.jetbrains.cidr.execution.appExtensions.AppExtensionsDebugInfo;
import com.jetbrains.cidr.execution.debugger.backend.AppCodeLLDBDriverConfiguration;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriverConfiguration;
import com.jetbrains.cidr.execution.simulator.location.LocationScenarioReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppCodeRunParameters extends RunParameters {
    private final @NotNull BuildDestination myDestination;
    private final @NotNull Installer myInstaller;
    private final @NotNull BuildConfiguration myBuildConfiguration;
    private final
    @Nullable
    LocationScenarioReference myLocationScenarioReference;
    private final
    @Nullable
    AppExtensionsDebugInfo myAppExtensionsDebugInfo;

    /**
     * Passed through unchanged from the constructor and exposed by isMakeActive.
     */
    private final boolean myMakeActive;

    public AppCodeRunParameters(@NotNull BuildDestination destination,
                                @NotNull Installer installer,
                                @NotNull BuildConfiguration buildConfiguration,
                                boolean makeActive,
                                @Nullable LocationScenarioReference locationScenarioReference,
                                @Nullable AppExtensionsDebugInfo appExtensionsDebugInfo) {
        myDestination = destination;
        myInstaller = installer;
        myBuildConfiguration = buildConfiguration;
        myMakeActive = makeActive;

        // Both are optional, and null means the value was not supplied.
        myLocationScenarioReference = locationScenarioReference;
        myAppExtensionsDebugInfo = appExtensionsDebugInfo;
    }

    public @NotNull BuildDestination getDestination() {
        return myDestination;
    }

    @Override
    public @NotNull Installer getInstaller() {
        return myInstaller;
    }

    public boolean isMakeActive() {
        return myMakeActive;
    }

    @Override
    public @Nullable String getArchitectureId() {
        // Computed from the destination's run architecture on every call instead of being stored.
        return myDestination.getRunArchitecture().getId();
    }

    public @NotNull BuildConfiguration getBuildConfiguration() {
        return myBuildConfiguration;
    }

    public @NotNull DebuggerDriverConfiguration getDebuggerDriverConfiguration() {
        // Creates a new driver configuration on every call, so callers that need a single instance
        // should keep the result.
        return new AppCodeLLDBDriverConfiguration(myBuildConfiguration.getProject(), myBuildConfiguration.getResolveConfiguration());
    }

    public
    @Nullable
    LocationScenarioReference getLocationScenarioReference() {
        return myLocationScenarioReference;
    }

    public
    @Nullable
    AppExtensionsDebugInfo getAppExtensionsDebugInfo() {
        return myAppExtensionsDebugInfo;
    }
}

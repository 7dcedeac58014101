/*
 * Describes where a build goes: an SDK plus a copied, non-empty list of build architectures, with
 * subclasses supplying the id, display name and run architecture. The base class reports itself as
 * neither a device nor a simulator, and getResolveArchitectures, getDeviceSafe and isBusy branch
 * on those overridable hooks. Equality, hashing and isConfigurationChanged look only at the
 * runtime class, the SDK and the build architecture list.
 */
package com.jetbrains.cidr.execution;

import com.intellij.execution.ExecutionException;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.apple.sdk.ArchitectureValue;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.execution.deviceSupport.AMDevice;
import com.jetbrains.cidr.execution.deviceSupport.AMDeviceManager;
import com.jetbrains.cidr.lang.OCLog;
import com.jetbrains.cidr.xcode.frameworks.ApplePlatform;
import com.jetbrains.cidr.xcode.frameworks.AppleSdk;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BuildDestination {
  @NotNull
  protected final AppleSdk mySdk;
  @NotNull
  protected final List<ArchitectureValue> myBuildArchitectures;

  public BuildDestination(@NotNull AppleSdk sdk, @NotNull List<ArchitectureValue> buildArchitectures) {
    mySdk = sdk;
    // List.copyOf keeps later edits to the caller's list out of this object and rejects null
    // elements; a non-empty list is a precondition checked right after.
    myBuildArchitectures = List.copyOf(buildArchitectures);
    OCLog.LOG.assertTrue(!myBuildArchitectures.isEmpty(), "build architectures must be provided");
  }

  @NonNls
  @NotNull
  public abstract String getId();

  @NotNull
  @Nls
  public abstract String getDisplayName();

  @NotNull
  public ApplePlatform getPlatform() {
    return getSdk().getPlatform();
  }

  @Override
  public String toString() {
    return getId() + ", BuildArchitectures=" + myBuildArchitectures;
  }

  @NotNull
  public AppleSdk getSdk() {
    return mySdk;
  }

  @NotNull
  public List<ArchitectureValue> getBuildArchitectures() {
    return myBuildArchitectures;
  }

  @NotNull
  public abstract ArchitectureValue getRunArchitecture();

  @NotNull
  public List<ArchitectureValue> getResolveArchitectures() {
    // For a device, the build architectures are kept in order when their id is in the set of all
    // device architectures, so a build list [a, b] where only b's id is known yields [b]; any
    // other destination resolves against its run architecture alone.
    return isDevice()
           ? ContainerUtil.filter(getBuildArchitectures(), architecture -> AMDeviceManager.getAllDeviceArchitectures().contains(
             architecture.getId()))
           : Collections.singletonList(getRunArchitecture());
  }


  public boolean isDevice() {
    return false;
  }

  @Nullable
  public AMDevice getDevice() {
    return null;
  }

  @NotNull
  public AMDevice getDeviceSafe() throws ExecutionException {
    AMDevice device = getDevice();
    if (device == null) {
      throw new ExecutionException(AppCodeBundle.message("run.deviceNotSelected", mySdk.getPlatform().getDisplayName()));
    }
    return device;
  }

  public boolean isSimulator() {
    return false;
  }

  @Nullable
  public SimulatedBuildDestination.Simulator getSimulator() {
    return null;
  }

  /**
   * A simulator is busy while its process handler reports it running; requireNonNull means a
   * subclass that answers isSimulator with true must also return a simulator. A device is busy
   * when locked, and a device destination with no device counts as not busy.
   */
  public boolean isBusy() {
    if (isSimulator()) {
      return AppleSimpleSimulatorProcessHandler.isRunning(Objects.requireNonNull(getSimulator()));
    }
    else if (isDevice()) {
      AMDevice device = getDevice();
      if (device != null) {
        return device.isLocked();
      }
    }
    return false;
  }

  public boolean isConfigurationChanged(@Nullable BuildDestination other) {
    // A null destination or one of another class always counts as changed.
    if (other == null || getClass() != other.getClass()) {
      return true;
    }

    // List.equals is order-sensitive, so the same architectures in a different order also count as
    // a change.
    return !mySdk.equals(other.mySdk) || !myBuildArchitectures.equals(other.myBuildArchitectures);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    BuildDestination that = (BuildDestination)o;

    if (!myBuildArchitectures.equals(that.myBuildArchitectures)) return false;
    if (!mySdk.equals(that.mySdk)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Combines the same two fields that equals compares, so equal destinations hash alike.
    int result = mySdk.hashCode();
    result = 31 * result + myBuildArchitectures.hashCode();
    return result;
  }
}

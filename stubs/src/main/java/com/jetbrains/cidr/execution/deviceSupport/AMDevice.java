// Stand-in for the product's AMDevice: an Apple device connected over USB/Wi-Fi, reached through the native MobileDevice framework; none is connected on this machine, so no instance is ever made by the device manager.
package com.jetbrains.cidr.execution.deviceSupport;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;

public class AMDevice {
  public enum Type {
    IOS_ANY, IPAD, TV;

    /** The device framework's name of this device type; the generic iOS type has none. */
    public @Nullable String getNativeType() {
      return this == IOS_ANY ? null : name();
    }
  }

  private final @NotNull String myDeviceIdentifier;
  private final @NotNull String myName;
  private final @NotNull Type myDeviceType;
  private final @Nullable String myCpuArchitecture;

  public AMDevice(@NotNull String deviceIdentifier, @NotNull String name, @NotNull Type deviceType, @Nullable String cpuArchitecture) {
    myDeviceIdentifier = deviceIdentifier;
    myName = name;
    myDeviceType = deviceType;
    myCpuArchitecture = cpuArchitecture;
  }

  public @NotNull String getDeviceIdentifier() {
    return myDeviceIdentifier;
  }

  public @NotNull String getName() {
    return myName;
  }

  public @NotNull Type getDeviceType() {
    return myDeviceType;
  }

  public @Nullable String getCpuArchitecture() {
    return myCpuArchitecture;
  }

  public boolean isLocked() {
    return false;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof AMDevice && myDeviceIdentifier.equals(((AMDevice)o).myDeviceIdentifier);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myDeviceIdentifier);
  }

  @Override
  public String toString() {
    return myName + " (" + myDeviceIdentifier + ")";
  }

  public void simulateLocation(double latitude, double longitude) {
  }

  public void stopLocationSimulation() {
  }

  public @NotNull java.util.List<com.intellij.execution.process.ProcessInfo> getRunningProcesses() throws AMDeviceException {
    return java.util.Collections.emptyList();
  }

  /** Whether the device is attached; the devices the manager lists are. */
  public boolean isConnected() {
    return true;
  }

  /** The OS version of the device, e.g. "16.4"; a device here reports none. */
  public @Nullable String getOsVersion() {
    return null;
  }

  /** The device's identifier as the NSString the device framework takes; without the Objective-C runtime it is NIL. */
  public @NotNull com.intellij.ui.mac.foundation.ID getSerialNumberNSString() {
    return com.intellij.ui.mac.foundation.Foundation.nsString(myDeviceIdentifier);
  }

  /** Copies a local directory into the sandbox of the installed application with the bundle id; without the device framework there is no device to copy to. */
  public void transferDirectoryToApplicationSandbox(@NotNull String localPath, @NotNull String remotePath, @NotNull String bundleId) throws com.intellij.execution.ExecutionException {
    throw new com.intellij.execution.ExecutionException("No device framework to transfer " + localPath + " to " + this);
  }

  /** Copies a file from the sandbox of the installed application with the bundle id to a local path; without the device framework there is no device to copy from. */
  public void downloadFile(@NotNull String remotePath, @NotNull String localPath, boolean overwrite, @NotNull String bundleId) throws com.intellij.execution.ExecutionException {
    throw new com.intellij.execution.ExecutionException("No device framework to download " + remotePath + " from " + this);
  }

  /** The device's serial number, which is its identifier. */
  public @NotNull String getSerialNumber() {
    return myDeviceIdentifier;
  }

  private final java.util.concurrent.locks.ReentrantLock myLock = new java.util.concurrent.locks.ReentrantLock();

  /** Takes the device for exclusive use: waits for it when asked to, else takes it only if it is free. */
  public boolean lock(boolean wait) {
    if (!wait) return myLock.tryLock();
    myLock.lock();
    return true;
  }

  public void unlock() {
    if (myLock.isHeldByCurrentThread()) myLock.unlock();
  }
}

/*
 * Wraps a BuildDestination as an IDE execution target whose id and display name come from the
 * destination. Only AppCode run configurations can run on it. The static helpers turn a target
 * back into its destination: one returns null for other or missing targets, the other throws an
 * ExecutionException with a message that tells the two cases apart.
 */
package com.jetbrains.cidr.execution;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionTarget;
import com.intellij.execution.configurations.RunConfiguration;
import com.jetbrains.cidr.AppCodeBundle;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppCodeExecutionTarget extends ExecutionTarget {
  @NotNull private final BuildDestination myDestination;

  public AppCodeExecutionTarget(@NotNull BuildDestination destination) {
    myDestination = destination;
  }

  @NotNull
  @Override
  public String getId() {
    return myDestination.getId();
  }

  @NotNull
  @Override
  public String getDisplayName() {
    return myDestination.getDisplayName();
  }

  @Override
  public Icon getIcon() {
    // No icon is supplied for any destination.
    return null;
  }

  @Override
  public boolean canRun(@NotNull RunConfiguration configuration) {
    return configuration instanceof AppCodeRunConfiguration;
  }

  @Override
  public boolean isReady() {
    // A non-device destination is always ready; a device destination is ready only if its device
    // is known and connected.
    return !myDestination.isDevice() || myDestination.getDevice() != null && myDestination.getDevice().isConnected();
  }

  @NotNull
  public BuildDestination getDestination() {
    return myDestination;
  }

  @Nullable
  public static BuildDestination getDestination(@Nullable ExecutionTarget target) {
    return target instanceof AppCodeExecutionTarget ? ((AppCodeExecutionTarget)target).myDestination : null;
  }

  @NotNull
  public static BuildDestination getDestinationSafe(@Nullable ExecutionTarget target) throws ExecutionException {
    if (target instanceof AppCodeExecutionTarget) {
      return ((AppCodeExecutionTarget)target).myDestination;
    }
    // Checked after the instanceof test, which is false for null, so a missing selection gets its
    // own message.
    if (target == null) {
      throw new ExecutionException(AppCodeBundle.message("run.destinationNotSelected"));
    }
    throw new ExecutionException(AppCodeBundle.message("run.destinationNotSupported", target.getDisplayName()));
  }
}

package com.jetbrains.cidr.cpp.execution.testing.ctest;

import com.intellij.execution.configurations.GeneralCommandLine;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A test as CTest lists it: its number in the list (ctest -I takes it), its name, where it is added
 * and the command it runs.
 */
public final class CidrCTestProjectTestInfo {
  private final int myTestNumber;
  private final @NotNull String myTestName;
  private final @Nullable CidrCTestProjectTestLocation myLocation;
  private final @Nullable GeneralCommandLine myCommand;

  public CidrCTestProjectTestInfo(int testNumber,
                                  @NotNull String testName,
                                  @Nullable CidrCTestProjectTestLocation location,
                                  @Nullable GeneralCommandLine command) {
    myTestNumber = testNumber;
    myTestName = testName;
    myLocation = location;
    myCommand = command;
  }

  public int getTestNumber() {
    return myTestNumber;
  }

  public @NotNull String getTestName() {
    return myTestName;
  }

  public @Nullable CidrCTestProjectTestLocation getLocation() {
    return myLocation;
  }

  public @Nullable GeneralCommandLine getCommand() {
    return myCommand;
  }
}

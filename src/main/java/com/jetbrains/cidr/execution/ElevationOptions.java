package com.jetbrains.cidr.execution;

/**
 * Run configuration settings that can ask for the program to run with elevated (administrator)
 * privileges.
 */
public interface ElevationOptions {
  boolean isElevated();

  void setElevated(boolean elevated);
}

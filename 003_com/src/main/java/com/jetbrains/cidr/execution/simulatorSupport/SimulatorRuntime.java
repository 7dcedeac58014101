package com.jetbrains.cidr.execution.simulatorSupport;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.util.Objects;

/**
 * A simulator runtime bundle (.simruntime): its identifier, version and root folder.
 */
public class SimulatorRuntime {
  @NotNull private final String myID;
  @NotNull private final String myVersion;
  @NotNull private final File myBundle;

  public SimulatorRuntime(@NotNull String id, @NotNull String version, @NotNull File bundle) {
    myID = id;
    myVersion = version;
    myBundle = bundle;
  }

  @NotNull
  public String getID() {
    return myID;
  }

  @NotNull
  public String getVersion() {
    return myVersion;
  }

  /**
   * A path inside the runtime's bundle, e.g. "Contents/Resources/RuntimeRoot" + the given sub path.
   */
  @NotNull
  public String getRootSubFilePath(@NotNull String subPath) {
    return new File(new File(myBundle, "Contents"), subPath).getPath();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof SimulatorRuntime)) return false;
    SimulatorRuntime that = (SimulatorRuntime)o;
    return myID.equals(that.myID) && myVersion.equals(that.myVersion) && myBundle.equals(that.myBundle);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myID, myVersion, myBundle);
  }

  @Override
  public String toString() {
    return myID + " " + myVersion;
  }
}

/*
 * Immutable value for one resolved breakpoint place. Equality and hashing cover the id, the
 * address and the optional source location together, so two places with the same id but different
 * addresses are not equal.
 */
package com.jetbrains.cidr.execution.debugger.backend;

import com.jetbrains.cidr.execution.debugger.memory.Address;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;

/**
 * One place a breakpoint resolved to: the engine's id for it ("1.2"), its address and, when known, its source location.
 */
public final class LLBreakpointLocation {
  @NotNull private final String myId;
  @NotNull private final Address myAddress;
  @Nullable private final FileLocation myFileLocation;

  public LLBreakpointLocation(@NotNull String id, @NotNull Address address, @Nullable FileLocation fileLocation) {
    myId = id;
    myAddress = address;
    myFileLocation = fileLocation;
  }

  @NotNull
  public String getId() {
    return myId;
  }

  @NotNull
  public Address getAddress() {
    return myAddress;
  }

  @Nullable
  public FileLocation getFileLocation() {
    return myFileLocation;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof LLBreakpointLocation)) return false;
    LLBreakpointLocation other = (LLBreakpointLocation)o;
    // The file location may be null, hence the null-tolerant comparison for it alone.
    return myId.equals(other.myId) && myAddress.equals(other.myAddress) && Objects.equals(myFileLocation, other.myFileLocation);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myId, myAddress, myFileLocation);
  }

  @Override
  public String toString() {
    // The source part, printed as path:line, is left out when the location is unknown.
    return myId + " " + myAddress + (myFileLocation != null ? " " + myFileLocation : "");
  }
}

package com.jetbrains.cidr.execution.debugger.backend;

import com.jetbrains.cidr.execution.debugger.memory.AddressRange;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * A section of a loaded module: its name, the engine's flags for it and the addresses it occupies.
 */
public final class LLSection {
  @NotNull private final String myName;
  @NotNull private final List<String> myFlags;
  @NotNull private final AddressRange myRange;

  public LLSection(@NotNull String name, @NotNull List<String> flags, @NotNull AddressRange range) {
    myName = name;
    myFlags = flags;
    myRange = range;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @NotNull
  public List<String> getFlags() {
    return myFlags;
  }

  @NotNull
  public AddressRange getRange() {
    return myRange;
  }

  @Override
  public String toString() {
    return myName + " " + myRange + " " + myFlags;
  }
}

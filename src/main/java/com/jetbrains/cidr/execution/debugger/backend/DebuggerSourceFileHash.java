package com.jetbrains.cidr.execution.debugger.backend;

import org.jetbrains.annotations.NotNull;

import java.util.Objects;

/**
 * The checksum a debugger reports for a source file, used to tell whether the local file is the one the program was built from.
 */
public final class DebuggerSourceFileHash {
  public enum Type {MD5, SHA1, SHA256}

  private final @NotNull Type myType;
  private final @NotNull String myHash;

  public DebuggerSourceFileHash(@NotNull Type type, @NotNull String hash) {
    myType = type;
    myHash = hash;
  }

  public @NotNull Type getType() {
    return myType;
  }

  public @NotNull String getHash() {
    return myHash;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof DebuggerSourceFileHash other)) return false;
    return myType == other.myType && myHash.equalsIgnoreCase(other.myHash);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myType, myHash.toLowerCase());
  }

  @Override
  public String toString() {
    return myType + ":" + myHash;
  }
}

/*
 * Immutable record of a line breakpoint the engine created, built either with no resolved places
 * yet or with the list of places it resolved to. The engine id is held by the base class. Equality
 * starts from that id and then also compares path, line, condition and locations, while the hash
 * uses the id alone.
 */
package com.jetbrains.cidr.execution.debugger.backend;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A line breakpoint set in the debugger engine: the file and 0-based line it was requested for, its condition and
 * the places it resolved to.
 */
public class LLBreakpoint extends LLCodepoint {
  @NotNull private final String myPath;
  private final int myLine;
  @Nullable private final String myCondition;
  @NotNull private final List<LLBreakpointLocation> myLocations;

  public LLBreakpoint(int id, @NotNull String path, int line, @Nullable String condition) {
    // Breakpoint not yet resolved to any place, so the location list starts empty.
    this(id, path, line, condition, Collections.emptyList());
  }

  public LLBreakpoint(int id,
                      @NotNull String path,
                      int line,
                      @Nullable String condition,
                      @NotNull List<LLBreakpointLocation> locations) {
    super(id);
    myPath = path;
    myLine = line;
    myCondition = condition;
    // The list is stored as passed in, without a copy.
    myLocations = locations;
  }

  @NotNull
  public String getPath() {
    return myPath;
  }

  public int getLine() {
    return myLine;
  }

  @Nullable
  public String getCondition() {
    return myCondition;
  }

  @NotNull
  public List<LLBreakpointLocation> getLocations() {
    return myLocations;
  }

  @Override
  public boolean equals(Object o) {
    // The base check passes only for the same runtime class with the same id, so the cast below
    // cannot fail.
    if (!super.equals(o)) return false;
    LLBreakpoint other = (LLBreakpoint)o;
    return myLine == other.myLine && myPath.equals(other.myPath) && Objects.equals(myCondition, other.myCondition) &&
           myLocations.equals(other.myLocations);
  }

  @Override
  public int hashCode() {
    // Hashing by id alone stays consistent with equals, since equal breakpoints always have equal
    // ids.
    return super.hashCode();
  }

  @Override
  public String toString() {
    return super.toString() + " " + myPath + ":" + myLine + (myCondition != null ? " if " + myCondition : "");
  }
}

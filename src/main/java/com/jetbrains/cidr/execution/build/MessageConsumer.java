/*
 * Receives build messages one at a time; as a functional interface it can be given as a lambda.
 * Position and Range are immutable value types with field-based equals and hashCode, which
 * BuildMessage relies on for its own equality.
 */
package com.jetbrains.cidr.execution.build;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface MessageConsumer {
  /**
   * A line and column pair; it does no range checks, so callers choose the numbering base.
   */
  class Position {
    private final int myLine;
    private final int myColumn;

    public Position(int line, int column) {
      myLine = line;
      myColumn = column;
    }

    public int getLine() {
      return myLine;
    }

    public int getColumn() {
      return myColumn;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      Position position = (Position)o;

      if (myColumn != position.myColumn) return false;
      if (myLine != position.myLine) return false;

      return true;
    }

    @Override
    public int hashCode() {
      // Combines line then column with the factor 31, matching the two fields equals checks.
      int result = myLine;
      result = 31 * result + myColumn;
      return result;
    }

    @Override
    public String toString() {
      return "Position{" +
             "myLine=" + myLine +
             ", myColumn=" + myColumn +
             '}';
    }
  }

  /**
   * Start and finish positions; either may be null, and equals and hashCode treat two null ends as
   * matching.
   */
  class Range {
    private final Position myStart;
    private final Position myFinish;

    public Range(Position start, Position finish) {
      myStart = start;
      myFinish = finish;
    }

    public Position getStart() {
      return myStart;
    }

    public Position getFinish() {
      return myFinish;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      Range range = (Range)o;

      // True only when both finish and start match, with nulls matching nulls.
      if (!(myFinish != null ? !myFinish.equals(range.myFinish) : range.myFinish != null)) {
        if (!(myStart != null ? !myStart.equals(range.myStart) : range.myStart != null)) return true;
      }
      return false;
    }

    @Override
    public int hashCode() {
      int result = myStart != null ? myStart.hashCode() : 0;
      result = 31 * result + (myFinish != null ? myFinish.hashCode() : 0);
      return result;
    }

    @Override
    public String toString() {
      return "Range{" +
             "myStart=" + myStart +
             ", myFinish=" + myFinish +
             '}';
    }
  }

  /**
   * The single abstract method, called for each parsed message.
   */
  void addMessage(@NotNull BuildMessage message);
}

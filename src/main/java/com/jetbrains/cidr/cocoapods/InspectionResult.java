/*
 * Holds the outcome of a Podfile check: either an error message with an optional source kind and
 * value, or a PodsStatus, never both, since each constructor sets one side and leaves the other
 * null. The source kind arrives as a string id and is mapped to ErrorSourceType; unknown ids
 * become null.
 */
package com.jetbrains.cidr.cocoapods;

import com.intellij.codeInspection.util.InspectionMessage;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InspectionResult {
  @Nullable
  private final @InspectionMessage String myError;
  @Nullable
  private final ErrorSourceType myErrorSourceType;
  @Nullable @NonNls
  private final String myErrorSourceValue;
  @Nullable
  private final PodsStatus myStatus;

  /**
   * Kinds of location an error can point to. Each id is the exact string that byId matches.
   */
  public enum ErrorSourceType {
    LINE("line"),
    ILL_FORMED_REQUIREMENT("illformed_requirement");

    @NonNls @NotNull
    private final String myId;

    ErrorSourceType(@NonNls @NotNull String id) {
      myId = id;
    }

    /**
     * Linear search over the constants. For example, "line" gives LINE, while "Line" or null gives
     * null, because equals is case-sensitive and false for null.
     */
    @Nullable
    public static ErrorSourceType byId(@NonNls @Nullable String id) {
      for (ErrorSourceType source : values()) {
        if (source.myId.equals(id)) {
          return source;
        }
      }

      return null;
    }
  }

  public InspectionResult(@NotNull @InspectionMessage String error, @Nullable String errorSourceType, @NonNls @Nullable String errorSourceValue) {
    myError = error;
    myErrorSourceType = ErrorSourceType.byId(errorSourceType);
    // The value is kept as given even when the source type id was not recognised.
    myErrorSourceValue = errorSourceValue;
    myStatus = null;
  }

  /**
   * Status-only result: getError, getErrorSourceType and getErrorSourceValue all return null.
   */
  public InspectionResult(@NotNull PodsStatus status) {
    myError = null;
    myErrorSourceType = null;
    myErrorSourceValue = null;
    myStatus = status;
  }

  @Nullable @InspectionMessage
  public String getError() {
    return myError;
  }

  @Nullable
  public PodsStatus getStatus() {
    return myStatus;
  }

  @Nullable
  public ErrorSourceType getErrorSourceType() {
    return myErrorSourceType;
  }

  @NonNls @Nullable
  public String getErrorSourceValue() {
    return myErrorSourceValue;
  }
}

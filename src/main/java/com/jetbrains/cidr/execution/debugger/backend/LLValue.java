package com.jetbrains.cidr.execution.debugger.backend;

import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.util.text.StringUtil;

import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Low level information about debugger value physically located in memory (static value)
 * <p/>
 * Compile time variable is represented by this representation.
 */
public class LLValue extends UserDataHolderBase {
  public enum Kind {
    LOCAL,
    ARGUMENT,
    EVALUATED;  // synthesized variables
  }

  @NotNull
  private final String myId;
  @NotNull
  private String myReferenceExpression;

  /**
   * local variable name (without spaces) or real expression
   */
  @NotNull
  private final String myName;
  /**
   * best fit variable type (GDB: real type, LLDB: compile-time type)
   */
  @NotNull
  private final String myType;

  /**
   * dynamic type of variable (GDB: null, LLDB: dynamically-found value type)
   */
  @Nullable
  private final String myDynamicType;

  /**
   * value of variable (low level value as in memory)
   */
  @NotNull
  private final String myValue;
  @NotNull
  private final Kind myKind;

  /**
   * Known pointer validity, if already determined
   */
  @Nullable
  private Boolean myIsPointer = null;

  /**
   * Whether the value is an Objective-C object, if already determined
   */
  @Nullable
  private Boolean myOCObject = null;

  private final int myChildrenCount;

  /**
   * Interpreted value (optional)
   */
  @Nullable
  private final String myReadableValue;

  public LLValue(@NotNull String id, @NotNull String name, @NotNull String type,
                 @Nullable String dynamicType, @NotNull String value, @NotNull Kind kind, int childrenCount,
                 @Nullable Boolean isPointer,
                 @Nullable Boolean isOCObject,
                 @Nullable String readableValue,
                 @NotNull String referenceExpression) {
    myId = id;
    myName = name;
    myType = type;
    myDynamicType = dynamicType;
    myValue = value;
    myKind = kind;
    myChildrenCount = childrenCount;
    myIsPointer = isPointer;
    myOCObject = isOCObject;
    myReadableValue = readableValue;
    myReferenceExpression = referenceExpression;
  }

  @NotNull
  public String getReferenceExpression() {
    return myReferenceExpression;
  }

  @NotNull
  public String getId() {
    return myId;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @NotNull
  public String getType() {
    return myType;
  }

  @Nullable
  public String getDynamicType() {
    return myDynamicType;
  }

  @NotNull
  public String getBestType() {
    // Prefers the dynamic type when the backend reported one, and falls back to the compile-time
    // type otherwise.
    return myDynamicType == null ? myType : myDynamicType;
  }

  @NotNull
  public String getValue() {
    return myValue;
  }

  @NotNull
  public Kind getKind() {
    return myKind;
  }

  public int getChildrenCount() {
    return myChildrenCount;
  }

  public boolean hasChildren() {
    return myChildrenCount > 0;
  }

  public boolean isPointer() {
    // Only checks that the value text holds exactly one hex literal; unlike isValidPointer it
    // ignores the validity flag given at construction.
    return getPointer() != null;
  }

  public boolean isValidPointer() {
    // A validity given at construction wins over parsing the value text.
    if (myIsPointer != null) {
      return myIsPointer;
    }
    final String pointer = getPointer();
    // Only a match equal to exactly "0x0" counts as nil; any other single hex match is treated as
    // valid.
    return pointer != null && !pointer.equals("0x0");
  }

  public boolean isNilPointer() {
    final String pointer = getPointer();
    return pointer != null && pointer.equals("0x0");
  }

  @Nullable
  public String getPointer() {
    return getPointer(myValue);
  }

  @Nullable
  public static String getPointer(final String value) {
    // Exactly one hex match is required; none or several yield null.
    final List<String> matches = StringUtil.findMatches(value, DebuggerBackend.HEX_VALUE_PATTERN);
    if (matches.size() == 1) {
      return matches.get(0);
    }
    return null;
  }

  @Nullable
  public Boolean isOCObject() {
    return myOCObject;
  }

  public boolean isTrue() {
    return !isFalse();
  }

  public boolean isFalse() {
    // Each pattern must match the whole value, so "0", "000", "0x0", "0x00", "false" and "NO" are
    // false, while "1" or "0x1" are true.
    final String[] s = {"0x0*", "0*", "false", "NO"};
    for (final String regex : s) {
      if (Pattern.compile(regex).matcher(myValue).matches()) {
        return true;
      }
    }
    return false;
  }

  @NotNull
  public String getReadableValue() {
    if (myReadableValue != null) return myReadableValue;
    // a pointer followed by a quoted string: take the quoted part
    final List<String> matches = StringUtil.findMatches(myValue, Pattern.compile("^0x\\p{XDigit}+ (\"(?:.*)\")$"));
    if (matches.size() == 1) return matches.get(0);
    return myValue;
  }

  @Override
  public String toString() {
    return myKind + ":" + myName + "(" + myType + ":" + myDynamicType + ")=" + myValue;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    final LLValue llValue = (LLValue)o;

    // Id, child count, pointer and object flags, readable value and reference expression are left
    // out, so hashCode must hash only these same five fields.
    if (!myName.equals(llValue.myName)) return false;
    if (!myType.equals(llValue.myType)) return false;
    if (!Comparing.equal(myDynamicType, llValue.myDynamicType)) return false;
    if (!myValue.equals(llValue.myValue)) return false;
    if (!myKind.equals(llValue.myKind)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = myName.hashCode();
    result = 31 * result + myType.hashCode();
    result = 31 * result + (myDynamicType != null ? myDynamicType.hashCode() : 0);
    result = 31 * result + myValue.hashCode();
    result = 31 * result + myKind.hashCode();
    return result;
  }

  /**
   * Type shown to the user when it differs from {@link #getType()} (e.g. a typedef name), if the engine gave one
   */
  @Nullable
  private String myDisplayType;

  /**
   * Address of the value in the debuggee's memory, if the engine gave one
   */
  @Nullable
  private Long myAddress;

  /**
   * A value the engine names and loads on demand: its data is kept by the driver (in the value's user data).
   */
  public LLValue(@NotNull String name, @NotNull String type, @Nullable String displayType, @Nullable Long address,
                 @NotNull String referenceExpression) {
    this(name, name, type, null, "", Kind.EVALUATED, 0, null, null, null, referenceExpression);
    myDisplayType = displayType;
    myAddress = address;
  }

  @Nullable
  public String getDisplayType() {
    return myDisplayType;
  }

  @Nullable
  public Long getAddress() {
    return myAddress;
  }

  // ---- values of drivers that report only a name, a type and where the value lies (e.g. the DAP driver) ----

  /**
   * Marks a value that is a register of the frame.
   */
  public static final com.intellij.openapi.util.Key<Boolean> IS_REGISTER_VALUE = com.intellij.openapi.util.Key.create("LLValue.IS_REGISTER_VALUE");

  private @Nullable String myFullExpression;

  /**
   * A value evaluated by the driver with its text already known; its id is its name, its kind {@link Kind#EVALUATED}, and
   * its children are asked from the driver (the count here is 0).
   */
  public LLValue(@NotNull String name, @NotNull String type, @Nullable String displayType, @Nullable Long address,
                 @Nullable String value, @NotNull String referenceExpression, @Nullable String fullExpression) {
    this(name, name, type, null, value != null ? value : "", Kind.EVALUATED, 0, null, null, null, referenceExpression);
    myDisplayType = displayType;
    myAddress = address;
    myFullExpression = fullExpression;
  }

  public @Nullable String getFullExpression() {
    return myFullExpression;
  }
}

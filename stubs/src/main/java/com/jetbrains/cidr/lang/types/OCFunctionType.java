// Stand-in for the C/C++ language engine's OCFunctionType: a function's return type, parameter types and qualifiers.
package com.jetbrains.cidr.lang.types;

import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * getName always returns null; the canonical name joins the return type's canonical name (empty if
 * null) with the parameters' in parentheses, so int and (char, long) give int(char, long), and a
 * null parameter shows as ?. Qualifiers, parameter names and exception specification never enter
 * it, and getParameterTypes ignores includingVoid.
 */
public class OCFunctionType implements OCType {
  private final OCType myReturnType;
  private final List<OCType> myParameterTypes;
  private final List<String> myParameterNames;
  private final boolean myConst;
  private final boolean myVolatile;
  private final boolean myLValueRef;
  private final boolean myRValueRef;
  private final @Nullable Object myExceptionSpecification;

  public OCFunctionType(@Nullable OCType returnType, @NotNull List<? extends OCType> parameterTypes) {
    this(returnType, parameterTypes, List.of(), false, false, false, false, null);
  }

  public OCFunctionType(@Nullable OCType returnType, @NotNull List<? extends OCType> parameterTypes, @NotNull List<String> parameterNames,
                        boolean isConst, boolean isVolatile, boolean isLValueRef, boolean isRValueRef, @Nullable Object exceptionSpecification) {
    myReturnType = returnType;
    myParameterTypes = new ArrayList<>(parameterTypes);
    myParameterNames = parameterNames;
    myConst = isConst;
    myVolatile = isVolatile;
    myLValueRef = isLValueRef;
    myRValueRef = isRValueRef;
    myExceptionSpecification = exceptionSpecification;
  }

  public @Nullable OCType getReturnType() {
    return myReturnType;
  }

  public @NotNull List<OCType> getParameterTypes(boolean includingVoid) {
    return myParameterTypes;
  }

  /** The parameters' names as written, where known; may be shorter than the types. */
  public @NotNull List<String> getParameterNames() {
    return myParameterNames;
  }

  /** True for an empty list and for a list that is just (void). */
  public boolean hasNoParameters() {
    return myParameterTypes.isEmpty() || myParameterTypes.size() == 1 && myParameterTypes.get(0) instanceof OCVoidType;
  }

  public boolean isConst() {
    return myConst;
  }

  public boolean isVolatile() {
    return myVolatile;
  }

  public boolean isLValueRef() {
    return myLValueRef;
  }

  public boolean isRValueRef() {
    return myRValueRef;
  }

  public @Nullable Object getExceptionSpecification() {
    return myExceptionSpecification;
  }

  public @NotNull OCFunctionType cloneWithFunctionAttributes(boolean isConst, boolean isVolatile, boolean isLValueRef, boolean isRValueRef) {
    return new OCFunctionType(myReturnType, myParameterTypes, myParameterNames, isConst, isVolatile, isLValueRef, isRValueRef, myExceptionSpecification);
  }

  @Override
  public @Nullable String getName() {
    return null;
  }

  @Override
  public @NotNull OCType resolve(@NotNull OCResolveContext context) {
    return this;
  }

  @Override
  public @NotNull String getCanonicalName(@NotNull OCResolveContext context) {
    StringBuilder result = new StringBuilder(myReturnType != null ? myReturnType.getCanonicalName(context) : "").append("(");
    for (int i = 0; i < myParameterTypes.size(); i++) {
      if (i > 0) result.append(", ");
      OCType type = myParameterTypes.get(i);
      result.append(type != null ? type.getCanonicalName(context) : "?");
    }
    return result.append(")").toString();
  }
}

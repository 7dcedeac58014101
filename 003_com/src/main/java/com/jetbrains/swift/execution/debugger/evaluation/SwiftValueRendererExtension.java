/*
 * Builds the debugger expression used to evaluate a child of a Swift value, and handles only the
 * Swift debugger language. getChildEvaluationExpression passes the parent's optional flag and its
 * type, with any optional wrapper removed, to a static helper. The helper asks the parent's Swift
 * types helper whether a cast is needed. It then force-unwraps and force-casts the parent
 * expression as required before appending the operator and the child name.
 */
package com.jetbrains.swift.execution.debugger.evaluation;

import com.intellij.openapi.application.ReadAction;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.evaluation.CidrDebuggerTypesHelper;
import com.jetbrains.cidr.execution.debugger.evaluation.CidrPhysicalValue;
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.ValueRendererExtension;
import com.jetbrains.swift.execution.debugger.SwiftDebuggerTypesHelper;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SwiftValueRendererExtension extends ValueRendererExtension {
  @Override
  public boolean handlesLanguage(@NotNull DebuggerDriver.DebuggerLanguage language) {
    return language.equals(DebuggerDriver.StandardDebuggerLanguage.SWIFT);
  }

  @NotNull
  @Override
  public String getChildEvaluationExpression(@NotNull CidrPhysicalValue child, @NotNull String operator, @NotNull CidrPhysicalValue parent) {
    return getChildEvaluationExpressionWithCast(
      child,
      operator,
      parent,
      parent.isSwiftOptional(),
      null,
      CidrDebuggerTypesHelper.unwrapSwiftOptionalTypeIfNecessary(parent.getType())
    );
  }

  @NotNull
  static String getChildEvaluationExpressionWithCast(@NotNull CidrPhysicalValue child,
                                                     @NotNull @NonNls String operator,
                                                     @NotNull CidrPhysicalValue parent,
                                                     boolean optional,
                                                     @Nullable String dynamicType,
                                                     @NotNull String castType) {
    // The types helper is cast to SwiftDebuggerTypesHelper, so the parent must carry that helper
    // or the cast throws; the check runs inside ReadAction.compute, under a read lock.
    boolean cast = ReadAction.compute(
      () -> ((SwiftDebuggerTypesHelper)parent.getTypesHelper()).isCastRequired(parent, dynamicType));

    @NonNls String parentExpression = parent.getEvaluationExpression();
    // A force-unwrap is appended only for optionals whose type does not start with
    // Swift.ImplicitlyUnwrappedOptional; for example, parent p of type Swift.Optional<Foo> becomes
    // p!.
    if (optional && !parent.getType().startsWith("Swift.ImplicitlyUnwrappedOptional")) {
      parentExpression = parentExpression + "!";
    }
    if (cast) {
      parentExpression = "(" + parentExpression + " as! " + castType + ")";
    }
    // Example: with parent p, optional, cast required, castType Foo, operator "." and child x, the
    // result is (p! as! Foo).x.
    String expression = parentExpression + operator + child.getName();

    return expression;
  }
}

/*
 * Adapts Core Data managed-object rendering to Swift debugging by swapping Objective-C expression
 * forms for Swift ones. The nested Factory offers a renderer only in a Swift context, with both
 * the Cocoa and Core Data renderer settings on, and only for Objective-C pointers, class or struct
 * values, or Swift optionals. If the superclass constructor rejects the value, the factory returns
 * null. The renderer reports the resolved class name as its display type, bit-casts object
 * pointers to that class or to Swift.AnyObject, and writes properties through setValue(_:forKey:)
 * in Swift syntax.
 */
package com.jetbrains.swift.execution.debugger.evaluation;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException;
import com.jetbrains.cidr.execution.debugger.backend.EvaluationContext;
import com.jetbrains.cidr.execution.debugger.backend.LLValue;
import com.jetbrains.cidr.execution.debugger.backend.LLValueData;
import com.jetbrains.cidr.execution.debugger.evaluation.CidrDebuggerTypesHelper;
import com.jetbrains.cidr.execution.debugger.evaluation.CidrMemberValue;
import com.jetbrains.cidr.execution.debugger.evaluation.CidrPhysicalValue;
import com.jetbrains.cidr.execution.debugger.evaluation.ValueRendererFactory;
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.NSManagedObjectValueRenderer;
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.ValueRenderer;
import com.jetbrains.cidr.xcode.Xcode;
import com.jetbrains.swift.execution.debugger.SwiftDebuggerTypesHelper;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SwiftNSManagedObjectValueRenderer extends NSManagedObjectValueRenderer {
  public static class Factory implements ValueRendererFactory {
    @Override
    public @Nullable ValueRenderer createRenderer(@NotNull ValueRendererFactory.FactoryContext context)
      throws ExecutionException {
      if (!context.getPhysicalValue().isSwiftContext()) {
        return null;
      }

      if (!context.getSettings().COCOA_RENDERERS_ENABLED ||
          !context.getSettings().CORE_DATA_RENDERERS_ENABLED) {
        return null;
      }

      LLValue.TypeClass classInfo = context.getLLValue().getTypeClass();

      if (classInfo == LLValue.TypeClass.OBJC_POINTER ||
          classInfo == LLValue.TypeClass.CLASS_STRUCT ||
          context.getPhysicalValue().isSwiftOptional()) {
        // The superclass constructor may throw NotApplicableException or DebuggerCommandException
        // for values it cannot handle. Both are swallowed so this factory just yields no renderer.
        try {
          return new SwiftNSManagedObjectValueRenderer(context.getPhysicalValue(), context.getEvaluationContext());
        }
        catch (NotApplicableException ignored) {
        }
        catch (DebuggerCommandException ignored) {
        }
      }

      return null;
    }
  }


  private SwiftNSManagedObjectValueRenderer(@NotNull CidrPhysicalValue value, @NotNull EvaluationContext context)
    throws ExecutionException, DebuggerCommandException, NotApplicableException {
    super(value, context);
  }

  @Override
  protected @NotNull String determineClassName(@NotNull EvaluationContext context) throws ExecutionException, DebuggerCommandException {
    @NonNls String className = super.determineClassName(context);
    // A name without a dot carries no module prefix. Unless it is already a managed-object class
    // name, it is replaced by the runtime's demangled, qualified type name of the object.
    if (!className.contains(".") && !isManagedObjectClass(className)) {
      return getDemangledTypeName(context, myValue.getVarData(context));
    }
    return className;
  }

  private static @NotNull String getDemangledTypeName(@NotNull EvaluationContext context, @NotNull LLValueData anyObject)
    throws DebuggerCommandException, ExecutionException {

    // The raw pointer is bit-cast to Swift.AnyObject so the type-name expressions below receive an
    // object reference.
    String expression = SwiftDebuggerTypesHelper.bitCast(anyObject.getPointer(), "Swift.AnyObject");

    // Xcode 7.3 and newer use _typeName on the dynamicType with qualified: true, and older
    // versions call _stdlib_getDemangledTypeName.
    @NonNls String getTypeExpr = Xcode.getVersion().isOrGreaterThan(7, 3)
                                 ? "_typeName(" + expression + ".dynamicType, qualified: true)"
                                 : "_stdlib_getDemangledTypeName(" + expression + ")";

    // The debugger presents the result as a quoted string literal, so the quotes are stripped
    // before the name is used.
    return StringUtil.unquoteString(context.evaluateData(getTypeExpr).getPresentableValue());
  }

  @Override
  public @NotNull String getChildEvaluationExpression(@NotNull CidrPhysicalValue child, boolean valueChanged) {
    SwiftDebuggerTypesHelper helper = (SwiftDebuggerTypesHelper)myValue.getTypesHelper();

    // A parent renderer exists only when this value is a member of another value.
    ValueRenderer parentRenderer = myValue instanceof CidrMemberValue ? ((CidrMemberValue)myValue).getParent().getPreparedRenderer() : null;
    Boolean isParentSwiftOptional;
    // When the parent is also a managed object, optionality comes from whether this member is
    // declared nullable in the parent's class. That lookup runs inside a read action. A null
    // answer is later treated as not optional.
    if (parentRenderer instanceof SwiftNSManagedObjectValueRenderer) {
      isParentSwiftOptional = ReadAction.compute(() -> helper
        .isNullableType((CidrMemberValue)myValue, ((SwiftNSManagedObjectValueRenderer)parentRenderer).myClassName));
    }
    else {
      isParentSwiftOptional = myValue.isSwiftOptional();
    }

    // The resolved class name is passed twice, so the child expression is cast using the same name
    // for both type arguments.
    return SwiftValueRendererExtension
      .getChildEvaluationExpressionWithCast(child,
                                            ".",
                                            myValue,
                                            isParentSwiftOptional != null && isParentSwiftOptional,
                                            myClassName,
                                            myClassName);
  }

  @Override
  public @NotNull String getDisplayType() {
    return myClassName;
  }

  @Override
  protected String valueCastedToManagedObject(LLValueData varData) throws DebuggerCommandException {
    // Casting to the resolved class lets inherited member expressions reach the entity's Swift
    // properties.
    return SwiftDebuggerTypesHelper.bitCast(varData.getPointer(), myClassName);
  }

  @Override
  protected boolean isManagedObjectClass(@NotNull String className) {
    // Also accepts the Swift-qualified base class "CoreData.NSManagedObject", after stripping any
    // optional wrapper.
    return super.isManagedObjectClass(className) ||
           CidrDebuggerTypesHelper.unwrapSwiftOptionalTypeIfNecessary(className).equals("CoreData.NSManagedObject");
  }

  @Override
  protected void invokeSetValue(@NotNull Pair<LLValue, String> value,
                                @NotNull EvaluationContext evaluationContext,
                                @NotNull LLValueData parentVarData,
                                @NotNull String keyName)
    throws ExecutionException, DebuggerCommandException {
    String rawMObjectPtr = SwiftDebuggerTypesHelper.bitCast(parentVarData.getPointer(), "Swift.AnyObject");
    // value.second is inserted as expression text and keyName as a quoted string. For key "name"
    // and value text "x", the call becomes <cast>.setValue(x, forKey: "name").
    evaluationContext.evaluate(String.format("%s.setValue(%s, forKey: \"%s\")", rawMObjectPtr, value.second, keyName));
  }
}

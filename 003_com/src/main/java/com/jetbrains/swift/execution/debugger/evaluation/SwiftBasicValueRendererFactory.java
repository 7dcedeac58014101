/*
 * Builds debugger value renderers for values evaluated in a Swift context, and only while Cocoa
 * renderers are enabled. For a Swift optional it first builds a typed unsafe pointer from the
 * value's address and evaluates its force-unwrapped pointee. If that fails, it bit-casts the
 * value's pointer and looks for an Objective-C pointer. Any other value has an "@lvalue " wrapper
 * replaced by its single child before a plain renderer is made. Every path passes its result by
 * setting the presentation variable on the shared physical value that the returned renderer wraps.
 */
package com.jetbrains.swift.execution.debugger.evaluation;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Version;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.xdebugger.XSourcePosition;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.EvaluationContext;
import com.jetbrains.cidr.execution.debugger.backend.LLValue;
import com.jetbrains.cidr.execution.debugger.backend.LLValueData;
import com.jetbrains.cidr.execution.debugger.backend.lldb.LLDBEvaluationContext;
import com.jetbrains.cidr.execution.debugger.evaluation.CidrPhysicalValue;
import com.jetbrains.cidr.execution.debugger.evaluation.ValueRendererFactory;
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.ValueRenderer;
import com.jetbrains.cidr.xcode.XcodeBase;
import com.jetbrains.swift.SwiftCompilerSettings;
import com.jetbrains.swift.execution.debugger.SwiftDebuggerTypesHelper;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SwiftBasicValueRendererFactory implements ValueRendererFactory {
  @Nullable
  @Override
  public ValueRenderer createRenderer(@NotNull FactoryContext context) throws ExecutionException {
    CidrPhysicalValue value = context.getPhysicalValue();
    // Values outside a Swift context, or any value while Cocoa renderers are disabled, get no
    // renderer from this factory.
    if (!value.isSwiftContext()) {
      return null;
    }

    if (!context.getSettings().COCOA_RENDERERS_ENABLED) {
      return null;
    }

    // The optional handling wins when it succeeds, so the lvalue unwrapping is then skipped.
    ValueRenderer result = createOptionalValueRenderer(context);
    if (result != null) {
      return result;
    }

    // This may change the physical value's presentation variable, so it has to run before the
    // plain renderer is built over that value.
    applyLValueRenderer(context);
    return new ValueRenderer(context.getPhysicalValue());
  }

  /**
   * Presenting the dereferenced optional is always enabled outside unit-test mode; in unit-test
   * mode only with Xcode 13.1 or later.
   */
  private static boolean optionalRendererWorks() {
    return !ApplicationManager.getApplication().isUnitTestMode() ||
           XcodeBase.getVersion().isOrGreaterThan(13, 1);
  }

  @Nullable
  private static ValueRenderer createOptionalValueRenderer(@NotNull FactoryContext context) throws ExecutionException {
    CidrPhysicalValue value = context.getPhysicalValue();
    if (!value.isSwiftOptional()) {
      return null;
    }

    final LLValue var;
    try {
      EvaluationContext evaluationContext = context.getEvaluationContext();
      LLValueData varData = context.getLLValueData();
      // The parentheses make isSynthetic apply to both cases: a "none"/"nil" value, and a closure
      // optional described as "Optional((Function))".
      if (varData.isSynthetic() && ("none".equals(varData.getValue()) && "nil".equals(varData.getDescription()) ||
                                    "Swift.Optional<() -> ()>".equals(value.getType()) &&
                                    "Optional((Function))".equals(varData.getDescription()))) {
        // nil optionals and optional closures are left to the default renderer
        return null;
      }

      long address = ((LLDBEvaluationContext)(Object)context.getEvaluationContext()).getValueAddress(context.getLLValue());
      // An address of 0 or -1 stops here, so no pointer expression is built from it.
      if (address == 0 || address == -1) {
        return null;
      }
      // For type T at address 4096 with Xcode 9.3 or later, this yields
      // "UnsafePointer<T>(bitPattern: 4096 as UInt)!.pointee!"; older versions use ".memory!".
      @NonNls StringBuilder expr = new StringBuilder()
        .append("UnsafePointer<")
        .append(context.getLLValue().getType()).append(">")
        .append("(bitPattern: ")
        .append(address)
        .append(" as UInt)");

      expr.append('!');

      String pointeeName = XcodeBase.getVersion().isOrGreaterThan(9, 3) ? ".pointee!" : ".memory!";
      var = evaluationContext.evaluate(expr.append(pointeeName).toString());

      // Only a class or struct result uses this renderer; other type classes fall through to the
      // bit-cast attempt below.
      if (var.getTypeClass() == LLValue.TypeClass.CLASS_STRUCT) {
        // The renderer is returned even when the pointee is not set as the presentation variable.
        if (optionalRendererWorks()) {
          value.setPresentationVar(var);
        }
        return new ValueRenderer(value) {
          @Override
          protected boolean areChildrenModifiable(@NotNull LLValue var, @NotNull LLValueData data) {
            return true;
          }
        };
      }
    }
    catch (DebuggerCommandException ignored) {
    }

    // Reached when the pointee was not a class or struct, or when evaluating it threw a
    // DebuggerCommandException.
    if (!context.getSettings().COCOA_RENDERERS_ENABLED) return null;

    try {
      // The value's pointer is bit-cast to its own optional type and force-unwrapped; only an
      // OBJC_POINTER result is shown.
      LLValue pointee = context.getEvaluationContext()
        .evaluate(SwiftDebuggerTypesHelper.bitCast(context.getLLValueData().getPointer(), context.getLLValue().getType()) + "!");
      if (pointee.getTypeClass() != LLValue.TypeClass.OBJC_POINTER) {
        return null;
      }

      value.setPresentationVar(pointee);
      return new ValueRenderer(value) {
        @Override
        protected boolean areChildrenModifiable(@NotNull LLValue var, @NotNull LLValueData data) {
          return true;
        }
      };
    }
    catch (DebuggerCommandException e) {
      return null;
    }

  }

  static void applyLValueRenderer(@NotNull FactoryContext context) throws ExecutionException {
    final LLValue value = context.getLLValue();
    if (value.getType().startsWith("@lvalue ")) {
      try {
        DebuggerDriver.ResultList<LLValue> children = context.getEvaluationContext().getVariableChildren(value, 0, 1);
        if (children.list.size() == 1) {
          context.getPhysicalValue().setPresentationVar(children.list.get(0));
        }
      }
      catch (DebuggerCommandException ignored) {
      }
    }
  }

  static @NotNull Version getSwiftVersion(@NotNull FactoryContext context) {
    // With no source position the global compiler version is used. Otherwise the version is looked
    // up for the frame's file inside a read action, because it reads the project model.
    XSourcePosition pos = context.getPhysicalValue().getFrame().getSourcePosition(false);
    if (pos == null) {
      return SwiftCompilerSettings.getCompilerVersion();
    }
    else {
      Project project = context.getPhysicalValue().getProcess().getProject();
      VirtualFile virtualFile = pos.getFile();
      return ReadAction.compute(() -> SwiftCompilerSettings.getSwiftVersion(project, virtualFile));
    }
  }
}

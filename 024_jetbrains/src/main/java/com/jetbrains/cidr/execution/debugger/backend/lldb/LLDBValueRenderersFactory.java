/*
 * Supplies the LLDB-specific choices for the shared renderer factory: ids are cast with "long",
 * casts are never requested, selector renderers are dropped for newer Xcode, and a value counts as
 * an Objective-C object only when its LLValue reports so.
 */
package com.jetbrains.cidr.execution.debugger.backend.lldb;

import com.jetbrains.cidr.Xcode;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerBackend;
import com.jetbrains.cidr.execution.debugger.backend.LLValue;
import com.jetbrains.cidr.execution.debugger.backend.ValueRendererFactory;
import com.jetbrains.cidr.execution.debugger.evaluation.OCPhysicalValue;
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.ValueRenderer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LLDBValueRenderersFactory extends ValueRendererFactory {
  public LLDBValueRenderersFactory() {
    super(DebuggerBackend.LLDB);
  }

  @NotNull
  @Override
  public String castIDToNumber(@NotNull String expr, @NotNull String type) {
    // The type argument is ignored, so every id expression gets the same long cast.
    return cast(expr, "long");
  }

  @Override
  public boolean needCast(@NotNull String expr) {
    return false;
  }

  @Override
  protected ValueRenderer createIfSelector(final OCPhysicalValue value, final LLValue var) {
    // no selector renderer with Xcode 4.3 and later
    if (Xcode.getVersion().isOrGreaterThan(4, 3)) {
      return null;
    }
    return super.createIfSelector(value, var);
  }

  @Nullable
  @Override
  protected ValueRenderer createIfObject(OCPhysicalValue value, LLValue var, boolean isOCObject) {
    // The isOCObject parameter is ignored; the answer is re-read from the value's LLValue instead.
    return isOCObject(value) ? new ValueRenderer(value) : null;
  }

  @Override
  protected boolean isOCObject(OCPhysicalValue value) {
    final Boolean result = value.getVar().isOCObject();
    // Null means not yet determined and is treated as false, which also avoids unboxing null.
    return result != null && result;
  }

  @Override
  protected boolean printArrayDisplayString() {
    return true;
  }
}

/*
 * Picks a renderer for collection values in a Swift context while Cocoa renderers are enabled. A
 * recognised NS collection whose type, with any optional wrapper removed, fully matches a
 * BROKEN_TYPES pattern gets an enumerable renderer. Otherwise the fast Swift collection renderer
 * is tried unless the value reads "None", and null is returned when neither applies.
 */
package com.jetbrains.swift.execution.debugger.evaluation;

import com.intellij.execution.ExecutionException;
import com.jetbrains.cidr.execution.debugger.evaluation.CidrDebuggerTypesHelper;
import com.jetbrains.cidr.execution.debugger.evaluation.ValueRendererFactory;
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.NSCollectionValueRenderer;
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.NSEnumerableCollectionValueRenderer;
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.ValueRenderer;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SwiftCollectionValueRendererFactory implements ValueRendererFactory {
  /**
   * Each pattern must match the whole type name, so "CoreFoundation.CFArray" and
   * "CoreFoundation.CFMutableArrayRef" match, but a name with extra text does not.
   */
  private static final List<Pattern> BROKEN_TYPES = Arrays.asList(
    Pattern.compile("CoreFoundation\\.CF(Mutable)?Array(Ref)?"),
    Pattern.compile("CoreFoundation\\.CF(Mutable)?Set(Ref)?"),
    Pattern.compile("CoreFoundation\\.CF(Mutable)?Dictionary(Ref)?"),
    Pattern.compile("Foundation\\.NS(Mutable)?Set"),
    Pattern.compile("__NSCFDictionary \\*")
  );

  @Nullable
  @Override
  public ValueRenderer createRenderer(@NotNull FactoryContext context) throws ExecutionException {
    if (!context.getPhysicalValue().isSwiftContext()) {
      return null;
    }

    if (!context.getSettings().COCOA_RENDERERS_ENABLED) {
      return null;
    }

    final NSCollectionValueRenderer.Kind kind = NSCollectionValueRenderer.getNSCollectionKind(context);
    if (kind != null) {
      // Stripping the optional wrapper lets an optional of a listed type match as well.
      String type = CidrDebuggerTypesHelper.unwrapSwiftOptionalTypeIfNecessary(context.getLLValue().getType());
      if (BROKEN_TYPES.stream().anyMatch(each -> each.matcher(type).matches())) {
        return new NSEnumerableCollectionValueRenderer(context.getPhysicalValue(), kind);
      }
    }

    // The comparison ignores case, so "none" and "NONE" also skip the fast renderer; a null value
    // does not equal "None" and is still passed on.
    if (!"None".equalsIgnoreCase(context.getLLValueData().getValue())) {
      ValueRenderer result = SwiftFastCollectionValueRenderer.createIfCollectionType(context);
      if (result != null) return result;
    }

    return null;
  }
}

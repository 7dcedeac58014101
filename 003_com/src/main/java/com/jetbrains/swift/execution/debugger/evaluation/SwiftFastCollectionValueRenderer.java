/*
 * Decides whether a Swift debugger value is a standard-library Array, ArraySlice, Set or
 * Dictionary and, if so, renders it as a container. createIfCollectionType classifies the
 * optional-unwrapped type name once per evaluation context and caches the result, including the
 * negative NOT_COLLECTION, under a type-info key. For anything that is not a collection it returns
 * null. Dictionary children are expanded into key/value entries, and the other kinds are passed to
 * the inherited container logic. Child expressions come from the superclass form for arrays and
 * from a SwiftCollectionChildrenExpressionRenderer built on the same value for everything else.
 */
package com.jetbrains.swift.execution.debugger.evaluation;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.util.Couple;
import com.intellij.openapi.util.Key;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.xdebugger.frame.XCompositeNode;
import com.jetbrains.cidr.execution.AppCodeRunParameters;
import com.jetbrains.cidr.execution.BuildDestination;
import com.jetbrains.cidr.execution.RunParameters;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException;
import com.jetbrains.cidr.execution.debugger.backend.EvaluationContext;
import com.jetbrains.cidr.execution.debugger.backend.LLValue;
import com.jetbrains.cidr.execution.debugger.evaluation.CidrDebuggerTypesHelper;
import com.jetbrains.cidr.execution.debugger.evaluation.CidrDictionaryEntryValue;
import com.jetbrains.cidr.execution.debugger.evaluation.CidrPhysicalValue;
import com.jetbrains.cidr.execution.debugger.evaluation.CidrValue;
import com.jetbrains.cidr.execution.debugger.evaluation.ValueRendererFactory;
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.NSContainerValueRenderer;
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.ValueRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Renderer for Swift Array, ArraySlice, Set and Dictionary values.
 * Child expressions are built from the collection value itself.
 */
public final class SwiftFastCollectionValueRenderer extends NSContainerValueRenderer {
    private static final @NonNls
    Set<String> KNOWN_TYPES = ContainerUtil.newHashSet("Array", "ArraySlice", "Set", "Dictionary");

    private static final Pattern TYPE_PATTERN = Pattern.compile("(?:@lvalue )?Swift\\.([^.<>]*)(<.*>)?");
    /**
     * The key under which each type name's classification is cached in the evaluation context, so
     * the regex and destination checks run at most once per name there.
     */
    private static final Key<SwiftFastCollectionType> COLLECTION_TYPE = Key.create("COLLECTION_TYPE");

    private final SwiftFastCollectionType myCollectionType;
    private final SwiftCollectionChildrenExpressionRenderer myExpressionRenderer;

    public static @Nullable ValueRenderer createIfCollectionType(@NotNull ValueRendererFactory.FactoryContext context)
            throws ExecutionException {
        // Builtins, pointers, Objective-C pointers, values with an empty type name and values
        // outside a Swift context never reach classification.
        if (!isSwiftType(context)) {
            return null;
        }

        // The unwrapped name is used both for matching and as the cache key, so an optional array
        // shares its classification with the plain array.
        String unwrappedTypeName = CidrDebuggerTypesHelper.unwrapSwiftOptionalTypeIfNecessary(context.getLLValue().getType());

        // A null result means this name has not been classified yet in this context.
        SwiftFastCollectionType collectionType = context.getEvaluationContext().getCachedTypeInfo(unwrappedTypeName, COLLECTION_TYPE);

        if (collectionType == null) {
            Matcher wrappedTypeName = TYPE_PATTERN.matcher(unwrappedTypeName);
            // Names such as "Swift.String" match the pattern but are not in KNOWN_TYPES, so they
            // become NOT_COLLECTION. ArraySlice passes this check and falls through to OTHER.
            if (wrappedTypeName.matches() && KNOWN_TYPES.contains(wrappedTypeName.group(1))) {
                if ("Array".equals(wrappedTypeName.group(1))) {
                    collectionType = SwiftFastCollectionType.ARRAY;
                } else if ("Dictionary".equals(wrappedTypeName.group(1))) {
                    collectionType = SwiftFastCollectionType.DICTIONARY;
                } else if ("Set".equals(wrappedTypeName.group(1))) {
                    collectionType = SwiftFastCollectionType.SET;
                } else {
                    collectionType = SwiftFastCollectionType.OTHER;
                }

                if (collectionType == SwiftFastCollectionType.DICTIONARY || collectionType == SwiftFastCollectionType.SET) {
                    // Set and Dictionary keep regular rendering on 32-bit devices and simulators

                    RunParameters params = context.getPhysicalValue().getFrame().getProcess().getRunParameters();

                    // Only AppCode run parameters expose a build destination, so with any other
                    // parameters Set and Dictionary keep their fast classification.
                    if (params instanceof AppCodeRunParameters) {
                        BuildDestination destination = ((AppCodeRunParameters)params).getDestination();

                        if ((destination.isSimulator() || destination.isDevice()) && destination.getRunArchitecture().getBits() == 32) {
                            collectionType = SwiftFastCollectionType.NOT_COLLECTION;
                        }
                    }
                }
            } else {
                collectionType = SwiftFastCollectionType.NOT_COLLECTION;
            }

            // Negative results are stored as well, so later values of a non-collection type skip
            // the matching work.
            context.getEvaluationContext().putCachedTypeInfo(unwrappedTypeName, COLLECTION_TYPE, collectionType);
        }

        if (collectionType == SwiftFastCollectionType.NOT_COLLECTION) {
            return null;
        } else {
            SwiftBasicValueRendererFactory.applyLValueRenderer(context);
            return new SwiftFastCollectionValueRenderer(context.getPhysicalValue(), collectionType);
        }
    }

    private SwiftFastCollectionValueRenderer(
            @NotNull CidrPhysicalValue value, @NotNull SwiftFastCollectionType collectionType) {
        super(value);

        myCollectionType = collectionType;
        myExpressionRenderer = new SwiftCollectionChildrenExpressionRenderer(myValue);
    }

    @Override
    protected void addChildrenTo(
            @NotNull List<LLValue> children, @NotNull EvaluationContext context, @NotNull XCompositeNode container,
            int from, boolean changed) throws ExecutionException, DebuggerCommandException {

        // Each raw child is treated as one dictionary entry. If it cannot be split into a key and
        // a value, it is shown as a plain element. Incrementing from keeps the indices contiguous
        // from the first child passed in.
        if (myCollectionType == SwiftFastCollectionType.DICTIONARY) {
            List<CidrValue> elements = new ArrayList<CidrValue>(children.size());

            for (LLValue dictEntryChild : children) {
                Couple<LLValue> keyValueValues = getDictionaryEntryChildren(context, dictEntryChild);
                if (keyValueValues != null) {
                    elements.add(createMapElementValue(keyValueValues.first, keyValueValues.second, from++));
                } else {
                    elements.add(createElementValue(dictEntryChild, from++));
                }
            }

            CidrValue.addAllTo(elements, container);
        } else {
            // Set, ArraySlice and OTHER also go through the superclass. The flag passed there is
            // true only for arrays.
            super.addChildrenTo(children, context, container, from, myCollectionType == SwiftFastCollectionType.ARRAY);
        }
    }

    @Override
    public @NotNull String getChildEvaluationExpression(@NotNull CidrPhysicalValue child, boolean valueChanged) {
        // Arrays use the inherited expression form with an empty separator. All other kinds
        // delegate, telling the expression renderer whether the parent is a dictionary.
        if (myCollectionType == SwiftFastCollectionType.ARRAY) {
            return getChildEvaluationExpression(child, "", myValue);
        }

        return myExpressionRenderer.getChildEvaluationExpression(child, myCollectionType == SwiftFastCollectionType.DICTIONARY);
    }

    @Override
    public @NotNull String getDictionaryEntryEvaluationExpression(
            @NotNull CidrDictionaryEntryValue entry, boolean valueChanged) {
        // Dictionary entry expressions always come from the expression renderer, whatever the
        // collection kind.
        return myExpressionRenderer.getChildEvaluationExpression(entry);
    }

    private static boolean isSwiftType(@NotNull ValueRendererFactory.FactoryContext context) {
        return context.getPhysicalValue().isSwiftContext() &&
                context.getLLValue().getTypeClass() != LLValue.TypeClass.BUILTIN &&
                !context.getLLValueData().isPointer() &&
                context.getLLValue().getTypeClass() != LLValue.TypeClass.OBJC_POINTER &&
                !context.getLLValue().getType().isEmpty();
    }

    /**
     * NOT_COLLECTION is the cached negative marker. OTHER covers ArraySlice, the one known name
     * without its own constant.
     */
    private enum SwiftFastCollectionType { ARRAY, DICTIONARY, SET, OTHER, NOT_COLLECTION }
}

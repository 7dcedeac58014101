/*
 * Builds Swift expressions that read a collection's children by position from the parent value's
 * evaluation expression. Optional parents are force-unwrapped. The position is turned into an
 * index through index(startIndex, offsetBy:), which also works for collections not indexed by Int,
 * such as dictionaries.
 */
package com.jetbrains.swift.execution.debugger.evaluation;

import com.jetbrains.cidr.execution.debugger.evaluation.CidrDictionaryEntryValue;
import com.jetbrains.cidr.execution.debugger.evaluation.CidrElementValue;
import com.jetbrains.cidr.execution.debugger.evaluation.CidrPhysicalValue;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SwiftCollectionChildrenExpressionRenderer {
    @NotNull
    private final CidrPhysicalValue myValue;

    public SwiftCollectionChildrenExpressionRenderer(@NotNull CidrPhysicalValue value) {
        super();
        myValue = value;
    }

    @NotNull
    String getChildEvaluationExpression(@NotNull CidrPhysicalValue child, boolean isDictionary) {
        @NonNls String child_property = null;
        // Dictionary children named "key" are read from the keys view, and all others from values.
        if (isDictionary) {
            child_property = "key".equals(child.getName()) ? "keys" : "values";
        }
        // The child is cast to CidrElementValue to get its index, so it must be an element value.
        return getEvaluationExpressionViaIndex(myValue, child_property, ((CidrElementValue)(Object)child).getIndex());
    }

    @NotNull String getChildEvaluationExpression(@NotNull CidrDictionaryEntryValue entry) {
        return getEvaluationExpressionViaIndex(myValue, null, entry.getIndex());
    }

    @NotNull static String getReferenceExpression(@NotNull CidrPhysicalValue value) {
        @NonNls String expr = value.getEvaluationExpression();
        if (value.isSwiftOptional()) return expr + '!';
        return expr;
    }

    /**
     * For an optional "dict" with property "keys" and index 2, this gives
     * "dict!.keys[dict!.index(dict!.startIndex, offsetBy: 2)]"; the reference expression is
     * repeated for the base, the index call and startIndex.
     */
    @NotNull private static String getEvaluationExpressionViaIndex(@NotNull CidrPhysicalValue value, @Nullable String property, int index) {
        final String valueExpr = getReferenceExpression(value);
        @NonNls StringBuilder expr = new StringBuilder(valueExpr);
        if (property != null) expr.append('.').append(property);
        expr.append('[').append(valueExpr);
        expr.append(".index(").append(valueExpr).append(".startIndex, offsetBy: ");
        expr.append(index).append(")]");
        return expr.toString();
    }
}

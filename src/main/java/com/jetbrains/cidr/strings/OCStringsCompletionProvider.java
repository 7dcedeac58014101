/*
 * Creates string-resource references for a string argument of an Objective-C message send. When
 * the message has a literal third argument with the table: selector, the reference also carries
 * that strings table name. The class name and selector go straight to the superclass constructor.
 */
package com.jetbrains.cidr.strings;

import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.lang.psi.OCExpression;
import com.jetbrains.cidr.lang.psi.OCLiteralExpression;
import com.jetbrains.cidr.lang.psi.OCMessageArgument;
import com.jetbrains.cidr.lang.psi.OCParenthesizedExpression;
import com.jetbrains.cidr.lang.psi.OCSendMessageExpression;
import com.jetbrains.cidr.lang.resolve.references.OCResourceCompletionProvider;
import com.jetbrains.cidr.lang.resolve.references.OCStringResourceReference;
import com.jetbrains.cidr.lang.util.OCParenthesesUtils;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

public class OCStringsCompletionProvider extends OCResourceCompletionProvider {
    public OCStringsCompletionProvider(@NonNls String className, @NonNls String methodSelector) {
        super(className, methodSelector);
    }

    @Override
    protected OCStringResourceReference createReference(OCExpression expression, @Nullable PsiElement donor) {
        // The reference is anchored on the donor element when one is given, and otherwise on the
        // expression itself.
        PsiElement donor1 = donor != null ? donor : expression;
        // Parentheses around the argument are skipped, so a key written as (@"key") still finds
        // its enclosing message send.
        PsiElement parent = PsiTreeUtil.skipParentsOfType(expression, OCParenthesizedExpression.class).getParent();
        if (parent instanceof OCSendMessageExpression) {
            OCSendMessageExpression expr = (OCSendMessageExpression) parent;
            // Only a message with exactly three arguments is checked for a table. Any other count,
            // or a parent that is not a message send, falls through to a reference with a null
            // table name.
            if (expr.getArguments().size() == 3) {
                OCMessageArgument message = expr.getArguments().get(2);
                // A third argument with any selector other than table: gives no table name.
                if (!message.getArgumentSelector().getSelectorName().equals("table:")) {
                    return new OCStringResourceReference(donor1, null);
                }
                else {
                    // Casts and parentheses are stripped, so (NSString *)@"Errors" is still seen
                    // as a literal. Anything that is not a literal leaves the table name null.
                    OCExpression tableExpression = OCParenthesesUtils.diveIntoParenthesesAndCasts(message.getArgumentExpression());
                    String tableName = null;
                    if (tableExpression instanceof OCLiteralExpression) {
                        OCLiteralExpression literal = (OCLiteralExpression) tableExpression;
                        String text = literal.getUnescapedLiteralText();
                        // An NSString literal names the table directly: @"Errors" gives Errors,
                        // and an empty @"" maps to Localizable.
                        if (literal.isNSStringLiteral()) {
                            tableName = text.isEmpty() ? "Localizable" : text;
                        }
                        else if (text.equals("0")) {
                            tableName = "Localizable";
                        }
                    }
                    return new OCStringResourceReference(donor1, tableName);
                }
            }
        }
        return new OCStringResourceReference(donor1, null);
    }
}

/*
 * Builds file-resource references for a message argument, taking the allowed file extensions
 * either from a fixed set given at construction or, in the argument-index form, from a string
 * literal in another argument of the same message send. The superclass receives the class name and
 * selector. createReference turns a matched expression into an OCFileResourceReference that
 * carries the extensions, the extension-in-literal flag and the directory flag.
 */
package com.jetbrains.cidr.lang.completion;

import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.psi.OCExpression;
import com.jetbrains.cidr.lang.psi.OCLiteralExpression;
import com.jetbrains.cidr.lang.psi.OCSendMessageExpression;
import com.jetbrains.cidr.lang.resolve.references.OCFileResourceReference;
import com.jetbrains.cidr.lang.resolve.references.OCResourceCompletionProvider;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

public class OCFileResourceCompletionProvider extends OCResourceCompletionProvider
{
    /**
     * Stays null when the constructor receives no extensions and is never set by the
     * argument-index constructor, so in those cases the reference gets null unless a literal
     * argument supplies an extension.
     */
    @Nullable
    private Set<String> myExtensions;
    private boolean myExtensionInLiteral;
    /**
     * Index into the message's argument list of the expression that names the extension; -1 means
     * the fixed set in myExtensions is used instead.
     */
    private int myExtensionArgument = -1;
    private final boolean myIsDirectory;

    public OCFileResourceCompletionProvider(@NonNls String className, @NonNls String argumentSelector, boolean isDirectory, boolean extensionInLiteral, @NonNls String... extensions) {
        super(className, argumentSelector);
        myIsDirectory = isDirectory;
        myExtensionInLiteral = extensionInLiteral;
        if (extensions.length > 0) {
            myExtensions = ContainerUtil.set(extensions);
        }
    }

    public OCFileResourceCompletionProvider(@NonNls String className, @NonNls String argumentSelector, boolean extensionInLiteral, @NonNls String... extensions) {
        this(className, argumentSelector, false, extensionInLiteral, extensions);
    }

    public OCFileResourceCompletionProvider(@NonNls String className, @NonNls String argumentSelector, int extensionArgument) {
        super(className, argumentSelector);
        myIsDirectory = false;
        myExtensionArgument = extensionArgument;
    }

    @Override
    protected OCFileResourceReference createReference(OCExpression expression, @Nullable PsiElement referenceElement) {
        Set<String> extensions = myExtensions;
        // Example: with index 1 and a send whose second argument is the literal "png", the set
        // becomes just that text. A missing enclosing send, too few arguments or a non-literal
        // argument leaves the fixed set in place.
        if (myExtensionArgument != -1) {
            OCSendMessageExpression sendMessageExpression = PsiTreeUtil.getParentOfType(expression, OCSendMessageExpression.class);
            if (sendMessageExpression != null) {
                final List<OCExpression> arguments = sendMessageExpression.getArgumentExpressions();
                final OCExpression extensionExpr = arguments.size() > myExtensionArgument ? arguments.get(myExtensionArgument) : null;
                if (extensionExpr instanceof OCLiteralExpression) {
                    extensions = Collections.singleton(((OCLiteralExpression)extensionExpr).getUnescapedLiteralText());
                }
            }
        }
        // The reference attaches to referenceElement when one is given, otherwise to the whole
        // expression.
        return new OCFileResourceReference(
                referenceElement != null ? referenceElement : expression,
                extensions,
                myExtensionInLiteral,
                myIsDirectory
        );
    }
}

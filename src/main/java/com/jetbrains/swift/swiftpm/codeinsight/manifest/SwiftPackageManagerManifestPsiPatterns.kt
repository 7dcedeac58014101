/*
 * Builds IntelliJ PSI element patterns that find string literals in a Swift package manifest by
 * where they sit in the syntax tree, such as a package URL, a target or product name, a target
 * path, or an entry of a dependencies or targets list. Every pattern starts from `any`, so it only
 * matches files whose name SwiftPackageManifest.isValid accepts. STRING and STRING_CONTENT are the
 * base patterns, and the other patterns climb a fixed number of parents to an argument list item
 * whose argument name has the wanted text. Properties initialize top to bottom, so STRING,
 * STRING_IN_LIST and STRING_CONTENT_IN_ARGUMENT_LIST must stay declared above the properties that
 * call the helper functions.
 */
package com.jetbrains.swift.swiftpm.codeinsight.manifest

import com.intellij.patterns.PatternCondition
import com.intellij.patterns.PlatformPatterns
import com.intellij.patterns.PsiElementPattern
import com.intellij.patterns.VirtualFilePattern
import com.intellij.psi.PsiElement
import com.intellij.util.ProcessingContext
import com.jetbrains.swift.SwiftParserTypes
import com.jetbrains.swift.psi.SwiftCallExpression
import com.jetbrains.swift.psi.SwiftLiteralExpression
import com.jetbrains.swift.psi.SwiftReferenceElement
import com.jetbrains.swift.psi.SwiftString
import com.jetbrains.swift.swiftpm.manifest.SwiftPackageManifest

object SwiftPackageManagerManifestPsiPatterns {
    // Matches elements of the given class that live in a Swift package manifest file.
    fun any(clazz: Class<out PsiElement> = PsiElement::class.java): PsiElementPattern.Capture<out PsiElement> {
        return PlatformPatterns.psiElement(clazz)
            .inVirtualFile(
                VirtualFilePattern()
                    .withName(
                        PlatformPatterns.string()
                            .with(object : PatternCondition<String>("SwiftPackageManifestFilter") {
                                // Only the file name is checked, not the file's contents.
                                override fun accepts(fileName: String, context: ProcessingContext?): Boolean {
                                    return SwiftPackageManifest.isValid(fileName)
                                }
                            })
                    )
            )
    }

    /**
     * STRING matches the whole literal expression. STRING_CONTENT matches an element inside the
     * SwiftString, one level deeper, whose grandparent is the literal expression.
     */
    val STRING: PsiElementPattern.Capture<out PsiElement> = any(SwiftLiteralExpression::class.java)
        .withChild(PlatformPatterns.psiElement(SwiftString::class.java))
    val STRING_CONTENT: PsiElementPattern.Capture<out PsiElement> = any().withParent(SwiftString::class.java)
        .withSuperParent(2, SwiftLiteralExpression::class.java)

    /**
     * The literal must be a direct child of an array or dictionary expression, as in `["A", "B"]`.
     */
    val STRING_IN_LIST: PsiElementPattern.Capture<out PsiElement> = STRING.withParent(PlatformPatterns.psiElement(SwiftParserTypes.ARRAY_DICTIONARY_EXPRESSION))

    /**
     * Two levels up from the literal, past the array, is the argument list item that holds the
     * whole array.
     */
    val STRING_IN_ARGUMENT_LIST: PsiElementPattern.Capture<out PsiElement> = STRING_IN_LIST
        .withSuperParent(2, PlatformPatterns.psiElement(SwiftParserTypes.ARGUMENT_LIST_ITEM))

    /**
     * Counting from the inner element: 1 is the SwiftString, 2 is the literal and 3 is the array.
     */
    val STRING_CONTENT_IN_ARGUMENT_LIST: PsiElementPattern.Capture<out PsiElement> = STRING_CONTENT
        .withSuperParent(3, PlatformPatterns.psiElement(SwiftParserTypes.ARRAY_DICTIONARY_EXPRESSION))

    val PACKAGE_DEPENDENCY_URL: PsiElementPattern.Capture<out PsiElement> = stringInArgument("url")

    val TARGET_DEPENDENCY: PsiElementPattern.Capture<out PsiElement> = stringInArgumentList("dependencies")
    val TARGET_DEPENDENCY_NAME: PsiElementPattern.Capture<out PsiElement> = stringContentInArgumentList("dependencies")

    /**
     * For `.target(name: "Core")`, "Core" matches: its parent is the `name:` item, and three
     * levels up is the call. That call's first non-whitespace child must have one of these exact
     * texts.
     */
    val TARGET_NAME: PsiElementPattern.Capture<out PsiElement> = stringInArgument("name")
        .withSuperParent(
            3, PlatformPatterns.psiElement(SwiftCallExpression::class.java)
                .withFirstNonWhitespaceChild(
                    PlatformPatterns.or(
                        PlatformPatterns.psiElement().withText(".target"),
                        PlatformPatterns.psiElement().withText(".testTarget"),
                        PlatformPatterns.psiElement().withText(".systemLibrary"),
                        PlatformPatterns.psiElement().withText("Target.target"),
                        PlatformPatterns.psiElement().withText("Target.testTarget"),
                        PlatformPatterns.psiElement().withText("Target.systemLibrary"),
                    )
                )
        )

    val TARGET_PATH: PsiElementPattern.Capture<out PsiElement> = stringInArgument("path")

    val PRODUCT_TARGET: PsiElementPattern.Capture<out PsiElement> = stringInArgumentList("targets")
    val PRODUCT_TARGET_NAME: PsiElementPattern.Capture<out PsiElement> = stringContentInArgumentList("targets")

    /**
     * Uses the same shape as TARGET_NAME, but accepts only library and executable product calls.
     */
    val PRODUCT_NAME: PsiElementPattern.Capture<out PsiElement> = stringInArgument("name")
        .withSuperParent(
            3, PlatformPatterns.psiElement(SwiftCallExpression::class.java)
                .withFirstNonWhitespaceChild(
                    PlatformPatterns.or(
                        PlatformPatterns.psiElement().withText(".library"),
                        PlatformPatterns.psiElement().withText(".executable"),
                        PlatformPatterns.psiElement().withText("Product.library"),
                        PlatformPatterns.psiElement().withText("Product.executable"),
                    )
                )
        )

    /**
     * Matches a literal passed directly as a named argument, as in `url: "..."`.
     */
    fun stringInArgument(argumentName: String): PsiElementPattern.Capture<out PsiElement> = STRING
        .withParent(
            PlatformPatterns.psiElement(SwiftParserTypes.ARGUMENT_LIST_ITEM)
                .withFirstNonWhitespaceChild(
                    PlatformPatterns.psiElement(SwiftParserTypes.ARGUMENT_NAME).withText(argumentName)
                )
        )

    /**
     * Matches a literal that is one element of an array passed as the named argument.
     */
    fun stringInArgumentList(argumentName: String): PsiElementPattern.Capture<out PsiElement> = STRING_IN_LIST
        .withSuperParent(
            2, PlatformPatterns.psiElement(SwiftParserTypes.ARGUMENT_LIST_ITEM)
                .withFirstNonWhitespaceChild(
                    PlatformPatterns.psiElement(SwiftParserTypes.ARGUMENT_NAME).withText(argumentName)
                )
        )

    /**
     * Four levels up from the inner element: SwiftString, literal, array, then the argument list
     * item.
     */
    fun stringContentInArgumentList(argumentName: String): PsiElementPattern.Capture<out PsiElement> = STRING_CONTENT_IN_ARGUMENT_LIST
        .withSuperParent(
            4, PlatformPatterns.psiElement(SwiftParserTypes.ARGUMENT_LIST_ITEM)
                .withFirstNonWhitespaceChild(
                    PlatformPatterns.psiElement(SwiftParserTypes.ARGUMENT_NAME).withText(argumentName)
                )
        )

    /**
     * Matches a literal inside an array argument when the call four levels up invokes a reference
     * named methodName. Any name can be passed, even though the condition's label mentions only
     * brew and apt.
     */
    fun systemPackageProvider(methodName: String): PsiElementPattern.Capture<out PsiElement> = STRING_IN_ARGUMENT_LIST
        .withSuperParent(
            4, PlatformPatterns.psiElement(SwiftCallExpression::class.java)
                .with(object : PatternCondition<SwiftCallExpression>("SystemPackageProvider.(brew|apt)") {
                    override fun accepts(expression: SwiftCallExpression, context: ProcessingContext?): Boolean {
                        // If the invoked expression is not a SwiftReferenceElement, the safe calls
                        // give null, which never equals methodName, so the call is rejected.
                        return (expression.invokedExpression as? SwiftReferenceElement)?.nameElement?.text == methodName
                    }
                })
        )
}

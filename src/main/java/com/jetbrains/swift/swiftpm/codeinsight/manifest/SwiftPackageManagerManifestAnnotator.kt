/*
 * Highlights problems in Swift package manifest files. Work only starts for Swift elements in a
 * project that has a Swift package project, inside a file SwiftPackageManifest accepts. The file's
 * leading comment is checked as a swift-tools-version header against the compiler version. String
 * literals matching the system package provider pattern are checked for whitespace and for
 * installation. A package that is not installed gets a warning carrying
 * InstallSystemPackageIntention, which hands the name to
 * SwiftPackageManagerInstallSystemPackageAction.
 */
package com.jetbrains.swift.swiftpm.codeinsight.manifest

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.icons.AllIcons
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.Annotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Iconable
import com.intellij.openapi.util.Version
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.ElementManipulators
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.jetbrains.swift.SwiftCompilerSettings
import com.jetbrains.swift.SwiftLanguage
import com.jetbrains.swift.psi.SwiftFile
import com.jetbrains.swift.psi.SwiftLiteralExpression
import com.jetbrains.swift.swiftpm.SwiftPackageManagerBundle
import com.jetbrains.swift.swiftpm.SwiftPackageManagerWorkspace
import com.jetbrains.swift.swiftpm.actions.SwiftPackageManagerInstallSystemPackageAction
import com.jetbrains.swift.swiftpm.codeinsight.resolve.system.SwiftPackageManagerSystemModuleResolver
import com.jetbrains.swift.swiftpm.manifest.SwiftPackageManifest
import javax.swing.Icon

class SwiftPackageManagerManifestAnnotator : Annotator {

    override fun annotate(element: PsiElement, holder: AnnotationHolder) {
        if(element.language != SwiftLanguage) return
        val project = element.project
        if(!SwiftPackageManagerWorkspace.getInstance(project).hasSwiftPackageProject()) return
        val file = element.containingFile.virtualFile
        if(!SwiftPackageManifest.isValid(file))
            return


        // The first branch matches only a comment that is a direct child of the file and has no
        // previous sibling, that is, the file's very first element.
        when {
            (element is PsiComment && element.parent is SwiftFile && element.prevSibling == null) ->
                annotateSwiftToolsVersion(element, holder)
            SwiftPackageManagerManifestPsiPatterns.systemPackageProvider(systemProviderMethodName).accepts(element) ->
                annotateSystemPackageProvider(element as SwiftLiteralExpression, holder)
        }
    }

    private fun annotateSwiftToolsVersion(element: PsiComment, holder: AnnotationHolder) {
        // A leading comment without this prefix gets no annotation at all.
        if(element.text.startsWith("// swift-tools-version:")) {
            // Takes the text after the first colon up to the first semicolon, or to the end if
            // there is none; e.g. "// swift-tools-version:5.3;x" gives "5.3".
            val versionRaw = element.text.substringAfter(':').substringBefore(';')
            val version = Version.parseVersion(versionRaw)
            if (version == null) {
                holder.newAnnotation(HighlightSeverity.ERROR, SwiftPackageManagerBundle.message("tools.version.invalid")).create()
            }
            else {
                val compilerVersion = SwiftCompilerSettings.getCompilerVersion()
                // E.g. a header of 5.9 with a compiler at 5.7 gives an error naming 5.7; with no
                // range set, the error covers the whole comment.
                if (version > compilerVersion) {
                    holder.newAnnotation(HighlightSeverity.ERROR, SwiftPackageManagerBundle.message("tools.version.not.supported", compilerVersion.toCompactString()))
                        .create()
                }
            }
        }
    }

    private fun annotateSystemPackageProvider(element: SwiftLiteralExpression, holder: AnnotationHolder) {
        val text = ElementManipulators.getValueText(element)
        // The value range is relative to the literal; cutOut shifts it by the literal's start, so
        // annotations cover only the text inside the quotes.
        val range = element.textRange.cutOut(ElementManipulators.getValueTextRange(element))

        // A name with whitespace is an error and is never checked for installation.
        if(StringUtil.containsWhitespaces(text)) {
            holder.newAnnotation(HighlightSeverity.ERROR, SwiftPackageManagerBundle.message("system.package.invalid"))
                .range(range)
                .create()
        } else if(!SwiftPackageManagerSystemModuleResolver.instance.isInstalled(text)) {
            // Only whitespace-free names that the resolver reports as not installed get this
            // warning and the install fix.
            holder.newAnnotation(HighlightSeverity.WARNING, SwiftPackageManagerBundle.message("system.package.missing", text))
                .range(range)
                .withFix(InstallSystemPackageIntention(text))
                .create()
        }
    }


    /**
     * Quick fix offered on a missing system package; it is always available and installs just the
     * one captured name.
     */
    class InstallSystemPackageIntention(
        private val packageName: String,
    ) : IntentionAction, Iconable {
        /**
         * The text names the system provider, not the package.
         */
        override fun getText(): String =
            SwiftPackageManagerBundle.message("system.package.install", SwiftPackageManagerInstallSystemPackageAction.systemProviderName)

        override fun getIcon(@Iconable.IconFlags flags: Int): Icon = AllIcons.Actions.Install

        override fun getFamilyName(): String = SwiftPackageManagerBundle.message("system.package.install.family")

        override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean = true

        override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
            SwiftPackageManagerInstallSystemPackageAction.invoke(project, listOf(packageName))
        }

        /**
         * invoke runs outside a write action.
         */
        override fun startInWriteAction(): Boolean = false
    }


    companion object {
        /**
         * The lowercased name of the system package kind, computed once and used as the method
         * name whose literal arguments annotate checks.
         */
        private val systemProviderMethodName = SwiftPackageManagerSystemModuleResolver.systemPackageKind.name.lowercase()
    }
}

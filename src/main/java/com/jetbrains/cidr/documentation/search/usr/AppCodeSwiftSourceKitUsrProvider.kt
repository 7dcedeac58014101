/*
 * Resolves the Swift symbol at an element's position into USR strings by asking SourceKit, then
 * wraps each one with its language for Xcode documentation search. collectUsrInfos filters the
 * element first: it must be Swift, in the local file system and not a module file. It then gathers
 * compile arguments and passes the file path, text and element offset to doCollectUsrInfos. That
 * method runs the SourceKit query in a GlobalScope coroutine and blocks the caller only up to a
 * timeout. A missing service, a SourceKitException or a timeout each give an empty result.
 */
package com.jetbrains.cidr.documentation.search.usr

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.documentation.XcodeDocumentationProvider
import com.jetbrains.cidr.documentation.search.SourceLanguage
import com.jetbrains.cidr.documentation.search.usrs.XcodeDocumentationUsrInfo
import com.jetbrains.cidr.documentation.search.usrs.XcodeDocumentationUsrProvider
import com.jetbrains.swift.SwiftSourceKitCompileArgumentsCollector
import com.jetbrains.swift.codeinsight.resolve.module.SwiftModuleUtil
import com.jetbrains.swift.sourcekitd.SourceKitService
import com.jetbrains.swift.sourcekitd.SourceKitServiceManager
import com.jetbrains.swift.sourcekitd.wrapper.SourceKitException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

class AppCodeSwiftSourceKitUsrProvider : XcodeDocumentationUsrProvider() {

    /**
     * Set once per instance: 300 ms normally, 60,000 ms in unit test mode.
     */
    private val sourceKitTimeoutMillis: Long = if (ApplicationManager.getApplication().isUnitTestMode) 60_000 else 300

    override fun collectUsrInfos(psiElement: PsiElement): List<XcodeDocumentationUsrInfo> {
        val language = SourceLanguage.of(psiElement)
        if (language != SourceLanguage.SWIFT) return emptyList()

        val containingFile = psiElement.containingFile ?: return emptyList()
        val virtualFile = containingFile.virtualFile
        if (!virtualFile.isInLocalFileSystem || SwiftModuleUtil.isModuleFile(virtualFile)) return emptyList()

        // collectArguments has already logged a warning when this is null, so the lookup just ends
        // empty here.
        val swiftArguments = collectArguments(containingFile) ?: return emptyList()

        // The in-memory PSI text is sent together with the element's text offset into that same
        // text.
        val documentText = containingFile.text
        val offset = psiElement.textOffset
        val sourceKit = SourceKitServiceManager.getInstance().sourceKit

        val usrs = doCollectUsrInfos(sourceKit, virtualFile, documentText, offset, swiftArguments)

        return usrs.map { XcodeDocumentationUsrInfo(it, language) }
    }

    private fun doCollectUsrInfos(
        sourceKit: SourceKitService?,
        virtualFile: VirtualFile,
        documentText: String,
        offset: Int,
        swiftArguments: List<String>
    ): List<String> {
        val deferredSourceKit = GlobalScope.async {
            try {
                // A null service makes this block yield null, which becomes an empty list at the
                // timed wait below.
                sourceKit?.findUniversalSymbolResolution(
                    virtualFile.path, documentText, offset, swiftArguments
                )
            }
            catch (e: SourceKitException) {
                XcodeDocumentationProvider.LOG.warn("Exception during USR lookup", e)
                emptyList()
            }
        }

        // The lookup is waited for only up to the timeout; no result yields an empty list
        val usrStrings = runBlocking {
            // A null from the timeout and a null from the query both fall through to emptyList.
            withTimeoutOrNull(sourceKitTimeoutMillis) { deferredSourceKit.await() }
        } ?: emptyList()

        return usrStrings
    }

    private fun collectArguments(containingFile: PsiFile): List<String>? {
        val swiftArguments = SwiftSourceKitCompileArgumentsCollector.findInstance(containingFile)
            ?.getArgumentsForFile(containingFile, false)
        // Null comes either from no collector instance for the file or from that collector
        // returning no arguments.
        if (swiftArguments == null) {
            XcodeDocumentationProvider.LOG.warn("Failed to obtain documentation SourceKit arguments for file $containingFile")
            return null
        }
        return swiftArguments
    }
}

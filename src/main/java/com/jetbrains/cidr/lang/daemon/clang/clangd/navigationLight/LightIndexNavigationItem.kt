/*
 * A navigation item for a symbol found by the light index, built from a file, a possibly qualified
 * name and the stored symbol info. It turns the stored 1-based line and column into 0-based
 * values, clamped at zero. It splits the name at its last "::" into a short name and a namespace.
 * It uses the position to open the file or to build a navigation request, and it chooses the
 * popup's text, location and icon from the name parts and the symbol kind.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.navigationLight

import com.intellij.navigation.ItemPresentation
import com.intellij.navigation.NavigationItem
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.navigation.NavigationRequest

import icons.CidrLangIcons

import javax.swing.Icon

import org.eclipse.lsp4j.SymbolKind

class LightIndexNavigationItem(val file: VirtualFile, val maybeQualifiedName: String, lightInfo: LightSymbolInfo, val project: Project) :
    NavigationItem {
    val kind: SymbolKind = lightInfo.kind
    // convert to 0-based
    val position: Pair<Int, Int> = (lightInfo.line - 1).coerceAtLeast(0) to (lightInfo.column - 1).coerceAtLeast(0)
    /**
     * For "ns::inner::foo" this gives "foo", and the namespace below gives "ns::inner".
     */
    val shortName: String = maybeQualifiedName.substringAfterLast("::")
    /**
     * Without "::" the short name equals the whole name and the namespace is empty, since
     * substringBeforeLast returns the given missing-delimiter value when the delimiter is absent.
     */
    val namespace: String = maybeQualifiedName.substringBeforeLast("::", "")

    override fun getName(): String {
        return shortName
    }

    /**
     * Always true, even though navigationRequest may still return null.
     */
    override fun canNavigate(): Boolean = true

    override fun canNavigateToSource(): Boolean = true

    override fun navigate(requestFocus: Boolean) {
        val descriptor = OpenFileDescriptor(project, file, position.first, position.second)
        FileEditorManager.getInstance(project).openTextEditor(descriptor, requestFocus)
    }

    override fun navigationRequest(): NavigationRequest? {
        // Without a loaded document for the file there is no offset to go to, so no request is
        // made.
        val document = FileDocumentManager.getInstance().getDocument(file) ?: return null
        // The offset is the start of the 0-based line plus the column; a position of (4, 2) gives
        // the start offset of line index 4 plus 2.
        val offset = document.getLineStartOffset(position.first) + position.second
        return NavigationRequest.sourceNavigationRequest(project, file, offset)
    }

    override fun getPresentation(): ItemPresentation {
        return object : ItemPresentation {
            override fun getPresentableText(): String {
                // The short name is shown after a fixed prefix, and the namespace is shown as the
                // location.
                return "\u26A1\uFE0F$shortName"
            }

            override fun getLocationString(): String {
                return namespace
            }

            override fun getIcon(unused: Boolean): Icon? {
                // Class and Struct share one icon; any kind not listed here gets no icon.
                return when (kind) {
                    SymbolKind.Namespace -> CidrLangIcons.CodeAssistantNamespace
                    SymbolKind.Class,
                    SymbolKind.Struct -> CidrLangIcons.CodeAssistantStruct

                    SymbolKind.Enum -> CidrLangIcons.CodeAssistantEnum
                    SymbolKind.Function -> CidrLangIcons.CodeAssistantFunction
                    SymbolKind.Variable -> CidrLangIcons.CodeAssistantGlobal
                    else -> null
                }
            }
        }
    }
}

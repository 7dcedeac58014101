/*
 * Supplies a bundled JSON schema to the IDE's JSON Schema support for clang-format configuration
 * files, so their YAML content is validated and completed. isAvailable decides which files get the
 * schema, and getSchemaFile picks a dark or light resource from the current editor scheme. The
 * schema is embedded, not shown to users, and declared as draft 7.
 */
package com.jetbrains.clangFormat.language

import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.cidr.lang.daemon.clang.format.ClangFormatFileUtils
import com.jetbrains.clangFormat.messages.ClangFormatBundle
import com.jetbrains.jsonSchema.extension.JsonSchemaFileProvider
import com.jetbrains.jsonSchema.extension.JsonSchemaProviderFactory
import com.jetbrains.jsonSchema.extension.SchemaType
import com.jetbrains.jsonSchema.impl.JsonSchemaVersion
import org.jetbrains.yaml.YAMLFileType

object ClangFormatSchemaProvider : JsonSchemaFileProvider {
    /**
     * Formatted with an empty argument and built once on first use; getName and getPresentableName
     * both return this same text.
     */
    private val ourPresentableName: String by lazy {
        ClangFormatBundle.message("cf.title.actual.clang.format", "")
    }

    override fun isAvailable(file: VirtualFile): Boolean {
        // Real clang-format config files always qualify. Any other file qualifies only if it is an
        // in-memory YAML file whose name starts with the same title text used for the display
        // name.
        if (!ClangFormatFileUtils.isClangFormatConfig(file)) {
            // In-memory YAML files showing the effective clang-format settings also get the schema
            return (file is LightVirtualFile
                    && FileTypeRegistry.getInstance().isFileOfType(file, YAMLFileType.YML)
                    && file.getName().startsWith(ClangFormatBundle.message("cf.title.actual.clang.format", "")))
        }
        return true
    }

    override fun getName(): String {
        return ourPresentableName
    }

    override fun getSchemaFile(): VirtualFile? {
        // The scheme is read on every call, so the returned resource follows the current dark or
        // light editor setting.
        val isDark = EditorColorsManager.getInstance().isDarkEditor()
        return JsonSchemaProviderFactory.getResourceFile(
            ClangFormatSchemaProvider::class.java,
            "/schemas/" + (if (isDark) "clangformatDark.json" else "clangformat.json")
        )
    }

    override fun isUserVisible(): Boolean {
        return false
    }

    override fun getSchemaType(): SchemaType {
        return SchemaType.embeddedSchema
    }

    override fun getSchemaVersion(): JsonSchemaVersion {
        return JsonSchemaVersion.SCHEMA_7
    }

    override fun getPresentableName(): String {
        return ourPresentableName
    }
}

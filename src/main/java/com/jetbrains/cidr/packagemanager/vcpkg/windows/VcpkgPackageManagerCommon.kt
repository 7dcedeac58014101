/*
 * Provides Kotlin UI DSL row extensions that add the shared fields of the vcpkg package manager
 * forms: a name text field and a folder-path field with a browse button. Each field is bound
 * two-way to an AtomicProperty, fills the row width, carries a tooltip and is validated as the
 * user types. Name checks reject blank and duplicate names before any caller-supplied check runs.
 * Path checks reject blank or unparsable paths and only warn when the path already exists.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.windows

import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.layout.ValidationInfoBuilder
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle

import java.nio.file.InvalidPathException
import java.nio.file.Path
import kotlin.io.path.exists

class VcpkgPackageManagerCommon {
  companion object {
    /**
     * Checks run in order, and the first failure wins. The uniqueness test is an exact,
     * case-sensitive match, so "Vcpkg" passes when "vcpkg" exists. The extra validation is reached
     * only when both built-in checks pass, and a null result means the name is valid.
     */
    fun Row.nameWithBindText(bind: AtomicProperty<String>, packageManagersNames: Collection<String>, additionalValidation: ((ValidationInfoBuilder, JBTextField) -> ValidationInfo?)? = null) =
      textField().bindText(bind).align(AlignX.FILL).validationInfo { builder, field ->
        when {
          // Whitespace-only input such as "  " counts as blank.
          field.text.isNullOrBlank() -> builder.error(PackageManagerBundle.message("vcpkg.add.new.package.manager.name.must.be.not.blank"))
          packageManagersNames.any { it == field.text } -> builder.error(PackageManagerBundle.message("vcpkg.add.new.package.manager.name.must.be.unique"))
          else -> additionalValidation?.invoke(builder, field)
        }
      }.applyToComponent {
        toolTipText = PackageManagerBundle.message("vcpkg.add.new.package.manager.name.tooltip")
      }

    fun Row.localPathWithDirectory(project: Project, bind: AtomicProperty<String>) : Cell<TextFieldWithBrowseButton> {
      // The chooser lets the user pick exactly one directory.
      val descriptor = FileChooserDescriptorFactory.createSingleFolderDescriptor()
        .withTitle(PackageManagerBundle.message("vcpkg.add.new.package.manager.field.local.path.name.window"))
      return textFieldWithBrowseButton(descriptor, project)
        .bindText(bind)
        .validationInfo { builder, field ->
          if (field.text.isBlank())
            builder.error(PackageManagerBundle.message("vcpkg.add.new.package.manager.path.must.be.not.blank"))
          else {
            try {
              // Path.of throws InvalidPathException for text the file system cannot parse, which
              // the catch below turns into the same error.
              val path = Path.of(field.text)
              // A root such as "/" has no file name, so it is rejected.
              if (path.fileName == null)
                builder.error(PackageManagerBundle.message("vcpkg.add.new.package.manager.path.must.be.correct"))
              else if (path.exists())
                // This is a warning rather than an error, so an existing path does not block the
                // dialog; the message shows only the last path segment.
                builder.warning(PackageManagerBundle.message("vcpkg.add.new.package.manager.path.already.exists", path.fileName))
              else null
            } catch (e: InvalidPathException) {
              builder.error(PackageManagerBundle.message("vcpkg.add.new.package.manager.path.must.be.correct"))
            }
          }
        }
        .align(AlignX.FILL)
        .applyToComponent {
          textField.toolTipText = PackageManagerBundle.message("vcpkg.add.new.package.manager.path.tooltip")
        }
    }
  }
}

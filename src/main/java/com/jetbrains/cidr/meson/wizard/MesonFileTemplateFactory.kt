/*
 * Supplies the IDE with a template group for Meson build files: one group titled from the message
 * bundle holds four entries (C and C++ executable and library), each built by createDescriptor
 * from a localized label and a template file name constant.
 */
package com.jetbrains.cidr.meson.wizard

import com.intellij.clion.meson.icons.ClionMesonIcons as ClionMesonCoreIcons
import com.intellij.ide.fileTemplates.FileTemplateGroupDescriptor
import com.intellij.ide.fileTemplates.FileTemplateGroupDescriptorFactory
import com.jetbrains.cidr.meson.bundle.MesonBundle

internal class MesonFileTemplateFactory : FileTemplateGroupDescriptorFactory {
    /**
     * The same Meson icon marks the group and every entry, so only the label and the file name
     * differ between entries.
     */
    override fun getFileTemplatesDescriptor(): FileTemplateGroupDescriptor =
      FileTemplateGroupDescriptor(
        MesonBundle.message("template.meson.project"), ClionMesonCoreIcons.Meson,
        createDescriptor(MesonBundle.message("template.meson.project.c.executable"), MESON_C_EXECUTABLE_NAME, ClionMesonCoreIcons.Meson),
        createDescriptor(MesonBundle.message("template.meson.project.c.library"), MESON_C_LIBRARY_NAME, ClionMesonCoreIcons.Meson),
        createDescriptor(MesonBundle.message("template.meson.project.cpp.executable"), MESON_CPP_EXECUTABLE_NAME, ClionMesonCoreIcons.Meson),
        createDescriptor(MesonBundle.message("template.meson.project.cpp.library"), MESON_CPP_LIBRARY_NAME, ClionMesonCoreIcons.Meson)
      )
}

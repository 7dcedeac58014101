/*
 * Supplies the structure view for a Meson file by handing the editor, which may be null, and the
 * file to a MesonStructureViewModel.
 */
package com.jetbrains.cidr.meson.editor.structure

import com.intellij.ide.structureView.StructureViewModel
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder
import com.intellij.openapi.editor.Editor
import com.jetbrains.cidr.meson.psi.MesonFile

class MesonTreeStructureViewBuilder(private val mesonFile: MesonFile) : TreeBasedStructureViewBuilder() {

    override fun createStructureViewModel(editor: Editor?): StructureViewModel {
        return MesonStructureViewModel(editor, mesonFile)
    }
}

/*
 * Pairs a display name with an Apple file type for project-view nodes and is built only through
 * getNameAndType, which accepts a PBX reference, a PBX project file or a workspace item.
 */
package com.jetbrains.cidr.projectView

import com.jetbrains.cidr.xcode.frameworks.AppleFileType
import com.jetbrains.cidr.xcode.frameworks.AppleFileTypeManager
import com.jetbrains.cidr.xcode.model.PBXProjectFile
import com.jetbrains.cidr.xcode.model.PBXReference
import com.jetbrains.cidr.xcode.model.XCWorkspaceItem
import org.jetbrains.annotations.Nls

class NameAndType private constructor(
  @get:Nls val name: String?, val fileType: AppleFileType?) {
  companion object {
    @JvmStatic
    fun getNameAndType(o: Any): NameAndType {
      return if (o is PBXReference) {
        NameAndType(o.displayName, o.fileType)
      }
      else if (o is PBXProjectFile) {
        NameAndType(o.name, null)
      }
      else if (o is XCWorkspaceItem) {
        // The workspace item's type is looked up from its file name.
        NameAndType(o.name, AppleFileTypeManager.getInstance().findFileTypeByFilename(o.name))
      }
      else {
        // Any other object is rejected, with its string form as the message.
        throw IllegalArgumentException(o.toString())
      }
    }
  }
}

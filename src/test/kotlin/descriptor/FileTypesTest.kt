package descriptor

import com.intellij.idea.startApplication
import com.intellij.ide.highlighter.XmlFileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.jetbrains.cidr.cocoapods.CocoaPodsFileType
import com.jetbrains.cidr.xcode.plist.PlistFileType
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

/** The start hands the descriptor's file types and file type factories to the FileTypeManager. */
class FileTypesTest {
  @Test
  fun declaredFileTypesAreFoundByFileName() {
    // The file types only become known once the application has started, so the manager is asked
    // for them afterwards.
    startApplication(emptyList())
    val manager = FileTypeManager.getInstance()
    // assertSame is used because each file type is a single shared instance.
    assertSame(PlistFileType.INSTANCE, manager.getFileTypeByFileName("Info.plist"))
    assertSame(CocoaPodsFileType.FILE_TYPE, manager.getFileTypeByFileName("Podfile.lock"))
    // A .xcscheme file is expected to map to the platform's XML type rather than a type of the
    // plugin.
    assertSame(XmlFileType.INSTANCE, manager.getFileTypeByFileName("App.xcscheme"))
  }
}

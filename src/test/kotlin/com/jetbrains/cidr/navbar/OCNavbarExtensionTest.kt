/*
 * Checks how the navigation bar extension treats directories inside the Xcode layout that
 * selectMadeUpXcodeWithIosSdk creates. The SDK root is replaced by an SDK element labelled "iOS
 * 17.0". The element's parent adjusts to nothing, and any other directory passes through as the
 * same object.
 */
package com.jetbrains.cidr.navbar

import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiDirectory
import com.jetbrains.cidr.xcode.selectMadeUpXcodeWithIosSdk
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.lang.reflect.Proxy

class OCNavbarExtensionTest {
  @Test
  fun `an SDK folder shows as its SDK, which ends the bar`(@TempDir dir: File) {
    val sdkRoot = selectMadeUpXcodeWithIosSdk(dir)
    val ios = File(dir, "Xcode.app/Contents/Developer/Platforms/iPhoneOS.platform")
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir.toPath())

    // Builds a PsiDirectory as a dynamic proxy: only getProject and getVirtualFile answer, and
    // every other call returns null. refreshAndFindFileByIoFile refreshes first, so the freshly
    // created folders are found.
    fun directory(file: File) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PsiDirectory::class.java)) { _, m, _ ->
      when (m.name) { "getProject" -> project; "getVirtualFile" -> LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file); else -> null }
    } as PsiDirectory

    val navbar = OCNavbarExtension()
    val sdk = navbar.adjustElement(directory(sdkRoot)) as SdkBarElement
    assertEquals("iOS 17.0", navbar.getPresentableText(sdk))
    // adjusting the SDK element's parent yields null, which is how the bar ends at the SDK.
    assertNull(navbar.adjustElement(navbar.getParent(sdk)!!), "nothing before the SDK")
    val plain = directory(ios)
    assertSame(plain, navbar.adjustElement(plain), "other folders stay as they are")
  }
}

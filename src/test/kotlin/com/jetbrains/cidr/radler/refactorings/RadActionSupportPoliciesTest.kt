/*
 * Checks which actions RadFileRenameActionSupportPolicy and RadCMakeActionSupportPolicy make
 * available and which call strategy they choose. The PSI elements are dynamic proxies whose every
 * method returns null.
 */
package com.jetbrains.cidr.radler.refactorings

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.jetbrains.rider.actions.RiderActionCallStrategy
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.lang.reflect.Proxy

class RadActionSupportPoliciesTest {
  /**
   * A call to a method with a primitive return type would throw on this proxy, since the handler
   * returns null.
   */
  private inline fun <reified T : PsiElement> psi(): T =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, _, _ -> null } as T

  @Test
  fun `only Rename of a whole file is offered, backend first, and the CMake policy needs a file reference under a caret`() {
    val file = psi<PsiFile>()
    val files = RadFileRenameActionSupportPolicy()
    assertTrue(files.isAvailable(file, "Rename"))
    assertFalse(files.isAvailable(psi<PsiElement>(), "Rename"))
    assertFalse(files.isAvailable(file, "SafeDelete"))
    assertEquals(RiderActionCallStrategy.BACKEND_FIRST, files.getCallStrategy(file, "Rename"))

    // No editor shows the element, so there is no caret and no file reference under it.
    val cmake = RadCMakeActionSupportPolicy()
    assertFalse(cmake.isAvailable(file, "Rename"))
    assertEquals(RiderActionCallStrategy.BACKEND_FIRST, cmake.getCallStrategy(file, "Rename"))
  }
}

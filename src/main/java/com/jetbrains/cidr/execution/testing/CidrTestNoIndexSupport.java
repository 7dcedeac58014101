package com.jetbrains.cidr.execution.testing;

import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * For frameworks whose tests are not in a test index: the test objects already found for an
 * element, kept on the element by the protocol prefix of their framework.
 */
public final class CidrTestNoIndexSupport {
  private static final Key<Map<String, CidrTestScopeElement>> TEST_OBJECTS = Key.create("CidrTestNoIndexSupport.TEST_OBJECTS");

  private CidrTestNoIndexSupport() {
  }

  @Nullable
  public static CidrTestScopeElement findCachedTestObject(@Nullable PsiElement element, @NotNull String protocolPrefix) {
    Map<String, CidrTestScopeElement> objects = element == null ? null : element.getUserData(TEST_OBJECTS);
    return objects == null ? null : objects.get(protocolPrefix);
  }
}

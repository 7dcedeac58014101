// Stand-in for the Swift language engine's SwiftCallableReferenceInfo: what the resolver knows of a call it resolves (place,
// arguments, expected result).
package com.jetbrains.swift.codeinsight.resolve.reference;

import com.intellij.psi.PsiElement;
import com.jetbrains.swift.psi.impl.types.substitution.SwiftExpectedTypeInfo;
import com.jetbrains.swift.psi.impl.types.substitution.SwiftPartialSubstitutor;
import com.jetbrains.swift.psi.types.SwiftTupleType;
import com.jetbrains.swift.psi.types.SwiftType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public interface SwiftCallableReferenceInfo {
  @NotNull PsiElement getPlace();

  boolean isCall();

  @NotNull SwiftTupleType getCallArguments(int uptoArgument, boolean partialTypeResolveAllowed);

  @NotNull List<SwiftExpectedTypeInfo> getExpectedTypes(boolean defaultValue, @NotNull SwiftPartialSubstitutor partialSubstitutor);

  @NotNull List<SwiftType> getExplicitGenericArguments();

  @Nullable List<String> getArgumentLabels();

  /** The key resolve results of this call are cached under. */
  @NotNull Object getCacheKey();

  boolean getHasExplicitGenerics();

  boolean isQualified();
}

// Stand-in for the C/C++ language engine's OCPropertySymbol: an Objective-C property.
package com.jetbrains.cidr.lang.symbols.objc;

import com.jetbrains.cidr.lang.symbols.OCSymbol;

public interface OCPropertySymbol extends OCSymbol, OCMemberSymbol {

  /** Hands the property's getter and setter to the processor; none without symbol tables. */
  default boolean processAccessorMethods(@org.jetbrains.annotations.NotNull com.intellij.util.Processor<? super OCMethodSymbol> processor, boolean includeImplementations,
                                         @org.jetbrains.annotations.NotNull com.intellij.openapi.project.Project project) {
    return true;
  }

  /** Hands the property's @synthesize statements to the processor; none without symbol tables. */
  default boolean processSynthesizes(@org.jetbrains.annotations.NotNull com.intellij.util.Processor<? super OCSynthesizeSymbol> processor,
                                     @org.jetbrains.annotations.NotNull com.intellij.openapi.project.Project project) {
    return true;
  }
}

/*
 * Builds an intention that sets or clears a function's const member qualifier. The public
 * constructor takes the symbol's current type, derives a copy with only const changed, and passes
 * it to the base change-type action; the stored flag then picks the menu wording.
 */
package com.jetbrains.cidr.lang.quickfixes;

import com.jetbrains.cidr.lang.symbols.OCCompilationContext;
import com.jetbrains.cidr.lang.symbols.cpp.OCFunctionSymbol;
import com.jetbrains.cidr.lang.types.OCFunctionType;

import org.jetbrains.annotations.NotNull;

public class OCChangeFunctionConstAction extends OCChangeTypeIntentionAction {
  private final OCFunctionSymbol myFunctionSymbol;
  private final boolean myIsConst;

  private OCChangeFunctionConstAction(@NotNull OCFunctionSymbol functionSymbol,
                                      @NotNull OCFunctionType oldType,
                                      boolean isConst,
                                      @NotNull OCCompilationContext context) {
    // Volatile, lvalue-ref and rvalue-ref qualifiers are copied from the old type, so a const
    // volatile function with isConst false becomes volatile only.
    super(functionSymbol, oldType.cloneWithFunctionAttributes(isConst, oldType.isVolatile(), oldType.isLValueRef(), oldType.isRValueRef()), context);
    myFunctionSymbol = functionSymbol;
    myIsConst = isConst;
  }

  public OCChangeFunctionConstAction(@NotNull OCFunctionSymbol functionSymbol,
                                     boolean isConst,
                                     @NotNull OCCompilationContext context) {
    this(functionSymbol, functionSymbol.getType(), isConst, context);
  }

  @Override
  protected String getTextInternal() {
    // A compilation context is built here from the symbol and project for naming, giving text such
    // as "Make <name with kind> non-const".
    return "Make " +
           myFunctionSymbol.getNameWithKindLowercase(OCCompilationContext.create(myFunctionSymbol, myProject)) +
           (myIsConst ? " const" : " non-const");
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return "Change const qualifier";
  }
}

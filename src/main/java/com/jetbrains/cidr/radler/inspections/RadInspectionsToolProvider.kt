/*
 * Gives the IntelliJ inspection framework, through the InspectionToolProvider interface, the set
 * of local inspection classes this package contributes. getInspectionClasses builds a fresh
 * ArrayList on each call and appends class literals in a fixed order under commented group
 * headings. It then converts the list to an array. The only branch reads the application's
 * internal-mode flag once and uses it to decide whether CppEvaluationInternalFailure is included;
 * every other entry is added unconditionally. No state is kept between calls, so each call returns
 * a newly built array that reflects the internal flag at that moment.
 */
package com.jetbrains.cidr.radler.inspections

import com.intellij.codeInspection.InspectionToolProvider
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.openapi.application.ApplicationManager

/**
 * Has no fields or constructor parameters, so all of its output comes from getInspectionClasses
 * and the internal-mode flag read there.
 */
class RadInspectionsToolProvider : InspectionToolProvider {
  /**
   * The bound Class<out LocalInspectionTool> lets only LocalInspectionTool subclasses be added, so
   * a class of any other inspection kind fails to compile here rather than at run time. The array
   * keeps insertion order: CppSmartPointerVsMakeFunction lands at index 0, CppCStyleCast at index
   * 1, and CppInconsistentNaming is last.
   */
  override fun getInspectionClasses(): Array<Class<out LocalInspectionTool>> {
    // A new list is built on every call, so callers never share one array, and writing into a
    // returned array cannot change what a later call returns. The list does not reject duplicates,
    // so adding the same class twice would place it twice in the result.
    val result = ArrayList<Class<out LocalInspectionTool>>()
    // Read once, before any entry is added, and used only by the if block further down; the
    // captured value fixes the outcome for this call, while the next call reads the flag again.
    val isInternalMode = ApplicationManager.getApplication().isInternal

    // ---------------- C++ ----------------
    result.add(CppSmartPointerVsMakeFunction::class.java)
    // No import names these classes, so each one listed here resolves from this same package;
    // moving an inspection class to another package needs a matching import for its line to keep
    // compiling.
    result.add(CppCStyleCast::class.java)
    result.add(CppFunctionalStyleCast::class.java)
    result.add(CppReinterpretCastFromVoidPtr::class.java)
    result.add(CppNonExplicitConvertingConstructor::class.java)
    result.add(CppNonExplicitConversionOperator::class.java)
    result.add(CppDiscardedPostfixOperatorResult::class.java)
    result.add(CppConstValueFunctionReturnType::class.java)
    result.add(CppMemberFunctionMayBeConst::class.java)
    result.add(CppMemberFunctionMayBeStatic::class.java)
    result.add(CppLocalVariableMayBeConst::class.java)
    result.add(CppParameterMayBeConst::class.java)
    result.add(CppVariableCanBeMadeConstexpr::class.java)
    result.add(CppParameterMayBeConstPtrOrRef::class.java)
    result.add(CppPassValueParameterByConstReference::class.java)
    result.add(CppThrowExpressionCanBeReplacedWithRethrow::class.java)
    result.add(CppZeroConstantCanBeReplacedWithNullptr::class.java)
    result.add(CppCompileTimeConstantCanBeReplacedWithBooleanConstant::class.java)
    result.add(CppIfCanBeReplacedByConstexprIf::class.java)
    // The missing Cpp prefix on this and the next two names changes nothing here, since each entry
    // is handled only as a class literal.
    result.add(IfStdIsConstantEvaluatedCanBeReplaced::class.java)
    result.add(StdIsConstantEvaluatedWillAlwaysEvaluateToConstant::class.java)
    result.add(ConstevalIfIsAlwaysConstant::class.java)
    result.add(CppClassCanBeFinal::class.java)
    result.add(CppUseStructuredBinding::class.java)
    result.add(CppUseTypeTraitAlias::class.java)
    result.add(CppUseAlgorithmWithCount::class.java)
    result.add(CppUseRangeAlgorithm::class.java)
    result.add(CppUseElementsView::class.java)
    result.add(CppUseStdSize::class.java)
    result.add(CppForLoopCanBeReplacedWithWhile::class.java)
    result.add(CppJoinDeclarationAndAssignment::class.java)
    result.add(CppReplaceTieWithStructuredBinding::class.java)
    result.add(CppReplaceMemsetWithZeroInitialization::class.java)
    result.add(CppUseAssociativeContains::class.java)
    result.add(CppUseEraseAlgorithm::class.java)
    result.add(CppUseFamiliarTemplateSyntaxForGenericLambdas::class.java)
    result.add(CppTooWideScope::class.java)
    result.add(CppTooWideScopeInitStatement::class.java)
    result.add(CppRedundantNamespaceDefinition::class.java)
    result.add(CppNonInlineFunctionDefinitionInHeaderFile::class.java)
    result.add(CppNonInlineVariableDefinitionInHeaderFile::class.java)
    result.add(CppFunctionIsNotImplemented::class.java)
    result.add(CppPrivateSpecialMemberFunctionIsNotImplemented::class.java)
    result.add(CppHiddenFunction::class.java)
    result.add(CppHidingFunction::class.java)
    result.add(CppPolymorphicClassWithNonVirtualPublicDestructor::class.java)
    result.add(CppAbstractClassWithoutSpecifier::class.java)
    result.add(CppIncompleteSwitchStatement::class.java)
    result.add(CppDefaultCaseNotHandledInSwitchStatement::class.java)
    result.add(CppPossiblyErroneousEmptyStatements::class.java)
    result.add(CppExpressionWithoutSideEffects::class.java)
    result.add(CppNoDiscardExpression::class.java)
    result.add(CppFunctionResultShouldBeUsed::class.java)
    result.add(CppMissingKeywordThrow::class.java)
    result.add(CppDependentTypeWithoutTypenameKeyword::class.java)
    result.add(CppDependentTemplateWithoutTemplateKeyword::class.java)
    result.add(CppImplicitDefaultConstructorNotAvailable::class.java)
    result.add(CppClassNeedsConstructorBecauseOfUninitializedMember::class.java)
    result.add(CppUninitializedNonStaticDataMember::class.java)
    result.add(CppRangeBasedForIncompatibleReference::class.java)
    result.add(CppZeroValuedExpressionUsedAsNullPointer::class.java)
    result.add(CppPossiblyUnintendedObjectSlicing::class.java)
    result.add(CppPossiblyUninitializedMember::class.java)
    result.add(CppDeclaratorDisambiguatedAsFunction::class.java)
    result.add(CppVirtualFunctionInFinalClass::class.java)
    result.add(CppMustBePublicVirtualToImplementInterface::class.java)
    result.add(CppDeclarationSpecifierWithoutDeclarators::class.java)
    result.add(CppEmptyDeclaration::class.java)
    result.add(CppDeclarationHidesLocal::class.java)
    result.add(CppDeclarationHidesUncapturedLocal::class.java)
    result.add(CppMismatchedClassTags::class.java)
    result.add(CppUsingResultOfAssignmentAsCondition::class.java)
    result.add(CppIntegralToPointerConversion::class.java)
    result.add(CppPointerToIntegralConversion::class.java)
    result.add(CppIncompatiblePointerConversion::class.java)
    result.add(CppPointerConversionDropsQualifiers::class.java)
    result.add(CppStringLiteralToCharPointerConversion::class.java)
    result.add(CppNonExceptionSafeResourceAcquisition::class.java)
    result.add(CppVirtualFunctionCallInsideCtor::class.java)
    result.add(CppAbstractVirtualFunctionCallInCtor::class.java)
    result.add(CppInvalidLineContinuation::class.java)
    result.add(CppPrintfBadFormat::class.java)
    result.add(CppPrintfRiskyFormat::class.java)
    result.add(CppPrintfMissedArg::class.java)
    result.add(CppPrintfExtraArg::class.java)
    // Each add is a separate, unconditional call, so leaving one inspection out of this provider
    // means removing its line or wrapping it in a check like the internal-mode one below.
    result.add(CppBoostFormatBadCode::class.java)
    result.add(CppBoostFormatLegacyCode::class.java)
    result.add(CppBoostFormatMixedArgs::class.java)
    result.add(CppBoostFormatTooFewArgs::class.java)
    result.add(CppBoostFormatTooManyArgs::class.java)
    result.add(CppDeprecatedEntity::class.java)
    result.add(CppDeprecatedOverridenMethod::class.java)
    result.add(CppMissingIncludeGuard::class.java)
    result.add(CppDoxygenSyntaxError::class.java)
    result.add(CppDoxygenUnresolvedReference::class.java)
    result.add(CppDoxygenUndocumentedParameter::class.java)
    result.add(CppDeletingVoidPointer::class.java)
    result.add(CppBooleanIncrementExpression::class.java)
    result.add(CppDeprecatedRegisterStorageClassSpecifier::class.java)
    result.add(CppIdenticalOperandsInBinaryExpression::class.java)
    result.add(CppEqualOperandsInBinaryExpression::class.java)
    result.add(CppRedefinitionOfDefaultArgumentInOverrideFunction::class.java)
    result.add(CppUnnamedNamespaceInHeaderFile::class.java)
    result.add(CppParameterNamesMismatch::class.java)
    result.add(CppDefaultedSpecialMemberFunctionIsImplicitlyDeleted::class.java)
    result.add(CppNodiscardFunctionWithoutReturnValue::class.java)
    result.add(CppRedundantComplexityInComparison::class.java)
    result.add(CppAbstractFinalClass::class.java)
    result.add(CppSpecialFunctionWithoutNoexceptSpecification::class.java)
    result.add(CppUnsignedZeroComparison::class.java)
    result.add(CppMultiCharacterLiteral::class.java)
    result.add(CppMultiCharacterWideLiteral::class.java)
    result.add(CppModulePartitionWithSeveralPartitionUnits::class.java)

    // ---------------- Redundancy ----------------
    result.add(CppRedundantQualifier::class.java)
    // The section headings only group the source; the result is one flat array, so nothing in it
    // marks where the Redundancy entries begin, and moving a line under another heading changes
    // only its index.
    result.add(CppRedundantQualifierADL::class.java)
    result.add(CppRedundantAccessSpecifier::class.java)
    result.add(CppAccessSpecifierWithNoDeclarations::class.java)
    result.add(CppRedundantTypenameKeyword::class.java)
    result.add(CppRedundantTemplateKeyword::class.java)
    result.add(CppRedundantElseKeyword::class.java)
    result.add(CppRedundantElseKeywordInsideCompoundStatement::class.java)
    result.add(CppRedundantControlFlowJump::class.java)
    result.add(CppRedundantEmptyStatement::class.java)
    result.add(CppRedundantEmptyDeclaration::class.java)
    result.add(CppRedundantParentheses::class.java)
    result.add(CppRedundantLambdaParameterList::class.java)
    result.add(CppRedundantCastExpression::class.java)
    result.add(CppHeaderHasBeenAlreadyIncluded::class.java)
    result.add(CppTemplateArgumentsCanBeDeduced::class.java)
    result.add(CppRedundantTemplateArguments::class.java)
    result.add(CppStaticSpecifierOnAnonymousNamespaceMember::class.java)
    result.add(CppRedundantStaticSpecifierOnMemberAllocationFunction::class.java)
    result.add(CppRedundantStaticSpecifierOnThreadLocalLocalVariable::class.java)
    result.add(CppRedundantBaseClassAccessSpecifier::class.java)
    result.add(CppRedundantInlineSpecifier::class.java)
    result.add(CppRedundantConstSpecifier::class.java)
    result.add(CppRedundantBooleanExpressionArgument::class.java)
    result.add(CppRedundantVoidArgumentList::class.java)
    result.add(CppRedundantMemberInitializer::class.java)
    result.add(CppRedundantBaseClassInitializer::class.java)
    result.add(CppConstParameterInDeclaration::class.java)
    result.add(CppVolatileParameterInDeclaration::class.java)
    result.add(CppFinalFunctionInFinalClass::class.java)
    result.add(CppFinalNonOverridingVirtualFunction::class.java)
    result.add(CppRedundantElaboratedTypeSpecifier::class.java)
    result.add(CppRedundantDereferencingAndTakingAddress::class.java)
    result.add(CppRedundantConditionalExpression::class.java)
    result.add(CppConditionalExpressionCanBeSimplified::class.java)
    result.add(CppRedundantExportKeyword::class.java)
    result.add(CppRedundantZeroInitializerInAggregateInitialization::class.java)
    result.add(CppRedundantFwdClassOrEnumSpecifier::class.java)
    result.add(CppUserDefinedLiteralSuffixDoesNotStartWithUnderscore::class.java)

    // ---------------- Semantics errors ----------------
    result.add(CppClassIsIncomplete::class.java)
    // Entries are appended in source order, so a class inserted in the middle of a group shifts
    // every later class one index up in the returned array.
    result.add(CppTemplateParameterShadowing::class.java)
    result.add(CppMutableSpecifierOnReferenceMember::class.java)
    result.add(CppDefaultInitializationWithNoUserConstructor::class.java)
    result.add(CppExplicitSpecializationInNonNamespaceScope::class.java)
    result.add(CppUnionMemberOfReferenceType::class.java)
    result.add(CppUninitializedDependentBaseClass::class.java)
    result.add(CppPrecompiledHeaderIsNotIncluded::class.java)
    result.add(CppPrecompiledHeaderNotFound::class.java)
    result.add(CppCoroutineCallResolveError::class.java)
    result.add(CppAwaiterTypeIsNotClass::class.java)
    result.add(CppOutParameterMustBeWritten::class.java)

    // ------------------ Evaluation ------------------
    result.add(CppWarningDirective::class.java)
    result.add(CppStaticAssertFailure::class.java)

    // --- Evaluation failure warning ---

    result.add(CppEvaluationFailure::class.java)
    // Show this inspection ONLY in internal mode
    if (isInternalMode) {
      // Skipped when the application is not internal, so the array then has one entry fewer and
      // every class added after this point sits one index lower than it does in internal mode.
      result.add(CppEvaluationInternalFailure::class.java)
    }

    // The if block guards only the single line above; this entry and all later ones are added in
    // both modes.
    result.add(CppDeclaratorNeverUsed::class.java)
    result.add(CppTypeAliasNeverUsed::class.java)
    result.add(CppConceptNeverUsed::class.java)
    result.add(CppClassNeverUsed::class.java)
    result.add(CppEnumeratorNeverUsed::class.java)
    result.add(CppLambdaCaptureNeverUsed::class.java)
    result.add(CppLocalVariableWithNonTrivialDtorIsNeverUsed::class.java)
    result.add(CppParameterNeverUsed::class.java)
    result.add(CppTemplateParameterNeverUsed::class.java)
    result.add(CppEntityAssignedButNoRead::class.java)
    result.add(CppEntityUsedOnlyInUnevaluatedContext::class.java)
    result.add(CppLocalVariableMightNotBeInitialized::class.java)
    result.add(CppObjectMemberMightNotBeInitialized::class.java)
    result.add(CppSomeObjectMembersMightNotBeInitialized::class.java)
    result.add(CppDeclaratorUsedBeforeInitialization::class.java)
    result.add(CppUnusedIncludeDirective::class.java)
    result.add(CppNotAllPathsReturnValue::class.java)
    result.add(CDeclarationWithImplicitIntType::class.java)
    result.add(CppFunctionDoesntReturnValue::class.java)
    result.add(CppReturnNoValueInNonVoidFunction::class.java)
    result.add(CppCVQualifierCanNotBeAppliedToReference::class.java)
    result.add(CppDereferenceOperatorLimitExceeded::class.java)
    result.add(CppForwardEnumDeclarationWithoutUnderlyingType::class.java)
    result.add(CppUnmatchedPragmaRegionDirective::class.java)
    result.add(CppUnmatchedPragmaEndRegionDirective::class.java)
    result.add(CppStaticDataMemberInUnnamedStruct::class.java)
    result.add(CppDefaultIsUsedAsIdentifier::class.java)
    result.add(CppLongFloat::class.java)

    // -------------Microsoft Extensions------------------
    result.add(CppMsExtReinterpretCastFromNullptr::class.java)
    result.add(CppMsExtBindingRValueToLvalueReference::class.java)
    result.add(CppMsExtAddressOfClassRValue::class.java)
    result.add(CppMsExtDoubleUserConversionInCopyInit::class.java)
    result.add(CppMsExtCopyElisionInCopyInitDeclarator::class.java)
    result.add(CppMsExtNotInitializedStaticConstLocalVar::class.java)

    // --------------- CodeStyle ---------------
    result.add(CppRemoveRedundantBraces::class.java)
    // Related entries stay separate class literals; sharing a theme with their neighbours does not
    // merge them into one array element.
    result.add(CppEnforceIfStatementBraces::class.java)
    result.add(CppEnforceForStatementBraces::class.java)
    result.add(CppEnforceWhileStatementBraces::class.java)
    result.add(CppEnforceDoStatementBraces::class.java)
    result.add(CppWrongIncludesOrder::class.java)
    result.add(CppWrongSlashesInIncludeDirective::class.java)
    result.add(CppEnforceNestedNamespacesStyle::class.java)
    result.add(CppEnforceTypeAliasCodeStyle::class.java)
    result.add(CppEnforceFunctionDeclarationStyle::class.java)
    result.add(CppMemberInitializersOrder::class.java)
    result.add(CppEnforceOverridingFunctionStyle::class.java)
    result.add(CppEnforceOverridingDestructorStyle::class.java)
    result.add(CppUseAuto::class.java)
    result.add(CppUseAutoForNumeric::class.java)
    result.add(CppEnforceCVQualifiersPlacement::class.java)
    result.add(CppEnforceCVQualifiersOrder::class.java)
    result.add(CppDefinitionsOrder::class.java)
    result.add(CppUnnecessaryWhitespace::class.java)
    result.add(CppTabsAreDisallowed::class.java)

    // ---------------- Data flow analysis ----------------
    result.add(CppDFAConstantConditions::class.java)
    // This method only lists classes and creates no inspection instances or analysis of its own,
    // so adding a costly inspection here costs nothing beyond one more array slot.
    result.add(CppDFANullDereference::class.java)
    result.add(CppDFANotInitializedField::class.java)
    result.add(CppDFALoopConditionNotUpdated::class.java)
    result.add(CppDFADeletedPointer::class.java)
    result.add(CppDFAMemoryLeak::class.java)
    result.add(CppDFAInvalidatedMemory::class.java)
    result.add(CppDFALocalValueEscapesScope::class.java)
    result.add(CppDFALocalValueEscapesFunction::class.java)
    result.add(CppDFAConstantParameter::class.java)
    result.add(CppDFAConstantFunctionResult::class.java)
    result.add(CppDFAArrayIndexOutOfBounds::class.java)
    result.add(CppDFAUnreachableCode::class.java)
    result.add(CppDFAUnreachableFunctionCall::class.java)
    result.add(CppDFAEndlessLoop::class.java)
    result.add(CppDFAInfiniteRecursion::class.java)
    result.add(CppDFAUnusedValue::class.java)
    result.add(CppDFAUnreadVariable::class.java)
    // Last entry of the data flow group; the blank line after it is only layout, and the class
    // below directly follows it in the array.
    result.add(CppDFATimeOver::class.java)

    // Added after every group and outside the internal-mode check, so in both modes it is the
    // final element of the returned array.
    result.add(CppInconsistentNaming::class.java)

    // toTypedArray copies the list into a new array of the element type, matching the Array return
    // type the interface declares. The result is never empty, since all but one of the adds run
    // without a condition.
    return result.toTypedArray()
  }
}

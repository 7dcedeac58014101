/*
 * Computes the byte size of a C-family type by visiting it, returning -1 for kinds it does not
 * size. calculate is the entry point: it marks the type as in progress, dispatches to the matching
 * visit method and unmarks it afterwards, so nested calls from struct fields and array elements
 * share one in-progress set. Scalar and pointer sizes come from the type id's byte count for the
 * given file and inclusion context. Structs sum their fields, and fixed-length arrays multiply the
 * element size by the length.
 */
package com.jetbrains.cidr.lang.legacy.types.visitors

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContext
import com.jetbrains.cidr.lang.symbols.OCResolveContext
import com.jetbrains.cidr.lang.symbols.OCSymbolKind
import com.jetbrains.cidr.lang.symbols.cpp.OCDeclaratorSymbol
import com.jetbrains.cidr.lang.types.CTypeId
import com.jetbrains.cidr.lang.types.OCArrayType
import com.jetbrains.cidr.lang.types.OCAutoType
import com.jetbrains.cidr.lang.types.OCBlockPointerType
import com.jetbrains.cidr.lang.types.OCBracedInitListType
import com.jetbrains.cidr.lang.types.OCCppReferenceType
import com.jetbrains.cidr.lang.types.OCDeferredType
import com.jetbrains.cidr.lang.types.OCEllipsisType
import com.jetbrains.cidr.lang.types.OCExpansionPackType
import com.jetbrains.cidr.lang.types.OCFunctionType
import com.jetbrains.cidr.lang.types.OCIdType
import com.jetbrains.cidr.lang.types.OCIntType
import com.jetbrains.cidr.lang.types.OCMagicType
import com.jetbrains.cidr.lang.types.OCObjectType
import com.jetbrains.cidr.lang.types.OCPointerType
import com.jetbrains.cidr.lang.types.OCRealType
import com.jetbrains.cidr.lang.types.OCReferenceType
import com.jetbrains.cidr.lang.types.OCStructType
import com.jetbrains.cidr.lang.types.OCStructuredBindingType
import com.jetbrains.cidr.lang.types.OCType
import com.jetbrains.cidr.lang.types.OCTypeParameterType
import com.jetbrains.cidr.lang.types.OCTypeUtils
import com.jetbrains.cidr.lang.types.OCUnknownType
import com.jetbrains.cidr.lang.types.OCVariadicType
import com.jetbrains.cidr.lang.types.OCVoidType
import com.jetbrains.cidr.lang.types.visitors.OCTypeVisitor

class OCSizeofCalculatorVisitor(
  private val myFile: PsiFile?,
  private val myInclusionContext: OCInclusionContext?,
  private val myProject: Project
) : OCTypeVisitor<Int> {
  /**
   * Types whose size is being computed on the current call chain, built with the type set factory
   * from OCTypeUtils rather than a plain hash set.
   */
  private val myCurrentlyCalculating: MutableSet<OCType> = OCTypeUtils.newTypeSet()
  /**
   * Resolve context built once from the file, which may be null, and the project, then reused to
   * resolve field types and array lengths.
   */
  private val myContext: OCResolveContext = OCResolveContext.forNullablePsi(myFile, myProject)

  fun calculate(type: OCType): Int {
      // a type that refers to itself counts as one byte to break the cycle
      if (myCurrentlyCalculating.contains(type)) {
          return 1
      }
      myCurrentlyCalculating.add(type)
      try {
          return type.accept(this)
      } finally {
          // Removing in finally keeps the set accurate even if a visit throws, so a later call on
          // the same type is not mistaken for a cycle.
          myCurrentlyCalculating.remove(type)
      }
  }

  /**
   * Sums the sizes of struct fields that are neither static nor friend, with no padding or
   * alignment added, so fields of 1 and 4 bytes give 5.
   */
  override fun visitStructType(type: OCStructType): Int {
      var size = 0
      type.symbol.processFields { it: OCDeclaratorSymbol ->
          if (it.kind == OCSymbolKind.STRUCT_FIELD && !it.isFriendOrStatic) {
              // Each field type is resolved first, then sized through calculate so that a
              // self-referencing field hits the cycle check.
              size += calculate(it.type.resolve(myContext))
          }
          // Returning true keeps processFields going through every field.
          true
      }
      return size
  }

  /**
   * A function type is sized as an int for the same file and inclusion context.
   */
  override fun visitFunctionType(type: OCFunctionType) = OCIntType.INT.getSizeInBytes(myFile, myInclusionContext, myProject)

  /**
   * Pointer width comes from the pointer type id, whose byte count depends on the file and
   * inclusion context.
   */
  override fun visitPointerType(type: OCPointerType) = CTypeId.POINTER.getBytes(myFile, myInclusionContext).toInt()

  /**
   * Block pointers share the plain pointer size.
   */
  override fun visitBlockPointerType(type: OCBlockPointerType) = visitPointerType(type)

  override fun visitArrayType(type: OCArrayType): Int {
      if (type.hasLength()) {
          // For example, a length of 4 with 4-byte int elements gives 16.
          return type.getLength(myContext) * calculate(type.refType)
      }
      // An array without a length is sized like a pointer.
      return visitPointerType(type)
  }

  /**
   * -1 marks a type this visitor does not size; every visit method below that has no size rule
   * returns the same value.
   */
  override fun visitEllipsisReferenceType(type: OCEllipsisType) = -1

  override fun visitMagicType(type: OCMagicType) = -1

  override fun visitObjectType(type: OCObjectType) = -1

  /**
   * A C++ reference is sized as its referred type through that type's own size method, not through
   * calculate, so it bypasses the in-progress set.
   */
  override fun visitCppReferenceType(type: OCCppReferenceType) = type.refType.getSizeInBytes(myFile, myInclusionContext, myProject)

  override fun visitRealType(type: OCRealType) = type.getCTypeId().getBytes(myFile, myInclusionContext).toInt()

  override fun visitIdType(type: OCIdType) = -1

  override fun visitIntType(type: OCIntType) = type.getCTypeId().getBytes(myFile, myInclusionContext).toInt()

  override fun visitReferenceType(type: OCReferenceType) = -1

  override fun visitUnknownType(type: OCUnknownType) = -1

  override fun visitVoidType(type: OCVoidType) = -1

  override fun visitTypeParameterType(type: OCTypeParameterType) = -1

  override fun visitAutoType(type: OCAutoType) = -1

  override fun visitVariadicType(type: OCVariadicType) = -1

  override fun visitExpansionPackType(type: OCExpansionPackType) = -1

  override fun visitBracedInitListType(type: OCBracedInitListType) = -1

  override fun visitStructuredBindingType(type: OCStructuredBindingType) = -1

  override fun visitDeferredType(type: OCDeferredType) = -1
}

/*
 * Computes an approximate byte size for a type by visiting it. `calculate` is the entry point for
 * every nested size: it records the type as in progress and passes it to the matching visit
 * method. Integer, real and pointer sizes come from `CTypeId` byte counts, using the file and
 * inclusion context. Structs add up their field sizes without padding, and arrays multiply their
 * length by the element size. Kinds that get no size return -1.
 */
package com.jetbrains.cidr.lang.types.visitors

import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContext
import com.jetbrains.cidr.lang.symbols.OCResolveContext
import com.jetbrains.cidr.lang.symbols.OCSymbolKind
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

class OCSizeofCalculatorVisitor(private val myFile: PsiFile?, private val myInclusionContext: OCInclusionContext?, private val myProject: Project)
  : OCTypeVisitor<Int> {

  /**
   * Holds the types currently being measured; a type is added before its visit and removed in
   * `finally`, so a later sibling of the same type is not mistaken for recursion.
   */
  private val myCurrentlyCalculating: Set<OCType> = OCTypeUtils.newTypeSet<OCType>()
  /**
   * Built once from the file, which may be null, and the project; it resolves field types and
   * array lengths.
   */
  private val myContext = OCResolveContext.forNullablePsi(myFile, myProject)

  fun calculate(type: OCType): Int {
    // Lets a cancelled task stop a deep or long walk over types.
    ProgressManager.checkCanceled()
    // recursive type: stop the recursion
    if (type in myCurrentlyCalculating) {
      // A type reached again while it is still being measured counts as 1 byte and is not expanded
      // again.
      return 1
    }

    (myCurrentlyCalculating as MutableCollection<OCType>).add(type)
    try {
      return type.accept(this)
    }
    finally {
      (myCurrentlyCalculating as MutableCollection<OCType>).remove(type)
    }
  }

  /**
   * Adds the sizes of non-static, non-friend fields in declaration order with no alignment
   * padding, so a struct of char and int with 1- and 4-byte sizes gives 5; an empty struct gives
   * 0.
   */
  override fun visitStructType(type: OCStructType): Int {
    var size = 0
    type.symbol.processFields { symbol ->
      if (symbol.kind == OCSymbolKind.STRUCT_FIELD && !symbol.isFriendOrStatic) {
        val fieldType = symbol.type.resolve(myContext)
        size += calculate(fieldType)
      }
      // Returns true for each field, so processing continues over all fields.
      true
    }
    return size
  }

  /**
   * A function type is measured as if it were `int`.
   */
  override fun visitFunctionType(type: OCFunctionType) = calculate(OCIntType.INT)

  override fun visitPointerType(type: OCPointerType) = CTypeId.POINTER.getBytes(myFile, myInclusionContext).toInt()

  /**
   * Block pointers take the same size as data pointers.
   */
  override fun visitBlockPointerType(type: OCBlockPointerType) = visitPointerType(type)

  override fun visitArrayType(type: OCArrayType) = when {
    // For example, `int[4]` with a 4-byte int gives 16, while an array with no length, such as a
    // parameter `int a[]`, is sized as a pointer.
    type.hasLength() -> type.getLength(myContext) * calculate(type.refType)
    else -> visitPointerType(type)
  }

  override fun visitCppReferenceType(type: OCCppReferenceType): Int {
    // Like `sizeof` on a reference, this reports the size of the referred type.
    return calculate(type.refType)
  }
  
  override fun visitRealType(type: OCRealType) = type.cTypeId.getBytes(myFile, myInclusionContext).toInt()

  override fun visitIntType(type: OCIntType) = type.cTypeId.getBytes(myFile, myInclusionContext).toInt()

  /**
   * -1 marks each type kind that this visitor does not size.
   */
  override fun visitEllipsisReferenceType(type: OCEllipsisType) = -1

  override fun visitMagicType(type: OCMagicType) = -1

  override fun visitObjectType(type: OCObjectType) = -1

  override fun visitIdType(type: OCIdType) = -1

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

/*
 * Models a parsed C++ type or declaration name as an immutable tree of sealed-class nodes. A
 * TypeId pairs a type specifier with a declarator chain. Pointer, reference, array and function
 * declarators each wrap an inner declarator, and the chain ends at Abstract or at a Naming that
 * holds a qualified id. Qualifiers nest through NestedNameSpecifier, which either wraps an outer
 * NestedName or stops at FunctionScope, GlobalNamespace or Empty. Template and function arguments
 * hold full TypeIds again, so the tree recurses through them.
 */
package com.jetbrains.cidr.execution.debugger.evaluation.renderers

sealed class CxxNameNode {

  /**
   * A single shared instance, so every Invalid reference is the same object and compares equal.
   */
  object Invalid : CxxNameNode()

  data class TypeId(
    val typeSpecifier: TypeSpecifier,
    val declarator: Declarator,
    val cvQualifiers: CVQualifiers,
  ) : CxxNameNode()

  sealed class TypeSpecifier : CxxNameNode() {
    data class Name(
      val elaborateKeyword: String?,
      val value: NestedName,
    ) : TypeSpecifier()

    data class Fundamental(
      val keywords: List<String>,
    ) : TypeSpecifier()

    data class Decltype(
      val rawText: String,
    ) : TypeSpecifier()
  }

  sealed class Declarator : CxxNameNode() {
    /**
     * Ends a declarator chain with no name attached, while Naming ends it with one.
     */
    object Abstract : Declarator()

    data class Naming(
      val value: QualifiedId,
    ) : Declarator()

    data class Pointer(
      val nestedNameSpecifier: NestedNameSpecifier,
      val cvQualifiers: CVQualifiers,
      val declarator: Declarator,
    ) : Declarator()

    data class Reference(
      val kind: Kind,
      val declarator: Declarator,
    ) : Declarator() {
      enum class Kind(val text: String) {
        LVALUE("&"),
        RVALUE("&&");

        companion object {
          /**
           * Matching is exact, so any text other than "&" or "&&", including padded text, returns
           * null.
           */
          fun fromText(s: String): Kind? = values().find { it.text == s }
        }
      }
    }

    data class Array(
      val declarator: Declarator,
      val size: String?,
    ) : Declarator()

    data class Function(
      val declarator: Declarator,
      val parameters: FunctionParameters,
      val cvQualifiers: CVQualifiers,
      val callConventionKeyword: String?,
    ) : Declarator()
  }

  // Ordinals double as bit sets: bit 0 is const, bit 1 is volatile.
  enum class CVQualifiers(val text: String?) {
    /**
     * The entry order fixes the ordinals NONE=0, CONST=1, VOLATILE=2, CONST_VOLATILE=3, and the
     * operators below index values() by those bits, so reordering entries would break them.
     */
    NONE(null),
    CONST("const"),
    VOLATILE("volatile"),
    CONST_VOLATILE("const volatile");

    operator fun plus(other: CVQualifiers): CVQualifiers {
      // Union of the two sets: CONST + VOLATILE gives 1 or 2 = 3, which is CONST_VOLATILE.
      return values()[ordinal or other.ordinal]
    }

    operator fun minus(other: CVQualifiers): CVQualifiers {
      // Removes other's bits: CONST_VOLATILE - CONST gives 3 and not 1 = 2, which is VOLATILE;
      // masking keeps the index within 0..3.
      return values()[ordinal and other.ordinal.inv()]
    }

    operator fun times(other: CVQualifiers): CVQualifiers {
      // Intersection of the two sets: CONST * VOLATILE gives 1 and 2 = 0, which is NONE.
      return values()[ordinal and other.ordinal]
    }

    companion object {
      /**
       * NONE has null text, so it is never returned, and "volatile const" in that order yields
       * null.
       */
      fun fromText(s: String): CVQualifiers? = values().find { it.text == s }
    }
  }

  data class FunctionParameters(
    val value: List<FunctionParameter>,
  ) : CxxNameNode()

  data class FunctionParameter(
    val type: TypeId,
  ) : CxxNameNode()

  data class SymbolAbiTag(
    val identifier: String,
  ) : CxxNameNode()

  sealed class NestedNameSpecifier : CxxNameNode() {
    data class Name(
      val value: NestedName,
    ) : NestedNameSpecifier()

    object FunctionScope : NestedNameSpecifier()

    object GlobalNamespace : NestedNameSpecifier()

    object Empty : NestedNameSpecifier()
  }

  data class NestedName(
    val nestedNameSpecifier: NestedNameSpecifier,
    val nameId: SimpleNameId,
  ) : CxxNameNode()

  data class SimpleNameId(
    val identifier: String,
    val templateArguments: TemplateArguments?,
  ) : CxxNameNode() {
    init {
      // Construction throws IllegalArgumentException for an empty or whitespace-only identifier.
      require(identifier.isNotBlank()) { "Empty name" }
    }
  }

  data class QualifiedId(
    val nestedNameSpecifier: NestedNameSpecifier,
    val nameId: UnqualifiedId,
  ) : CxxNameNode()

  data class UnqualifiedId(
    val name: MemberNameId,
    val abiTags: List<SymbolAbiTag>,
    val templateArguments: TemplateArguments?,
    val ctorTemplateArguments: TemplateArguments?,
  ) : CxxNameNode()

  sealed class MemberNameId : CxxNameNode() {
    data class Name(val identifier: String) : MemberNameId()

    data class Destructor(val identifier: String) : MemberNameId()

    data class SimpleOperator(val text: String) : MemberNameId()

    data class ConversionOperator(val typeId: TypeId) : MemberNameId()
  }

  data class TemplateArguments(
    val value: List<TemplateArgument>,
  ) : CxxNameNode()

  sealed class TemplateArgument : CxxNameNode() {
    data class Type(
      val value: TypeId,
    ) : TemplateArgument()

    /**
     * The expression stays as raw text, and castType is null when no type is attached.
     */
    data class Expression(
      val castType: TypeId?,
      val text: String,
    ) : TemplateArgument()
  }

  sealed class NameDecl : CxxNameNode() {
    /**
     * Declared abstract so that code can read the name of any declaration without checking its
     * kind.
     */
    abstract val name: String

    data class NamespaceDecl(
      override val name: String,
      val decls: List<NameDecl>,
    ) : NameDecl()

    sealed class TypeDecl : NameDecl() {
      abstract val templateParameters: TemplateParameters?

      data class AliasDecl(
        override val name: String,
        override val templateParameters: TemplateParameters?,
        val value: TypeId,
      ) : TypeDecl()

      data class ClassDecl(
        override val name: String,
        override val templateParameters: TemplateParameters?,
        val decls: List<NameDecl>,
      ) : TypeDecl()
    }
  }

  data class TemplateParameters(
    val value: List<TemplateParameter>,
  ) : CxxNameNode()

  /**
   * Both the type and the default value are optional.
   */
  data class TemplateParameter(
    val name: String,
    val type: NestedName?,
    val defaultValue: TemplateArgument?,
  ) : CxxNameNode()
}

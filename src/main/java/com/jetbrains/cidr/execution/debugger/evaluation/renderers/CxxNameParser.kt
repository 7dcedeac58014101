/*
 * Parses C++ type names, declarators and name-declaration lists from strings into CxxNameNode
 * trees, using the ANTLR-generated CxxNameLexer and CxxNameParser. Each public entry point runs
 * one grammar rule through parseCxxName, which stops at the first syntax error and turns parse
 * failures into a null result. The private build functions then walk the parse contexts
 * recursively. A type specifier plus a declarator becomes a TypeId, pointer and reference prefixes
 * and function or array postfixes wrap an inner declarator, and nested name specifiers are folded
 * left to right into scope chains.
 */
package com.jetbrains.cidr.execution.debugger.evaluation.renderers

import com.intellij.util.containers.tail
import com.jetbrains.cidr.execution.debugger.CidrDebuggerLog
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.CxxNameNode.CVQualifiers
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.CxxNameNode.Declarator
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.CxxNameNode.FunctionParameter
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.CxxNameNode.FunctionParameters
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.CxxNameNode.MemberNameId
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.CxxNameNode.MemberNameId.ConversionOperator
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.CxxNameNode.MemberNameId.Destructor
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.CxxNameNode.MemberNameId.SimpleOperator
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.CxxNameNode.NameDecl
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.CxxNameNode.NestedName
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.CxxNameNode.NestedNameSpecifier
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.CxxNameNode.NestedNameSpecifier.Empty
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.CxxNameNode.NestedNameSpecifier.FunctionScope
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.CxxNameNode.NestedNameSpecifier.GlobalNamespace
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.CxxNameNode.QualifiedId
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.CxxNameNode.SimpleNameId
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.CxxNameNode.SymbolAbiTag
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.CxxNameNode.TemplateArgument
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.CxxNameNode.TemplateArguments
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.CxxNameNode.TemplateParameter
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.CxxNameNode.TemplateParameters
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.CxxNameNode.TypeId
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.CxxNameNode.TypeSpecifier
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.CxxNameNode.UnqualifiedId
import org.antlr.v4.runtime.BaseErrorListener
import org.antlr.v4.runtime.CharStreams
import org.antlr.v4.runtime.CommonTokenStream
import org.antlr.v4.runtime.RecognitionException
import org.antlr.v4.runtime.Recognizer
import org.antlr.v4.runtime.Token
import org.antlr.v4.runtime.misc.ParseCancellationException

/**
 * Uses the abstract-declarator form of a type, so the resulting TypeId carries no declared name;
 * yields null when the string does not match the rule.
 */
fun parseTypeId(s: String): TypeId? = parseCxxName(s) { p -> buildTypeId(p.parseTypeId().typeId()) }

fun parseNamingDeclaration(s: String): TypeId? =
  parseCxxName(s) { p -> buildNamingDeclaration(p.parseNamingDeclaration().namingDeclaration()) }

fun parseNamingDeclarator(s: String): Declarator? =
  parseCxxName(s) { p -> buildNamingDeclarator(p.parseNamingDeclarator().namingDeclaratorOrId()) }

/**
 * Yields a Declarator, a TypeId or null; buildNamingDeclarationOrDeclarator decides which, and
 * null also covers inputs that parse but name nothing.
 */
fun parseNamingDeclarationOrDeclarator(s: String): CxxNameNode? =
  parseCxxName(s) { p -> buildNamingDeclarationOrDeclarator(p.parseNamingDeclarationOrDeclarator().namingDeclarationOrDeclarator()) }

fun parseNestedName(s: String): NestedName? =
  parseCxxName(s) { p -> buildNestedName(p.parseNestedName().nestedName()) }

fun parseNameDecls(s: String): List<NameDecl>? =
  parseCxxName(s) { p -> p.parseNameDecls().nameDecl().map { buildNameDecl(it) } }


/**
 * Creates a fresh lexer and parser for each call, so nothing is shared between parses. The block
 * must invoke the wanted rule and build the node. Only ParseCancellationException and
 * RecognitionException become null; any other runtime exception from the build code propagates.
 */
private fun <T> parseCxxName(s: String, block: (CxxNameParser) -> T): T? {
  val stream = CharStreams.fromString(s)
  // Aborts lexing/parsing on the first syntax error
  val errorListener = object : BaseErrorListener() {
    // Throwing here aborts lexing or parsing at the first error instead of letting ANTLR recover,
    // and the message carries line:column for the debug log.
    override fun syntaxError(
      recognizer: Recognizer<*, *>,
      offendingSymbol: Any?,
      line: Int,
      charPositionInLine: Int,
      msg: String,
      e: RecognitionException?,
    ): Unit = throw ParseCancellationException("(${line}:${charPositionInLine})")
  }
  val lexer = CxxNameLexer(stream).apply {
    // Dropping the default listeners stops ANTLR's console listener from printing to stderr and
    // routes every lexer error through the throwing listener; the parser gets the same treatment
    // below.
    removeErrorListeners()
    addErrorListener(errorListener)
  }
  val tokens = CommonTokenStream(lexer)
  val p = CxxNameParser(tokens).apply {
    removeErrorListeners()
    addErrorListener(errorListener)
  }
  try {
    return block(p)
  }
  catch (e: RuntimeException) {
    if (e is ParseCancellationException || e is RecognitionException) {
      // The input string is appended only when it has no newline, which keeps each log entry on
      // one line.
      CidrDebuggerLog.LOG.debug("Unable to parse type string" + if (!s.contains('\n')) ": ${e.message}: $s" else "")
      return null
    }
    // A syntax error would have raised ParseCancellationException through the listener, so a
    // different exception arriving after counted errors means an error bypassed that path; the
    // original exception is kept as suppressed.
    if (p.numberOfSyntaxErrors != 0) {
      throw IllegalStateException("syntax errors went unreported").apply { addSuppressed(e) }
    }
    throw e
  }
}

/**
 * A missing abstract declarator becomes Declarator.Abstract, so a bare type such as a plain name
 * still yields a TypeId.
 */
private fun buildTypeId(ctx: CxxNameParser.TypeIdContext): TypeId {
  val declarator = buildDeclarator(ctx.abstractDeclarator())
  return buildTypeId(ctx.cvQualifiedTypeSpecifier(), declarator)
}

private fun buildNamingDeclaration(ctx: CxxNameParser.NamingDeclarationContext): TypeId {
  val declarator = buildNamingDeclarator(ctx.namingDeclaratorOrId())
  return buildTypeId(ctx.cvQualifiedTypeSpecifier(), declarator)
}

/**
 * If the top level is already a naming declarator it is returned as is. Otherwise the nested
 * levels are built first, and the declarator inside is checked for the name it carries. An
 * abstract declarator gives null. A name rooted in a function scope gives only the declarator. A
 * TypeId from the recursion gives null. In the remaining case, one specifier directly around the
 * declarator, the result is a TypeId with the top-level specifier.
 */
private fun buildNamingDeclarationOrDeclarator(ctx: CxxNameParser.NamingDeclarationOrDeclaratorContext): CxxNameNode? {
  ctx.namingDeclaratorOrId()?.let {
    return buildNamingDeclarator(it)
  }
  val tmp = buildNamingDeclarationOrDeclaratorRecursive(ctx.namingDeclarationOrDeclarator())
  val declarator = when (tmp) {
    is Declarator -> tmp
    is TypeId -> tmp.declarator
    else -> error("Expected TypeId or Declarator, received this instead: $tmp")
  }
  // Declarators that name nothing make the whole result null.
  val id = declarator.namingQualifiedId() ?: return null
  return when {
    // For function-scoped names any type specifiers are dropped and only the declarator is
    // returned.
    id.nestedNameSpecifier.root() is FunctionScope -> declarator
    // A TypeId here means at least two specifier levels wrap the declarator, and that shape yields
    // null.
    tmp is TypeId -> null
    else -> buildTypeId(ctx.cvQualifiedTypeSpecifier(), declarator)
  }
}

/**
 * The innermost level returns a Declarator. The level directly above wraps it with its own
 * cv-qualified specifier into a TypeId, and every outer level passes that TypeId up unchanged, so
 * outer specifiers are discarded.
 */
private fun buildNamingDeclarationOrDeclaratorRecursive(ctx: CxxNameParser.NamingDeclarationOrDeclaratorContext): CxxNameNode {
  ctx.namingDeclaratorOrId()?.let {
    return buildNamingDeclarator(it)
  }
  val declarator = when (val tmp = buildNamingDeclarationOrDeclaratorRecursive(ctx.namingDeclarationOrDeclarator())) {
    is Declarator -> tmp
    else -> return tmp
  }
  return buildTypeId(ctx.cvQualifiedTypeSpecifier(), declarator)
}

private fun buildConversionTypeId(ctx: CxxNameParser.ConversionTypeIdContext): TypeId {
  val declarator = buildConversionDeclarator(ctx.conversionDeclarator())
  return buildTypeId(ctx.cvQualifiedTypeSpecifier(), declarator)
}

private fun buildTypeId(ctx: CxxNameParser.CvQualifiedTypeSpecifierContext, declarator: Declarator): TypeId {
  return buildTypeId(ctx.typeSpecifierOrWildcard(), ctx.cv, declarator)
}

/**
 * The cv qualifiers here belong to the type specifier, not to the declarator; declarator-level
 * qualifiers are built separately inside pointer and function nodes.
 */
private fun buildTypeId(
  ctx: CxxNameParser.TypeSpecifierOrWildcardContext,
  cv: List<CxxNameParser.CvQualifierContext>,
  declarator: Declarator,
): TypeId {
  val typeSpecifierOrWildcard: TypeSpecifier = buildTypeSpecifierOrWildcard(ctx)
  val cvQualifiers = buildCVQualifiers(cv)
  return TypeId(
    typeSpecifier = typeSpecifierOrWildcard,
    declarator = declarator,
    cvQualifiers = cvQualifiers
  )
}

/**
 * Only the exact-specifier alternative is handled; any other context subclass fails with error,
 * which parseCxxName rethrows rather than turning into null.
 */
private fun buildTypeSpecifierOrWildcard(ctx: CxxNameParser.TypeSpecifierOrWildcardContext): TypeSpecifier {
  return when (ctx) {
    is CxxNameParser.ExactTypeSpecifierContext -> {
      buildTypeSpecifier(ctx.exactValue)
    }
    else -> error("Cannot happen: ${ctx::class.java.simpleName}")
  }
}

/**
 * The alternatives are checked in order: a possibly elaborated name, then decltype, then
 * fundamental keywords. The first present one wins, and fundamental specifiers keep one text entry
 * per matched specifier.
 */
private fun buildTypeSpecifier(ctx: CxxNameParser.TypeSpecifierContext): TypeSpecifier {
  return when {
    ctx.name != null -> {
      TypeSpecifier.Name(
        elaborateKeyword = ctx.elaborateKeyword?.text,
        value = buildNestedName(ctx.name)
      )
    }
    ctx.decltype != null -> {
      TypeSpecifier.Decltype(rawText = stripDecltype(ctx.decltype.text))
    }
    !ctx.fundamentalTypeSpecifiers.isNullOrEmpty() -> {
      TypeSpecifier.Fundamental(
        keywords = ctx.fundamentalTypeSpecifiers.map { it.text }
      )
    }
    else -> error("Cannot happen: ${ctx::class.java.simpleName}")
  }
}

/**
 * Only one parenthesis is stripped from each end after the keyword and surrounding spaces go, e.g.
 * "decltype (x+1)" becomes "x+1" and "decltype((x))" becomes "(x)".
 */
private fun stripDecltype(text: String): String {
  return text.removePrefix("decltype")
    .trim()
    .removePrefix("(")
    .removeSuffix(")")
}

private fun buildNamingDeclarator(ctx: CxxNameParser.NamingDeclaratorOrIdContext): Declarator {
  return buildNamingDeclarator(ctx.declarator, ctx.qualifiedId())
}

/**
 * A nested declarator takes precedence over a bare qualified id; with neither present the
 * declarator is Abstract.
 */
private fun buildNamingDeclarator(
  declaratorCtx: CxxNameParser.NamingDeclaratorContext?,
  nameCtx: CxxNameParser.QualifiedIdContext?,
): Declarator {
  return when {
    declaratorCtx != null -> buildNamingDeclarator(declaratorCtx)
    nameCtx != null -> Declarator.Naming(buildQualifiedId(nameCtx))
    else -> Declarator.Abstract
  }
}

/**
 * The inner declarator, either a nested naming declarator or a declarator or name, is built first,
 * then wrapped by this level's prefixes, postfixes and calling-convention keyword.
 */
private fun buildNamingDeclarator(ctx: CxxNameParser.NamingDeclaratorContext): Declarator {
  val declarator = when {
    ctx.namingDeclaratorOrId() != null -> buildNamingDeclarator(ctx.namingDeclaratorOrId())
    else -> buildNamingDeclarator(ctx.declarator, ctx.qualifiedId())
  }
  return buildDeclarator(declarator, ctx.prefix, ctx.postfix, ctx.kw)
}

private fun buildDeclarator(ctx: CxxNameParser.AbstractDeclaratorContext?): Declarator {
  if (ctx == null) return Declarator.Abstract
  val declarator = ctx.declarator?.let { buildDeclarator(it) } ?: Declarator.Abstract
  return buildDeclarator(declarator, ctx.prefix, ctx.postfix, ctx.kw)
}

/**
 * Conversion declarators take only prefixes, so a conversion operator's type never gets function
 * or array postfixes or a calling-convention keyword.
 */
private fun buildConversionDeclarator(ctx: CxxNameParser.ConversionDeclaratorContext?): Declarator {
  if (ctx == null) return Declarator.Abstract
  val declarator = ctx.declarator?.let { buildConversionDeclarator(it) } ?: Declarator.Abstract
  return buildDeclarator(declarator, ctx.prefix, emptyList(), null)
}

/**
 * Prefixes are applied right to left and postfixes left to right around the node. For prefixes [a,
 * b] the result is a wrapping b wrapping node. For postfixes [(int), [3]] on a name N the result
 * is Array(Function(N)).
 */
private fun buildDeclarator(
  node: Declarator,
  prefix: List<CxxNameParser.DeclaratorPrefixContext>,
  postfix: List<CxxNameParser.DeclaratorPostfixContext>,
  kw: Token?,
): Declarator {
  // foldRight starts from the last prefix, so the prefix written nearest the name wraps the node
  // first.
  var id = prefix.foldRight(node) { ctx, acc -> buildDeclaratorPrefix(acc, ctx) }
  if (postfix.isNotEmpty()) {
    id = buildDeclaratorPostfix(id, postfix.first())
    // The keyword applies only to the innermost function postfix
    if (kw != null && id is Declarator.Function) {
      id = id.copy(callConventionKeyword = kw.text)
    }
    // The first postfix is already applied above, so only the rest are folded here, each wrapping
    // the previous result.
    id = postfix.tail().fold(id) { acc, ctx -> buildDeclaratorPostfix(acc, ctx) }
  }
  return id
}

private fun buildDeclaratorPrefix(declarator: Declarator, ctx: CxxNameParser.DeclaratorPrefixContext): Declarator {
  return when (ctx) {
    is CxxNameParser.PtrDeclaratorPrefixContext -> {
      val nestedNameSpecifier = buildNestedNameSpecifier(ctx.nestedNameSpecifierOptional())
      val cvQualifiers = buildCVQualifiers(ctx.cv)
      Declarator.Pointer(
        nestedNameSpecifier = nestedNameSpecifier,
        cvQualifiers = cvQualifiers,
        declarator = declarator)
    }
    is CxxNameParser.RefDeclaratorPrefixContext -> {
      // A reference token that Kind.fromText does not recognize throws IllegalArgumentException,
      // which parseCxxName propagates instead of returning null.
      val refKindText = ctx.refToken.text
      val kind = Declarator.Reference.Kind.fromText(refKindText)
        ?: throw IllegalArgumentException("Unrecognized ref kind: $refKindText")
      Declarator.Reference(
        kind = kind,
        declarator = declarator
      )
    }
    else -> error("Cannot happen: ${ctx::class.java.simpleName}")
  }
}

private fun buildDeclaratorPostfix(declarator: Declarator, ctx: CxxNameParser.DeclaratorPostfixContext): Declarator {
  return when {
    ctx.function != null -> buildFunctionDeclaratorPostfix(declarator, ctx.function)
    ctx.array != null -> buildArrayDeclaratorPostfix(declarator, ctx.array)
    else -> error("Cannot happen: ${ctx::class.java.simpleName}")
  }
}

private fun buildFunctionDeclaratorPostfix(
  declarator: Declarator,
  ctx: CxxNameParser.FunctionDeclaratorPostfixContext,
): Declarator {
  val parameters = buildFunctionParameters(ctx.functionParameters())
  val cvQualifiers = buildCVQualifiers(ctx.cv)
  return Declarator.Function(
    declarator = declarator,
    parameters = parameters,
    cvQualifiers = cvQualifiers,
    callConventionKeyword = null
  )
}

private fun buildArrayDeclaratorPostfix(
  declarator: Declarator,
  ctx: CxxNameParser.ArrayDeclaratorPostfixContext,
): Declarator {
  // The array size stays raw text, and is null when the brackets are empty.
  return Declarator.Array(
    declarator = declarator,
    size = ctx.size?.text
  )
}

private fun buildFunctionParameters(ctx: CxxNameParser.FunctionParametersContext): FunctionParameters {
  return FunctionParameters(ctx.value.map { buildFunctionParameter(it) })
}

private fun buildFunctionParameter(ctx: CxxNameParser.FunctionParameterContext): FunctionParameter {
  return FunctionParameter(buildTypeId(ctx.type))
}

private fun buildCVQualifiers(cv: List<CxxNameParser.CvQualifierContext>): CVQualifiers {
  // Qualifier texts that CVQualifiers.fromText does not map are dropped; the rest are combined
  // with plus starting from NONE, so an empty list gives NONE.
  return cv.mapNotNull { CVQualifiers.fromText(it.text) }.fold(CVQualifiers.NONE, CVQualifiers::plus)
}

/**
 * The chain starts at GlobalNamespace for a leading :: and at Empty otherwise. Each named fragment
 * wraps the chain built so far, e.g. "::a::b::" gives
 * Name(NestedName(Name(NestedName(GlobalNamespace, a)), b)).
 */
private fun buildNestedNameSpecifier(ctx: CxxNameParser.NestedNameSpecifierOptionalContext): NestedNameSpecifier {
  val toplevelNestedNameSpecifier: NestedNameSpecifier = if (ctx.globalNamespaceToken != null) GlobalNamespace else Empty
  return ctx.nameFragments.fold(toplevelNestedNameSpecifier) { acc, nameCtx ->
    nameCtx.simpleNameId()?.let { ctx ->
      var simple = buildSimpleNameId(ctx)
      val nestedName = NestedName(acc, simple)
      return@fold NestedNameSpecifier.Name(nestedName)
    }

    // A fragment without a simple name denotes a function scope
    return@fold FunctionScope
  }
}

private fun buildNestedName(ctx: CxxNameParser.NestedNameContext): NestedName {
  val namespace = buildNestedNameSpecifier(ctx.ns)
  val unqualifiedName = buildSimpleNameId(ctx.name)
  return NestedName(namespace, unqualifiedName)
}

private fun buildSimpleNameId(ctx: CxxNameParser.SimpleNameIdContext): SimpleNameId {
  val templateArguments: TemplateArguments? = ctx.templateArguments()?.let { buildTemplateArguments(it) }
  // The name goes through identifierEx, so lambda names are rendered as placeholders instead of
  // raw token text.
  return SimpleNameId(ctx.name.identifierEx(), templateArguments)
}

private fun buildQualifiedId(ctx: CxxNameParser.QualifiedIdContext): QualifiedId {
  val namespace = buildNestedNameSpecifier(ctx.ns)
  val unqualifiedName = buildUnqualifiedId(ctx.name)
  return QualifiedId(namespace, unqualifiedName)
}

/**
 * Template arguments on the name and template arguments on a constructor are kept apart, and each
 * is null when absent; ABI tags keep their source order.
 */
private fun buildUnqualifiedId(ctx: CxxNameParser.UnqualifiedIdContext): UnqualifiedId {
  val templateArguments = ctx.templateArgs?.let { buildTemplateArguments(it) }
  val ctorTemplateArguments = ctx.ctorTemplateArgs?.let { buildTemplateArguments(it) }
  return UnqualifiedId(
    buildMemberNameId(ctx.name),
    ctx.abiTags.map { buildSymbolAbiTag(it) },
    templateArguments,
    ctorTemplateArguments
  )
}

private fun buildMemberNameId(ctx: CxxNameParser.MemberNameIdContext): MemberNameId {
  return when (ctx) {
    is CxxNameParser.UnqualifiedNameContext -> MemberNameId.Name(ctx.name.identifierEx())
    is CxxNameParser.DestructorContext -> Destructor(ctx.name.identifierEx())
    is CxxNameParser.SimpleOperatorContext -> SimpleOperator(ctx.op.text)
    is CxxNameParser.ConversionOperatorContext -> ConversionOperator(buildConversionTypeId(ctx.type))
    else -> error("Cannot happen: ${ctx::class.java.simpleName}")
  }
}

private fun buildSymbolAbiTag(ctx: CxxNameParser.SymbolAbiTagContext): SymbolAbiTag {
  return SymbolAbiTag(ctx.identifierEx().text)
}

private fun buildTemplateArguments(ctx: CxxNameParser.TemplateArgumentsContext): TemplateArguments {
  return TemplateArguments(buildTemplateArgumentList(ctx))
}

/**
 * Each argument or pack contributes a list, and flatMap joins them into one flat argument list.
 */
private fun buildTemplateArgumentList(ctx: CxxNameParser.TemplateArgumentsContext): List<TemplateArgument> {
  return ctx.value.flatMap { buildTemplateArgumentList(it) }
}

private fun buildTemplateArgumentList(ctx: CxxNameParser.TemplateArgumentOrPackContext): List<TemplateArgument> {
  return when {
    ctx.argument != null -> listOf(buildTemplateArgument(ctx.argument))
    // A pack contributes its own arguments in place, so nested packs flatten into the surrounding
    // list.
    ctx.pack != null -> buildTemplateArgumentList(ctx.pack)
    else -> error("Cannot happen")
  }
}

private fun buildTemplateArgument(ctx: CxxNameParser.TemplateArgumentContext): TemplateArgument {
  return when {
    // Anything that is not a type argument is kept as verbatim expression text, with an optional
    // cast type built as a full TypeId.
    ctx.type != null -> TemplateArgument.Type(buildTypeId(ctx.type))
    else -> {
      TemplateArgument.Expression(
        castType = ctx.castType?.let { buildTypeId(it) },
        text = ctx.verbatim.text
      )
    }
  }
}

/**
 * Class and namespace declarations recurse into their member declarations. A typedef becomes the
 * same AliasDecl node as an alias declaration, with templateParameters null.
 */
private fun buildNameDecl(ctx: CxxNameParser.NameDeclContext): NameDecl {
  return when (ctx) {
    is CxxNameParser.ClassDeclContext -> {
      NameDecl.TypeDecl.ClassDecl(
        name = ctx.name.text,
        templateParameters = ctx.templateDecl()?.let { buildTemplateParameters(it) },
        decls = ctx.nameDecl().map { buildNameDecl(it) }
      )
    }
    is CxxNameParser.AliasDeclContext -> {
      NameDecl.TypeDecl.AliasDecl(
        name = ctx.name.text,
        templateParameters = ctx.templateDecl()?.let { buildTemplateParameters(it) },
        value = buildTypeId(ctx.value)
      )
    }
    is CxxNameParser.TypedefDeclContext -> {
      NameDecl.TypeDecl.AliasDecl(name = ctx.name.text, templateParameters = null, value = buildTypeId(ctx.value))
    }
    is CxxNameParser.NamespaceDeclContext -> {
      NameDecl.NamespaceDecl(
        name = ctx.name.text,
        decls = ctx.nameDecl().map { buildNameDecl(it) }
      )
    }
    else -> error("Cannot happen: ${ctx::class.java.simpleName}")
  }
}

private fun buildTemplateParameters(ctx: CxxNameParser.TemplateDeclContext): TemplateParameters {
  return buildTemplateParameters(ctx.templateParameters())
}

private fun buildTemplateParameters(ctx: CxxNameParser.TemplateParametersContext): TemplateParameters {
  return TemplateParameters(ctx.parameters.map { buildTemplateParameter(it) })
}

/**
 * The parameter's type, a nested name, and its default argument are each optional and null when
 * absent.
 */
private fun buildTemplateParameter(ctx: CxxNameParser.TemplateParameterContext): TemplateParameter {
  return TemplateParameter(
    name = ctx.typeParameterName.text,
    type = ctx.type?.let { buildNestedName(it) },
    defaultValue = ctx.defaultValue?.let { buildTemplateArgument(it) }
  )
}

/**
 * Only lambda identifiers are rewritten; every other identifier keeps its source text.
 */
private fun CxxNameParser.IdentifierExContext.identifierEx(): String {
  return lambda()?.identifierEx() ?: text
}

/**
 * A lambda number takes priority and gives "<lambda#N>"; a hash gives the hash in angle brackets;
 * with neither the text is "<lambda>".
 */
private fun CxxNameParser.LambdaContext.identifierEx(): String {
  return when {
    number != null -> "<lambda#${number.text}>"
    lambdaHash != null -> {
      var lambdaHash = lambdaHash.text
      // Long lambda hashes are shortened to 15 characters plus an ellipsis
      if (lambdaHash.length > 18) {
        lambdaHash = lambdaHash.removeSuffix("...").substring(0, 15) + "..."
      }
      "<$lambdaHash>"
    }
    else -> "<lambda>"
  }
}

/**
 * The qualified id the declarator names, looking through pointers, references, arrays and functions; null for an
 * abstract declarator.
 */
private fun Declarator.namingQualifiedId(): QualifiedId? = when (this) {
  is Declarator.Naming -> value
  is Declarator.Pointer -> declarator.namingQualifiedId()
  is Declarator.Reference -> declarator.namingQualifiedId()
  is Declarator.Array -> declarator.namingQualifiedId()
  is Declarator.Function -> declarator.namingQualifiedId()
  Declarator.Abstract -> null
}

/**
 * The outermost scope of the chain: the global namespace, a function scope, or empty.
 */
private fun NestedNameSpecifier.root(): NestedNameSpecifier = when (this) {
  is NestedNameSpecifier.Name -> value.nestedNameSpecifier.root()
  else -> this
}

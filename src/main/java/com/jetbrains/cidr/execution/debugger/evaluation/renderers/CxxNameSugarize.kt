package com.jetbrains.cidr.execution.debugger.evaluation.renderers

import com.jetbrains.cidr.execution.debugger.evaluation.renderers.CxxNameNode.CVQualifiers
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.CxxNameNode.Declarator
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.CxxNameNode.FunctionParameter
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.CxxNameNode.FunctionParameters
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.CxxNameNode.NameDecl
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.CxxNameNode.NestedName
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.CxxNameNode.NestedNameSpecifier
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.CxxNameNode.SimpleNameId
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.CxxNameNode.TemplateArgument
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.CxxNameNode.TemplateArguments
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.CxxNameNode.TemplateParameter
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.CxxNameNode.TypeId
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.CxxNameNode.TypeSpecifier
import java.util.concurrent.ConcurrentHashMap

/**
 * What the sugarizer rewrites: template arguments equal to their declared defaults are dropped, and a type that spells out a
 * known alias (std::string for std::basic_string<char, ...>) is shown under the alias name.
 */
data class CxxNameSugarizeOptions(
  val hideDefaultTemplateArguments: Boolean = true,
  val useTypeAliases: Boolean = true,
)

/**
 * Known class templates (with their parameters and defaults) and type aliases, read from declarations by
 * [createStdTypeRegistry]. Each alias is kept as patterns: its value with every alias expanded and every default filled
 * in, the form in which debuggers print types.
 */
class TypeRegistry internal constructor(internal val root: Scope) {
  internal class Scope {
    val scopes = LinkedHashMap<String, ScopeEntry>()
    val aliases = LinkedHashMap<String, MutableList<AliasEntry>>()
  }

  /** A namespace (params null) or a class, with what it declares inside. */
  internal class ScopeEntry(val params: List<TemplateParameter>?, val scope: Scope)

  internal class AliasEntry(val path: List<Pair<String, List<TemplateParameter>?>>, val name: String,
                            val params: List<TemplateParameter>?, val value: TypeId) {
    val freeNames: Set<String> = (path.flatMap { it.second.orEmpty() } + params.orEmpty()).mapTo(HashSet()) { it.name }
  }

  internal class Pattern(val alias: AliasEntry, val value: TypeId)

  /** Patterns by the qualified name of their outer type; fewer free parameters first, so the most specific alias wins. */
  internal val patterns: Map<String, List<Pattern>> by lazy {
    val all = ArrayList<Pattern>()
    fun collect(scope: Scope) {
      scope.aliases.values.flatten().forEach { alias -> normalize(alias.value, 0).forEach { all += Pattern(alias, it) } }
      scope.scopes.values.forEach { collect(it.scope) }
    }
    collect(root)
    all.filter { headKey(it.value) != null }.sortedBy { it.alias.freeNames.size }.groupBy { headKey(it.value)!! }
  }

  /**
   * The type with every alias of this registry expanded and every omitted default argument filled in; several results
   * where an alias is declared more than once.
   */
  internal fun normalize(t: TypeId, depth: Int): List<TypeId> {
    if (depth > MAX_DEPTH) return listOf(t)
    val spec = t.typeSpecifier as? TypeSpecifier.Name
    val fragments = spec?.value?.fragments()
    val expanded = fragments?.let { resolve(it, depth) }
    if (expanded != null) {
      return expanded.flatMap { value -> normalize(compose(value, t.declarator, t.cvQualifiers), depth + 1) }.take(MAX_ALTERNATIVES)
    }
    val filled = if (fragments != null) t.copy(typeSpecifier = spec.copy(value = fillDefaults(spec.value, fragments))) else t
    return alternatives(filled) { normalize(it, depth + 1) }
  }

  /** The values a name stands for when its last fragment is an alias of this registry; null otherwise. */
  private fun resolve(fragments: List<SimpleNameId>, depth: Int): List<TypeId>? {
    var scope: Scope? = root
    val bindings = HashMap<String, TemplateArgument>()
    for ((i, f) in fragments.withIndex()) {
      val s = scope ?: return null
      val args = f.templateArguments?.value.orEmpty()
      if (i == fragments.lastIndex) {
        val aliases = s.aliases[f.identifier] ?: return null
        val result = aliases.filter { args.size <= (it.params?.size ?: 0) }.map { alias ->
          bind(alias.params.orEmpty(), args, bindings)
          substitute(alias.value, bindings)
        }
        return result.takeIf { it.isNotEmpty() }?.flatMap { normalize(it, depth + 1) }
      }
      val entry = s.scopes[f.identifier] ?: return null
      entry.params?.let { bind(it, args, bindings) }
      scope = entry.scope
    }
    return null
  }

  private fun fillDefaults(name: NestedName, fragments: List<SimpleNameId>): NestedName {
    var scope: Scope? = root
    val bindings = HashMap<String, TemplateArgument>()
    val filled = fragments.map { f ->
      val entry = scope?.scopes?.get(f.identifier)
      scope = entry?.scope
      val params = entry?.params ?: return@map f
      val args = f.templateArguments?.value.orEmpty()
      bind(params, args, bindings)
      if (args.size >= params.size || params.drop(args.size).any { bindings[it.name] == null }) f
      else f.copy(templateArguments = TemplateArguments(params.map { bindings[it.name]!! }))
    }
    return rebuild(name, filled)
  }

  /** Binds each parameter to its argument, or to its default with the parameters before it substituted. */
  internal fun bind(params: List<TemplateParameter>, args: List<TemplateArgument>, bindings: MutableMap<String, TemplateArgument>) {
    params.forEachIndexed { i, p ->
      val value = args.getOrNull(i) ?: p.defaultValue?.let { substitute(normalizeArgument(it), bindings) }
      if (value != null) bindings[p.name] = value else bindings.remove(p.name)
    }
  }

  private val normalizedDefaults = ConcurrentHashMap<TemplateArgument, TemplateArgument>()

  /** A parameter's default in normalized form, worked out once per default. */
  internal fun normalizeArgument(arg: TemplateArgument): TemplateArgument = normalizedDefaults.getOrPut(arg) {
    if (arg is TemplateArgument.Type) TemplateArgument.Type(normalize(arg.value, MAX_DEPTH / 2).first()) else arg
  }

  internal fun lookup(fragments: List<SimpleNameId>): List<ScopeEntry?> {
    var scope: Scope? = root
    return fragments.map { f -> scope?.scopes?.get(f.identifier).also { scope = it?.scope } }
  }

  private fun alternatives(t: TypeId, argumentForms: (TypeId) -> List<TypeId>): List<TypeId> {
    var result = listOf(t)
    val spec = t.typeSpecifier as? TypeSpecifier.Name ?: return result
    val fragments = spec.value.fragments() ?: return result
    fragments.forEachIndexed { fi, f ->
      f.templateArguments?.value?.forEachIndexed { ai, arg ->
        if (arg is TemplateArgument.Type) {
          val forms = argumentForms(arg.value)
          result = result.flatMap { r ->
            forms.map { form -> r.replaceArgument(fi, ai, TemplateArgument.Type(form)) }
          }.take(MAX_ALTERNATIVES)
        }
      }
    }
    return result
  }

  private companion object {
    const val MAX_DEPTH = 40
    const val MAX_ALTERNATIVES = 16
  }
}

/**
 * Reads declarations of known types into a registry: namespaces, class templates with their parameters and nested
 * declarations, `using` aliases and typedefs. The declarations stand in namespace std. An alternative written as
 * `#{ long | long long }#` declares the alias once for each choice.
 */
fun createStdTypeRegistry(declText: String): TypeRegistry {
  val text = declText.lines().flatMap { line ->
    val alternatives = ALTERNATIVES.find(line) ?: return@flatMap listOf(line)
    alternatives.groupValues[1].split('|').map { line.replaceRange(alternatives.range, it.trim()) }
  }.joinToString("\n")
  val decls = parseNameDecls("namespace std {\n$text\n}") ?: throw IllegalArgumentException("Unreadable type declarations")
  val root = TypeRegistry.Scope()
  fun read(scope: TypeRegistry.Scope, path: List<Pair<String, List<TemplateParameter>?>>, decls: List<NameDecl>) {
    for (decl in decls) {
      when (decl) {
        is NameDecl.NamespaceDecl -> {
          val entry = scope.scopes.getOrPut(decl.name) { TypeRegistry.ScopeEntry(null, TypeRegistry.Scope()) }
          read(entry.scope, path + (decl.name to null), decl.decls)
        }
        is NameDecl.TypeDecl.ClassDecl -> {
          val params = decl.templateParameters?.value
          val old = scope.scopes[decl.name]
          val entry = TypeRegistry.ScopeEntry(params ?: old?.params, old?.scope ?: TypeRegistry.Scope())
          scope.scopes[decl.name] = entry
          read(entry.scope, path + (decl.name to entry.params), decl.decls)
        }
        is NameDecl.TypeDecl.AliasDecl -> scope.aliases.getOrPut(decl.name) { ArrayList() }
          .add(TypeRegistry.AliasEntry(path, decl.name, decl.templateParameters?.value, decl.value))
      }
    }
  }
  read(root, emptyList(), decls)
  return TypeRegistry(root)
}

private val ALTERNATIVES = Regex("#\\{([^}]*)}#")

/** Inline namespaces of the standard libraries (std::__1, std::__cxx11, std::__ndk1), which the shown names leave out. */
private val INLINE_NAMESPACE = Regex("__(\\d+|cxx\\d+|ndk\\d+)")

/**
 * The node with the registry's sugar put back: inline namespaces left out, default template arguments dropped and
 * known aliases shown by name. Nodes other than type ids come back unchanged.
 */
fun cxxNameSugarize(node: CxxNameNode, registry: TypeRegistry, options: CxxNameSugarizeOptions): CxxNameNode {
  if (node !is TypeId) return node
  return Sugarizer(registry, options).sugarize(withoutInlineNamespaces(node))
}

private class Sugarizer(val registry: TypeRegistry, val options: CxxNameSugarizeOptions) {
  fun sugarize(t: TypeId): TypeId {
    if (options.useTypeAliases) {
      headKey(t)?.let { key -> registry.patterns[key]?.firstNotNullOfOrNull { match(it, t) } }?.let { return it }
    }
    val spec = t.typeSpecifier as? TypeSpecifier.Name
    val fragments = spec?.value?.fragments()
    val shown = if (spec == null || fragments == null || !options.hideDefaultTemplateArguments) t
    else t.copy(typeSpecifier = spec.copy(value = dropDefaults(spec.value, fragments)))
    return shown.mapChildren(::sugarize)
  }

  private fun dropDefaults(name: NestedName, fragments: List<SimpleNameId>): NestedName {
    val bindings = HashMap<String, TemplateArgument>()
    val entries = registry.lookup(fragments)
    val shown = fragments.zip(entries) { f, entry ->
      val params = entry?.params
      val args = f.templateArguments?.value
      if (params == null || args == null) f
      else {
        registry.bind(params, args, bindings)
        f.copy(templateArguments = TemplateArguments(args.take(shownArgumentCount(params, args, bindings))))
      }
    }
    return rebuild(name, shown)
  }

  /** Trailing arguments that equal their parameter's default are not shown. */
  private fun shownArgumentCount(params: List<TemplateParameter>, args: List<TemplateArgument?>, bindings: Map<String, TemplateArgument>): Int {
    var n = args.size
    while (n > 0 && n <= params.size) {
      val default = params[n - 1].defaultValue ?: break
      val arg = args[n - 1]
      if (arg != null && arg != substitute(default, bindings) && arg != registry.defaultOf(params, n - 1, bindings)) break
      n--
    }
    return n
  }

  private fun match(pattern: TypeRegistry.Pattern, t: TypeId): TypeId? {
    val bindings = HashMap<String, TemplateArgument>()
    val p = pattern.value
    val outer = splitOff(t.declarator, p.declarator) ?: return null
    if (outer != Declarator.Abstract && p.cvQualifiers != CVQualifiers.NONE || t.cvQualifiers * p.cvQualifiers != p.cvQualifiers) return null
    if (!Matcher(pattern.alias.freeNames, bindings).matchSpecifier(p.typeSpecifier, t.typeSpecifier)) return null
    val alias = pattern.alias
    var specifier: NestedNameSpecifier = NestedNameSpecifier.Empty
    val all = HashMap<String, TemplateArgument>()
    for ((name, params) in alias.path) {
      specifier = NestedNameSpecifier.Name(NestedName(specifier, SimpleNameId(name, params?.let { shownArguments(it, bindings, all) ?: return null })))
    }
    val nameId = SimpleNameId(alias.name, alias.params?.let { shownArguments(it, bindings, all) ?: return null })
    return TypeId(TypeSpecifier.Name(null, NestedName(specifier, nameId)), outer, t.cvQualifiers - p.cvQualifiers)
  }

  /** The arguments of a class or alias in the shown name: bound ones, else defaults, with trailing defaults dropped. */
  private fun shownArguments(params: List<TemplateParameter>, bound: Map<String, TemplateArgument>,
                             all: MutableMap<String, TemplateArgument>): TemplateArguments? {
    val args = params.map { p ->
      val value = bound[p.name] ?: p.defaultValue?.let { substitute(it, all) } ?: return null
      value.also { all[p.name] = it }
    }
    val shown = if (options.hideDefaultTemplateArguments) args.take(shownArgumentCount(params, args, all)) else args
    return TemplateArguments(shown.map { if (it is TemplateArgument.Type) TemplateArgument.Type(sugarize(it.value)) else it })
  }
}

/** Default of the parameter at [index] in the registry's normalized form, for comparison with printed arguments. */
private fun TypeRegistry.defaultOf(params: List<TemplateParameter>, index: Int, bindings: Map<String, TemplateArgument>): TemplateArgument? {
  val default = params[index].defaultValue ?: return null
  return substitute(normalizeArgument(default), bindings)
}

/** Matches a pattern against a printed type, binding the pattern's free names to the parts they stand for. */
private class Matcher(val freeNames: Set<String>, val bindings: MutableMap<String, TemplateArgument>) {
  fun matchSpecifier(p: TypeSpecifier, t: TypeSpecifier): Boolean = when (p) {
    is TypeSpecifier.Name -> t is TypeSpecifier.Name && matchName(p.value, t.value)
    else -> p == t
  }

  private fun matchName(p: NestedName, t: NestedName): Boolean {
    val pf = p.fragments() ?: return false
    val tf = t.fragments() ?: return false
    return pf.size == tf.size && pf.zip(tf).all { (a, b) ->
      a.identifier == b.identifier && matchArguments(a.templateArguments?.value.orEmpty(), b.templateArguments?.value.orEmpty())
    }
  }

  private fun matchArguments(p: List<TemplateArgument>, t: List<TemplateArgument>): Boolean =
    p.size == t.size && p.zip(t).all { (a, b) -> matchArgument(a, b) }

  private fun matchArgument(p: TemplateArgument, t: TemplateArgument): Boolean {
    if (p is TemplateArgument.Type) {
      freeName(p.value)?.takeIf { p.value.declarator == Declarator.Abstract && p.value.cvQualifiers == CVQualifiers.NONE }?.let { return bind(it, t) }
      return t is TemplateArgument.Type && matchType(p.value, t.value)
    }
    return p == t
  }

  fun matchType(p: TypeId, t: TypeId): Boolean {
    freeName(p)?.let { name ->
      val outer = splitOff(t.declarator, p.declarator) ?: return false
      if (outer != Declarator.Abstract && p.cvQualifiers != CVQualifiers.NONE || t.cvQualifiers * p.cvQualifiers != p.cvQualifiers) return false
      return bind(name, TemplateArgument.Type(TypeId(t.typeSpecifier, outer, t.cvQualifiers - p.cvQualifiers)))
    }
    return p.cvQualifiers == t.cvQualifiers && matchDeclarator(p.declarator, t.declarator) && matchSpecifier(p.typeSpecifier, t.typeSpecifier)
  }

  private fun matchDeclarator(p: Declarator, t: Declarator): Boolean = when (p) {
    is Declarator.Pointer -> t is Declarator.Pointer && p.cvQualifiers == t.cvQualifiers && p.nestedNameSpecifier == t.nestedNameSpecifier &&
                             matchDeclarator(p.declarator, t.declarator)
    is Declarator.Reference -> t is Declarator.Reference && p.kind == t.kind && matchDeclarator(p.declarator, t.declarator)
    is Declarator.Array -> t is Declarator.Array && p.size == t.size && matchDeclarator(p.declarator, t.declarator)
    is Declarator.Function -> t is Declarator.Function && p.cvQualifiers == t.cvQualifiers && matchDeclarator(p.declarator, t.declarator) &&
                              p.parameters.value.size == t.parameters.value.size &&
                              p.parameters.value.zip(t.parameters.value).all { (a, b) -> matchType(a.type, b.type) }
    else -> p == t
  }

  private fun freeName(p: TypeId): String? {
    val name = (p.typeSpecifier as? TypeSpecifier.Name)?.value ?: return null
    return name.nameId.identifier.takeIf {
      name.nestedNameSpecifier == NestedNameSpecifier.Empty && name.nameId.templateArguments == null && it in freeNames
    }
  }

  private fun bind(name: String, value: TemplateArgument): Boolean {
    val old = bindings.putIfAbsent(name, value)
    return old == null || old == value
  }
}

/** The qualified name of a type's specifier without template arguments, the key its patterns are found by. */
private fun headKey(t: TypeId): String? =
  (t.typeSpecifier as? TypeSpecifier.Name)?.value?.fragments()?.joinToString("::") { it.identifier }

/** The name's fragments from the outermost scope in; null for a name inside a function scope. */
private fun NestedName.fragments(): List<SimpleNameId>? {
  val result = ArrayList<SimpleNameId>()
  var name = this
  while (true) {
    result += name.nameId
    when (val specifier = name.nestedNameSpecifier) {
      is NestedNameSpecifier.Name -> name = specifier.value
      NestedNameSpecifier.FunctionScope -> return null
      else -> return result.asReversed()
    }
  }
}

/** The name rebuilt from (possibly changed) fragments, keeping a leading global namespace. */
private fun rebuild(name: NestedName, fragments: List<SimpleNameId>): NestedName {
  var root: NestedName = name
  while (true) root = (root.nestedNameSpecifier as? NestedNameSpecifier.Name)?.value ?: break
  var specifier = root.nestedNameSpecifier
  for (f in fragments.dropLast(1)) specifier = NestedNameSpecifier.Name(NestedName(specifier, f))
  return NestedName(specifier, fragments.last())
}

private fun TypeId.replaceArgument(fragment: Int, argument: Int, value: TemplateArgument): TypeId {
  val spec = typeSpecifier as TypeSpecifier.Name
  val fragments = spec.value.fragments()!!.toMutableList()
  val f = fragments[fragment]
  fragments[fragment] = f.copy(templateArguments = TemplateArguments(f.templateArguments!!.value.toMutableList().also { it[argument] = value }))
  return copy(typeSpecifier = spec.copy(value = rebuild(spec.value, fragments)))
}

/** A type standing where a parameter's value is used, with the use's declarator and qualifiers added. */
private fun compose(value: TypeId, declarator: Declarator, cv: CVQualifiers): TypeId =
  TypeId(value.typeSpecifier, value.declarator.wrapAround(declarator), value.cvQualifiers + cv)

/** The declarator with [inner] put where its abstract end is. */
private fun Declarator.wrapAround(inner: Declarator): Declarator = when (this) {
  Declarator.Abstract -> inner
  is Declarator.Pointer -> copy(declarator = declarator.wrapAround(inner))
  is Declarator.Reference -> copy(declarator = declarator.wrapAround(inner))
  is Declarator.Array -> copy(declarator = declarator.wrapAround(inner))
  is Declarator.Function -> copy(declarator = declarator.wrapAround(inner))
  is Declarator.Naming -> this
}

/** The outer part X of [declarator] with X.wrapAround([inner]) == declarator; null when [inner] is not its inner end. */
private fun splitOff(declarator: Declarator, inner: Declarator): Declarator? {
  if (declarator == inner) return Declarator.Abstract
  return when (declarator) {
    is Declarator.Pointer -> splitOff(declarator.declarator, inner)?.let { declarator.copy(declarator = it) }
    is Declarator.Reference -> splitOff(declarator.declarator, inner)?.let { declarator.copy(declarator = it) }
    is Declarator.Array -> splitOff(declarator.declarator, inner)?.let { declarator.copy(declarator = it) }
    is Declarator.Function -> splitOff(declarator.declarator, inner)?.let { declarator.copy(declarator = it) }
    else -> null
  }
}

/** The type with each parameter name replaced by what it is bound to. */
private fun substitute(t: TypeId, bindings: Map<String, TemplateArgument>): TypeId {
  val name = (t.typeSpecifier as? TypeSpecifier.Name)?.value
  if (name != null && name.nestedNameSpecifier == NestedNameSpecifier.Empty && name.nameId.templateArguments == null) {
    (bindings[name.nameId.identifier] as? TemplateArgument.Type)?.let { return compose(it.value, t.declarator, t.cvQualifiers) }
  }
  return t.mapChildren { substitute(it, bindings) }.mapArguments { substitute(it, bindings) }
}

private fun substitute(arg: TemplateArgument, bindings: Map<String, TemplateArgument>): TemplateArgument {
  if (arg !is TemplateArgument.Type) return arg
  val t = arg.value
  val name = (t.typeSpecifier as? TypeSpecifier.Name)?.value
  if (name != null && name.nestedNameSpecifier == NestedNameSpecifier.Empty && name.nameId.templateArguments == null &&
      t.declarator == Declarator.Abstract && t.cvQualifiers == CVQualifiers.NONE) {
    bindings[name.nameId.identifier]?.let { return it }
  }
  return TemplateArgument.Type(substitute(t, bindings))
}

/** The type with [f] applied to the types of its template arguments and function parameters. */
private fun TypeId.mapChildren(f: (TypeId) -> TypeId): TypeId =
  mapArguments { if (it is TemplateArgument.Type) TemplateArgument.Type(f(it.value)) else it }.copy(declarator = declarator.mapTypes(f))

private fun TypeId.mapArguments(f: (TemplateArgument) -> TemplateArgument): TypeId {
  val spec = typeSpecifier as? TypeSpecifier.Name ?: return this
  return copy(typeSpecifier = spec.copy(value = spec.value.mapArguments(f)))
}

private fun NestedName.mapArguments(f: (TemplateArgument) -> TemplateArgument): NestedName {
  val specifier = nestedNameSpecifier.let { if (it is NestedNameSpecifier.Name) NestedNameSpecifier.Name(it.value.mapArguments(f)) else it }
  return NestedName(specifier, nameId.copy(templateArguments = nameId.templateArguments?.let { TemplateArguments(it.value.map(f)) }))
}

private fun Declarator.mapTypes(f: (TypeId) -> TypeId): Declarator = when (this) {
  is Declarator.Pointer -> copy(declarator = declarator.mapTypes(f))
  is Declarator.Reference -> copy(declarator = declarator.mapTypes(f))
  is Declarator.Array -> copy(declarator = declarator.mapTypes(f))
  is Declarator.Function -> copy(declarator = declarator.mapTypes(f),
                                 parameters = FunctionParameters(parameters.value.map { FunctionParameter(f(it.type)) }))
  else -> this
}

/** The type, all through, without inline namespaces in its names. */
private fun withoutInlineNamespaces(t: TypeId): TypeId {
  val spec = t.typeSpecifier as? TypeSpecifier.Name
  val cleaned = if (spec == null) t else t.copy(typeSpecifier = spec.copy(value = withoutInlineNamespaces(spec.value)))
  return cleaned.mapChildren(::withoutInlineNamespaces)
}

private fun withoutInlineNamespaces(name: NestedName): NestedName {
  val fragments = name.fragments() ?: return name
  return rebuild(name, fragments.filterIndexed { i, f ->
    i == fragments.lastIndex || f.templateArguments != null || !INLINE_NAMESPACE.matches(f.identifier)
  })
}

/** The type name as written with the standard library's sugar put back; the text itself when it is no type name. */
fun shortenCxxTemplateType(type: String): String {
  val node = parseTypeId(type) ?: return type
  val sugared = cxxNameSugarize(node, cxxNameStdTypeRegistry, CxxNameSugarizeOptions())
  return AppendableWithLookbehind().also { PlainRenderer(it).visit(sugared) }.toString()
}

private class PlainRenderer(override val result: AppendableWithLookbehind) : CxxNameRendererBase() {
  override fun defaultVisit(node: CxxNameNode) = Unit
}

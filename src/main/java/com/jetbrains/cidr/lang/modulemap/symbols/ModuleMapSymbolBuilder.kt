package com.jetbrains.cidr.lang.modulemap.symbols

import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.modulemap.ModuleMapLog
import com.jetbrains.cidr.lang.modulemap.psi.impl.legacy.ModuleMapLegacyWildcardModuleId
import com.jetbrains.cidr.lang.modulemap.resolve.ModuleMapPathResolver
import com.jetbrains.cidr.lang.modulemap.symbols.impl.ModuleMapImpl
import com.jetbrains.cidr.lang.modulemap.symbols.impl.ModuleMapSymbolImpl
import com.jetbrains.cidr.lang.preprocessor.OCImmutableInclusionContext
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContext
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration

/**
 * Builds the modules of a module map (module.modulemap, module.private.modulemap) from its text.
 *
 * A module whose `requires` declarations name a feature the context lacks is left out, so the
 * result holds for the language the context has; the features asked form the signature of the
 * result, which [ModuleMapSignaturePack] matches against the next context.
 */
object ModuleMapSymbolBuilder {
  /**
   * The language module maps of a configuration are read for: Objective-C when the configuration
   * compiles it (modules are mostly an Objective-C matter), else C++, else any language it has.
   */
  @JvmStatic
  fun getPreferredLanguageKind(configuration: OCResolveConfiguration?): OCLanguageKind? {
    val kinds = configuration?.enabledLanguageKinds ?: return null
    return kinds.firstOrNull { it.isObjC } ?: kinds.firstOrNull { it.isCpp } ?: kinds.firstOrNull()
  }

  @JvmStatic
  fun createSignatureContext(configuration: OCResolveConfiguration?): OCImmutableInclusionContext =
    OCInclusionContext.empty(getPreferredLanguageKind(configuration), configuration)

  /**
   * Reads the module map text found in [directory]. A syntax error ends the reading, as in clang:
   * the modules completed before it are kept and logged.
   */
  @JvmStatic
  fun buildModuleMap(text: CharSequence, directory: VirtualFile, context: OCImmutableInclusionContext): ModuleMap {
    val parser = Parser(Lexer(text), directory, context.languageKind)
    try {
      parser.parseFile()
    }
    catch (e: ModuleMapSyntaxException) {
      ModuleMapLog.LOG.info("module map in ${directory.path}: ${e.message}")
    }
    return ModuleMapImpl(parser.topLevel, FeatureSignature(parser.askedFeatures))
  }

  /** Whether the language has a module map feature (clang's names); features of the target are missing. */
  internal fun hasFeature(feature: String, languageKind: OCLanguageKind?): Boolean = when (feature) {
    "cplusplus", "cplusplus11", "cplusplus14", "cplusplus17", "cplusplus20" -> languageKind?.isCpp == true
    "objc", "objc_arc", "blocks" -> languageKind?.isObjC == true
    "cuda" -> languageKind?.isCuda == true
    else -> false
  }

  /** The features a module map's `requires` asked, with the answers; equal answers mean the same modules. */
  private class FeatureSignature(private val answers: Map<String, Boolean>) : ModuleMapSignature {
    override fun isCompatibleOrNull(context: OCImmutableInclusionContext?): Boolean =
      context != null && answers.all { (feature, answer) -> hasFeature(feature, context.languageKind) == answer }
  }

  private class ModuleMapSyntaxException(message: String, line: Int) : Exception("line $line: $message")

  private class Token(val text: String, val isString: Boolean, val line: Int)

  private class Lexer(private val text: CharSequence) {
    private var offset = 0
    private var line = 1

    fun next(): Token? {
      skipBlanksAndComments()
      if (offset >= text.length) return null
      val c = text[offset]
      return when {
        c == '"' -> readString()
        c.isLetterOrDigit() || c == '_' -> {
          val start = offset
          while (offset < text.length && (text[offset].isLetterOrDigit() || text[offset] == '_')) offset++
          Token(text.substring(start, offset), false, line)
        }
        else -> {
          offset++
          Token(c.toString(), false, line)
        }
      }
    }

    private fun readString(): Token {
      val startLine = line
      val result = StringBuilder()
      offset++
      while (offset < text.length && text[offset] != '"') {
        if (text[offset] == '\n') throw ModuleMapSyntaxException("unterminated string", startLine)
        if (text[offset] == '\\' && offset + 1 < text.length) offset++
        result.append(text[offset++])
      }
      if (offset >= text.length) throw ModuleMapSyntaxException("unterminated string", startLine)
      offset++
      return Token(result.toString(), true, startLine)
    }

    private fun skipBlanksAndComments() {
      while (offset < text.length) {
        when {
          text[offset] == '\n' -> { line++; offset++ }
          text[offset].isWhitespace() -> offset++
          startsWith("//") -> while (offset < text.length && text[offset] != '\n') offset++
          startsWith("/*") -> {
            val end = text.indexOf("*/", offset + 2).let { if (it < 0) text.length else it + 2 }
            line += text.subSequence(offset, end).count { it == '\n' }
            offset = end
          }
          else -> return
        }
      }
    }

    private fun startsWith(s: String) = offset + s.length <= text.length && text.subSequence(offset, offset + s.length) == s
  }

  private class Parser(private val lexer: Lexer, private val directory: VirtualFile, private val languageKind: OCLanguageKind?) {
    val topLevel = LinkedHashMap<String, ModuleMapSymbol>()
    val askedFeatures = LinkedHashMap<String, Boolean>()

    private var token: Token? = null
    private var lastLine = 1

    fun parseFile() {
      advance()
      while (token != null) {
        if (accept("extern")) parseExtern() else parseModule(null)
      }
    }

    /** `[explicit] [framework] module id [attributes] { members }`, or `module *` inside a module. */
    private fun parseModule(parent: ModuleMapSymbolImpl?) {
      val isExplicit = accept("explicit")
      val isFramework = accept("framework")
      expect("module")
      if (parent != null && accept("*")) {
        parseInferred(parent, isExplicit)
        return
      }
      val id = parseModuleId()
      parseAttributes()
      // "module A.B" declares (or extends) submodule B of a module A declared before.
      var owner: ModuleMapSymbolImpl? = parent
      for (part in id.dropLast(1)) {
        owner = (if (owner == null) topLevel[part] else owner.subModules[part]) as? ModuleMapSymbolImpl
                ?: throw error("no module '$part' to declare '${id.joinToString(".")}' in")
      }
      val name = id.last()
      val existing = (owner?.subModules?.get(name) ?: if (owner == null) topLevel[name] else null) as? ModuleMapSymbolImpl
      // A submodule finds its headers where its top-level module does (a framework's Headers directory).
      val pathResolver = owner?.pathResolver ?: ModuleMapPathResolver.forDirectory(directory, isFramework)
      val module = existing ?: ModuleMapSymbolImpl(name, owner, pathResolver, isFramework, isExplicit)
      expect("{")
      val available = parseMembers(module)
      if (existing == null && available) {
        if (owner == null) topLevel[name] = module else owner.subModules[name] = module
      }
    }

    /** Reads the body up to '}'; false when a `requires` names a missing feature. */
    private fun parseMembers(module: ModuleMapSymbolImpl): Boolean {
      var available = true
      val exports = ArrayList<String>()
      while (!accept("}")) {
        val t = token ?: throw error("'}' expected")
        when (t.text) {
          "explicit", "framework", "module" -> parseModule(module)
          "requires" -> {
            advance()
            do {
              val negated = accept("!")
              val feature = identifier()
              val has = hasFeature(feature, languageKind)
              askedFeatures[feature] = has
              if (has == negated) available = false
            } while (accept(","))
          }
          "header" -> { advance(); module.headers += header() }
          "private", "textual" -> {
            val isPrivate = accept("private")
            accept("textual")
            expect("header")
            val header = header()
            module.headers += header
            if (isPrivate) module.privateHeaders += header
          }
          "exclude" -> { advance(); expect("header"); module.excludeHeaders += header() }
          "umbrella" -> {
            advance()
            if (accept("header")) module.umbrellaHeader = header() else module.umbrellaDir = string()
          }
          "export" -> {
            advance()
            exports += if (accept("*")) "*" else parseWildcardModuleId()
          }
          "export_as" -> { advance(); identifier() }
          "use" -> { advance(); parseModuleId() }
          "link" -> { advance(); accept("framework"); string() }
          "config_macros" -> {
            advance()
            parseAttributes()
            if (token?.isString == false && token?.text != "}") {
              do identifier() while (accept(","))
            }
          }
          "conflict" -> { advance(); parseModuleId(); expect(","); string() }
          "extern" -> { advance(); parseExtern() }
          else -> throw error("unexpected '${t.text}'")
        }
      }
      module.exportModules = if (exports == ModuleMapLegacyWildcardModuleId.MODULE_EXPORT_WILDCARD) ModuleMapLegacyWildcardModuleId.MODULE_EXPORT_WILDCARD
                             else exports
      return available
    }

    /** `module * { export * }`: one submodule for each header of the parent's umbrella directory. */
    private fun parseInferred(parent: ModuleMapSymbolImpl, isExplicit: Boolean) {
      parseAttributes()
      expect("{")
      var exportAll = false
      while (!accept("}")) {
        expect("export")
        expect("*")
        exportAll = true
      }
      val headers = parent.getUmbrellaDirVirtualFile()?.children.orEmpty()
        .filter { !it.isDirectory && it.name.endsWith(".h") }
        .sortedBy { it.name }
      for (header in headers) {
        val name = header.name.removeSuffix(".h")
        if (name in parent.subModules) continue
        val module = ModuleMapSymbolImpl(name, parent, parent.pathResolver, parent.isFramework, isExplicit, isInferred = true)
        module.headers += "${parent.umbrellaDir}/${header.name}"
        if (exportAll) module.exportModules = ModuleMapLegacyWildcardModuleId.MODULE_EXPORT_WILDCARD
        parent.subModules[name] = module
      }
    }

    /** `extern module id "path"`: a module declared in another file, which is not read here. */
    private fun parseExtern() {
      expect("module")
      parseModuleId()
      string()
    }

    private fun header(): String {
      val path = string()
      // a header may carry its size and modification time: { size 123 mtime 456 }
      if (accept("{")) {
        while (!accept("}")) {
          token ?: throw error("'}' expected")
          advance()
        }
      }
      return path
    }

    private fun parseAttributes() {
      while (accept("[")) {
        identifier()
        expect("]")
      }
    }

    private fun parseModuleId(): List<String> {
      val parts = arrayListOf(identifier())
      while (accept(".")) parts += identifier()
      return parts
    }

    private fun parseWildcardModuleId(): String {
      val parts = arrayListOf(identifier())
      while (accept(".")) {
        if (accept("*")) {
          parts += "*"
          break
        }
        parts += identifier()
      }
      return parts.joinToString(".")
    }

    private fun identifier(): String {
      val t = token
      if (t == null || t.isString || !(t.text[0].isLetter() || t.text[0] == '_')) throw error("identifier expected")
      advance()
      return t.text
    }

    private fun string(): String {
      val t = token
      if (t == null || !t.isString) throw error("string expected")
      advance()
      return t.text
    }

    private fun expect(text: String) {
      if (!accept(text)) throw error("'$text' expected")
    }

    private fun accept(text: String): Boolean {
      val t = token ?: return false
      if (t.isString || t.text != text) return false
      advance()
      return true
    }

    private fun advance() {
      token?.let { lastLine = it.line }
      token = lexer.next()
    }

    private fun error(message: String) = ModuleMapSyntaxException(message, token?.line ?: lastLine)
  }
}

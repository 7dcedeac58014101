package com.jetbrains.cmake.docsInfo

/**
 * Parses the signature lines of docsInfo/cmakeCommands.json, written in the notation of the CMake
 * manual: <placeholder> for a value, a bare word for a keyword, [ ] for an optional group, { } for a
 * required group, "|" between alternatives and a trailing "..." for an argument that may repeat.
 * A keyword takes the values written right after it, so "DESTINATION <dir>" is one argument.
 */
class CMakeSignatureParser {
  fun parseCMakeSignature(command: CMakeCommandDocs): CMakeSignature =
    CMakeSignature(command.commandName, command.signatures.map { CMakeSignatureVariant(it, CMakeArgumentList(parseArguments(it))) })

  /**
   * The arguments between the parentheses after the command name (the whole line when it has none).
   */
  fun parseArguments(signature: String): List<CMakeCommandArgument> {
    val open = signature.indexOf('(')
    val close = signature.lastIndexOf(')')
    val argumentsText = if (open >= 0 && close > open) signature.substring(open + 1, close) else signature
    val tokens = tokenize(argumentsText)
    val state = State(tokens)
    val arguments = parseSequence(state)
    if (state.pos < tokens.size) {
      throw IllegalArgumentException("Unmatched '${tokens[state.pos]}' in signature: $signature")
    }
    return arguments
  }

  private class State(val tokens: List<String>) {
    var pos = 0
    fun peek(): String? = tokens.getOrNull(pos)
  }

  private fun tokenize(text: String): List<String> {
    val tokens = ArrayList<String>()
    var i = 0
    while (i < text.length) {
      val c = text[i]
      when {
        c.isWhitespace() -> i++
        c == '<' -> {
          val end = text.indexOf('>', i)
          if (end < 0) throw IllegalArgumentException("Unclosed '<' in signature: $text")
          tokens.add(text.substring(i, end + 1))
          i = end + 1
        }
        text.startsWith("...", i) -> {
          tokens.add("...")
          i += 3
        }
        c in "[]{}|" -> {
          tokens.add(c.toString())
          i++
        }
        else -> {
          var end = i
          while (end < text.length && !text[end].isWhitespace() && text[end] !in "<[]{}|" && !text.startsWith("...", end)) end++
          tokens.add(text.substring(i, end))
          i = end
        }
      }
    }
    return tokens
  }

  /**
   * Reads arguments up to a closing bracket (or the end), splitting alternatives at "|".
   */
  private fun parseSequence(state: State): List<CMakeCommandArgument> {
    val alternatives = ArrayList<List<CMakeCommandArgument>>()
    var current = ArrayList<CMakeCommandArgument>()
    while (true) {
      val token = state.peek() ?: break
      // a closing bracket ends the sequence; the caller checks that it is the one it opened
      if (token == "]" || token == "}") break
      if (token == "|") {
        state.pos++
        alternatives.add(foldKeywords(current))
        current = ArrayList()
        continue
      }
      current.add(parseItem(state))
    }
    alternatives.add(foldKeywords(current))
    if (alternatives.size == 1) return alternatives[0]
    return listOf(CMakeChoiceArgument(alternatives.map { if (it.size == 1) it[0] else CMakeComplexArgument(null, it) }))
  }

  private fun parseItem(state: State): CMakeCommandArgument {
    val token = state.tokens[state.pos++]
    val item = when (token) {
      "[", "{" -> {
        val closing = if (token == "[") "]" else "}"
        val content = parseSequence(state)
        if (state.peek() != closing) throw IllegalArgumentException("Unclosed '$token' in signature: ${state.tokens.joinToString(" ")}")
        state.pos++
        group(content, token == "[")
      }
      "..." -> throw IllegalArgumentException("'...' without an argument in signature: ${state.tokens.joinToString(" ")}")
      else ->
        if (token.startsWith("<")) CMakeValueArgument(token.substring(1, token.length - 1))
        else CMakeComplexArgument(token, emptyList())
    }
    if (state.peek() == "...") {
      state.pos++
      return CMakeListArgument(item, item.optional)
    }
    return item
  }

  /**
   * A group holding one argument is that argument (optional when the group is); a longer one is a
   * complex argument without a keyword of its own.
   */
  private fun group(content: List<CMakeCommandArgument>, optional: Boolean): CMakeCommandArgument {
    if (content.size == 1) {
      return when (val single = content[0]) {
        is CMakeValueArgument -> CMakeValueArgument(single.name, optional)
        is CMakeComplexArgument -> CMakeComplexArgument(single.keyword, single.additionalArguments, optional)
        is CMakeListArgument -> CMakeListArgument(single.listType, optional)
        is CMakeChoiceArgument -> CMakeChoiceArgument(single.options, optional)
      }
    }
    return CMakeComplexArgument(null, content, optional)
  }

  /**
   * Joins each bare keyword with the value arguments written right after it.
   */
  private fun foldKeywords(items: List<CMakeCommandArgument>): List<CMakeCommandArgument> {
    val result = ArrayList<CMakeCommandArgument>()
    var i = 0
    while (i < items.size) {
      val item = items[i++]
      if (item is CMakeComplexArgument && item.keyword != null && item.additionalArguments.isEmpty() && !item.optional) {
        val values = ArrayList<CMakeCommandArgument>()
        while (i < items.size && isValue(items[i])) values.add(items[i++])
        result.add(if (values.isEmpty()) item else CMakeComplexArgument(item.keyword, values))
      }
      else {
        result.add(item)
      }
    }
    return result
  }

  private fun isValue(argument: CMakeCommandArgument): Boolean =
    argument is CMakeValueArgument || argument is CMakeListArgument && argument.listType is CMakeValueArgument
}

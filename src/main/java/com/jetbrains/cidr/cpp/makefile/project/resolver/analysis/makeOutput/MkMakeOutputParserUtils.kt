/*
 * Recognises lines of make output and splits shell command lines into separate raw commands. The
 * public regexes match make's own messages (entering or leaving a directory, "nothing to be done",
 * missing files, fatal "***" errors), a make invocation, and cd, pushd and popd lines.
 * processMakeOutput joins backslash-continued lines and starts one shared ShLexer on each line.
 * processSingleOutputLine walks that line's tokens and yields an MkRawCommand at each delimiter.
 * It recurses into backquote and $( ) subshells on the same lexer, so after each recursion the
 * caller advances past the closing token.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

import com.intellij.psi.tree.IElementType
import com.intellij.sh.ShTypes.*
import com.intellij.sh.lexer.ShLexer
import com.intellij.sh.lexer.ShTokenTypes.BAD_CHARACTER
import com.intellij.sh.lexer.ShTokenTypes.WHITESPACE
import com.jetbrains.cidr.cpp.makefile.io.MkReaders
import com.jetbrains.cidr.cpp.makefile.util.command.MkCommandTerminatorType
import com.jetbrains.cidr.cpp.makefile.util.command.MkRawCommand
import java.io.StringReader
import org.intellij.lang.annotations.Language

object MkMakeOutputParserUtils {
@Language("RegExp")
private const val QUOTES = "`'\""
@Language("RegExp")
private const val OPENING_QUOTES = "„«`'\""
@Language("RegExp")
private const val CLOSING_QUOTES = "“»`'\""

@Language("RegExp")
private const val MAKE_EXECUTABLE_LOOSE = "[\\w-]+(?i:\\.exe)?"

@Language("RegExp")
private const val MAKE_EXECUTABLE_MEDIUM = "[^\\h\\[\\]:/\\\\]*make[^\\h\\[\\]:/\\\\]*(?i:\\.exe)?"

@Language("RegExp")
private const val MAKE_EXECUTABLE_STRICT = "(?:make|gmake|remake|mingw32-make)(?i:\\.exe)?"

@Language("RegExp")
private val MAKE_ENTERING_DIRECTORY = "Entering\\h+directory\\h+${quotedString(regexGroupName = "enteringDirectory")}"

@Language("RegExp")
private val MAKE_LEAVING_DIRECTORY = "Leaving\\h+directory\\h+${quotedString(regexGroupName = "leavingDirectory")}"

@Language("RegExp")
private const val MAKE_ENTERING_UNKNOWN_DIRECTORY = "Entering\\h+an\\h+unknown\\h+directory"

@Language("RegExp")
private const val MAKE_LEAVING_UNKNOWN_DIRECTORY = "Leaving\\h+an\\h+unknown\\h+directory"

/**
 * For example, "make[2]: Entering directory `/tmp/build'" matches, and the group enteringDirectory
 * captures /tmp/build.
 */
val ENTERING_DIRECTORY_PATTERN = "^$MAKE_EXECUTABLE_MEDIUM(?:\\[\\d+])?:\\h+$MAKE_ENTERING_DIRECTORY$".toRegex();

val LEAVING_DIRECTORY_PATTERN = "^$MAKE_EXECUTABLE_MEDIUM(?:\\[\\d+])?:\\h+$MAKE_LEAVING_DIRECTORY$".toRegex();

val ENTERING_UNKNOWN_PATTERN = "^$MAKE_EXECUTABLE_MEDIUM(?:\\[\\d+])?:\\h+$MAKE_ENTERING_UNKNOWN_DIRECTORY$".toRegex();

val LEAVING_UNKNOWN_PATTERN = "^$MAKE_EXECUTABLE_MEDIUM(?:\\[\\d+])?:\\h+$MAKE_LEAVING_UNKNOWN_DIRECTORY$".toRegex();

@Language("RegExp")
private val MAKE_DIRECTORY_CHANGES = arrayOf(MAKE_ENTERING_DIRECTORY, MAKE_LEAVING_DIRECTORY, MAKE_ENTERING_UNKNOWN_DIRECTORY, MAKE_LEAVING_UNKNOWN_DIRECTORY);

/**
 * Joins all four directory-change forms, so the named groups of the entering and leaving forms are
 * still available after a match.
 */
val MAKE_DIRECTORY_CHANGE = "^$MAKE_EXECUTABLE_MEDIUM(?:\\[\\d+])?:\\h+(?:${MAKE_DIRECTORY_CHANGES.joinToString("|")})$".toRegex();

@Language("RegExp")
private val MAKE_SERVICE_MESSAGES = arrayOf(
  "Nothing\\h+to\\h+be\\h+done\\h+for\\h+${quotedString()}\\.",
  "${quotedString()}\\h+is\\h+up\\h+to\\h+date\\."
);

val MAKE_SERVICE_MESSAGE = "^$MAKE_EXECUTABLE_MEDIUM(?:\\[\\d+])?:\\h+(?<message>${MAKE_SERVICE_MESSAGES.joinToString("|")})$".toRegex();

@Language("RegExp")
private val MAKE_ERRORS = arrayOf(
  ".+: No such file or directory"
);

val MAKE_ERROR = "^$MAKE_EXECUTABLE_MEDIUM(?:\\[\\d+])?:\\h+(?<message>${MAKE_ERRORS.joinToString("|")})$".toRegex();

/**
 * The lazy message stops before an optional trailing "Stop." For "make: *** No targets.  Stop."
 * the message group is "No targets.".
 */
val MAKE_FATAL_ERROR = "^$MAKE_EXECUTABLE_MEDIUM(?:\\[\\d+])?:\\h+\\*{3}\\h+(?<message>.+?\\.?)(?:\\h+Stop\\h*\\.)?\\h*$".toRegex();

val MAKE_FATAL_ERROR_NO_RULE_TO_MAKE_TARGET = "^$MAKE_EXECUTABLE_MEDIUM(?:\\[\\d+])?:\\h+\\*{3}\\h+No\\h+rule\\h+to\\h+make\\h+target\\h+${quotedString(regexGroupName = "target")}\\h*\\.(?:\\h+Stop\\h*\\.)?\\h*$".toRegex();

/**
 * Any line that starts with a make-like word followed by whitespace and at least one more
 * character.
 */
val MAKE_INVOCATION = "^$MAKE_EXECUTABLE_MEDIUM\\h+.+$".toRegex();

/**
 * The directory captures the rest of the line and must begin with a non-whitespace character.
 */
val DIRECTORY_CHANGE = "^cd\\h+(?<directory>[^\\h].*)$".toRegex();

val PUSHD = "^pushd\\h+(?<directory>[^\\h].*)$".toRegex();

val POPD = "^popd$".toRegex();

/**
 * Control keywords are included, so each branch or loop body of an if, while or case statement
 * becomes its own command.
 */
private val COMMAND_DELIMITERS: Set<IElementType> = setOf(AND_AND, OR_OR, SEMI, LINEFEED, PIPE, AMP, IF, THEN, ELSE, ELIF, FI, WHILE, DO, ESAC, CASE_END);

private val IO_REDIRECTION: Set<IElementType> = setOf(LT, GT, REDIRECT_GREATER_AMP, HEREDOC_MARKER_TAG, SHIFT_RIGHT);

@Language("sh")
private val IGNORED_WORDS: Set<String> = setOf("break", "continue");

@Language("sh")
val EMPTY_LITERALS: Set<String> = linkedSetOf("''", "\"\"");

/**
 * linkedSetOf keeps insertion order, so this is "''". It replaces an argument whose value comes
 * from a subshell.
 */
@Language("sh")
private val DROPPED_ARGUMENT_REPLACEMENT: String = EMPTY_LITERALS.first();

@Language("RegExp")
fun quotedString(literalValue: String? = null, regexGroupName: String? = null): String {
  val value = if (literalValue == null) {
    "[^$CLOSING_QUOTES]+"
  } else {
    "\\Q$literalValue\\E"
  };
  
  return if (regexGroupName == null) "[$OPENING_QUOTES]$value[$CLOSING_QUOTES]" else "[$OPENING_QUOTES](?<$regexGroupName>$value)[$CLOSING_QUOTES]";
}

fun processMakeOutput(@Language("sh") makeOutput: CharSequence, onBadCharacter: (CharSequence, Int) -> Unit = { _, _ -> }): Sequence<MkRawCommand> {
  // The sequence is lazy, so reading and lexing happen only as the caller iterates.
  return sequence {
    StringReader(makeOutput.toString()).buffered().use { reader ->
      val lexer = ShLexer();
      MkReaders.lineSequence(reader, MkReaders::readBackslashContinuedLine).forEach { commandLine ->
        lexer.start(commandLine);
        
        // The inner sequence is built per line, so a suspend extension that yields can run against
        // the freshly started lexer.
        yieldAll(sequence { processSingleOutputLine(lexer, onBadCharacter) });
      };
    };
  };
}


/**
 * Runs at top level when terminatingTokenType is null. Otherwise it is entered with the lexer on
 * the opening backquote or parenthesis, and it returns with the lexer left on the matching closing
 * token.
 */
private suspend fun kotlin.sequences.SequenceScope<MkRawCommand>.processSingleOutputLine(lexer: ShLexer, onBadCharacter: (CharSequence, Int) -> Unit = { _, _ -> }, terminatingTokenType: IElementType? = null): Unit {
  val commandBuilder = if (terminatingTokenType == CLOSE_BACKQUOTE || terminatingTokenType == RIGHT_PAREN) {
    MkCommandLineBuilder(MkCommandTerminatorType.SUBSHELL_START)
  } else {
    MkCommandLineBuilder()
  };
  
  // Keys -2, -1 and 0 hold the token types of the two previous tokens and the current one.
  val recentTokenTypes = sortedMapOf<Int, IElementType?>();
  
  var assignmentWord = false;
  var afterRedirect = false;
  
  // A subshell call must begin on its own opening token; it is checked and skipped here so the
  // loop does not recurse on it again.
  when {
    terminatingTokenType != null -> {
      when(lexer.tokenType) {
        OPEN_BACKQUOTE -> {
          require(terminatingTokenType == CLOSE_BACKQUOTE)
        }
        LEFT_PAREN -> {
          require(terminatingTokenType == RIGHT_PAREN)
        }
      }
      
      lexer.advance();
    }
  }
  
  while (true) {
    recentTokenTypes[-2] = recentTokenTypes[-1];
    recentTokenTypes[-1] = recentTokenTypes[0];
    // A null token type means the line is exhausted, which ends the loop.
    recentTokenTypes[0] = lexer.tokenType ?: break;
    
    when {
      recentTokenTypes[0] == terminatingTokenType -> {
        break;
      }
      // Tokens following an I/O redirection are dropped up to the next command delimiter.
      afterRedirect && recentTokenTypes[0] !in COMMAND_DELIMITERS && recentTokenTypes[0] != LEFT_PAREN -> {
        lexer.advance();
        
        continue;
      }
      recentTokenTypes[0] == WHITESPACE -> {
        // After an assignment prefix such as "CC=gcc ", the gathered text is discarded by
        // reset(null) rather than extended with whitespace.
        if (assignmentWord) {
          assignmentWord = false;
          
          commandBuilder.reset(null)
        } else {
          commandBuilder.appendWhitespace()
        }
        
        lexer.advance();
        
        continue;
      }
      recentTokenTypes[0] in IO_REDIRECTION -> {
        // An integer right before a redirection is a file descriptor, as in "2>"; it is removed
        // together with the redirection.
        if (recentTokenTypes[-1] == INT) {
          commandBuilder.removeLastToken();
        }
        
        afterRedirect = true;
        
        lexer.advance();
        
        continue;
      }
      recentTokenTypes[0] == BAD_CHARACTER -> {
        onBadCharacter(lexer.tokenSequence, lexer.tokenStart)
        
        lexer.advance();
        
        continue;
      }
      recentTokenTypes[0] == OPEN_BACKQUOTE -> {
        // A backquoted expression that is its own argument becomes '' in the outer command, and
        // its contents are emitted as separate commands.
        if (recentTokenTypes[-1] == WHITESPACE) {
          commandBuilder += DROPPED_ARGUMENT_REPLACEMENT
        }
        
        processSingleOutputLine(lexer, onBadCharacter, CLOSE_BACKQUOTE);
        
        lexer.advance();
        
        continue;
      }
      recentTokenTypes[0] == LEFT_PAREN -> {
        // The default branch has already appended "$". It is taken back here so "$(" is not left
        // in the command.
        if (recentTokenTypes[-1] == DOLLAR) {
          commandBuilder -= "$"
        }
        
        // For "echo $(pwd)" this yields "echo ''" plus a separate subshell command "pwd".
        if (recentTokenTypes[-2] == WHITESPACE && recentTokenTypes[-1] == DOLLAR) {
          commandBuilder += DROPPED_ARGUMENT_REPLACEMENT
        }
        
        processSingleOutputLine(lexer, onBadCharacter, RIGHT_PAREN);
        
        lexer.advance();
        
        continue;
      }
      recentTokenTypes[0] in COMMAND_DELIMITERS -> {
        if (assignmentWord) {
          assignmentWord = false
        }
        
        if (afterRedirect) {
          afterRedirect = false;
        }
        
        if (!commandBuilder.isEmpty) {
          // Only || gets DOUBLE_PIPE. Consecutive delimiters yield nothing because the builder is
          // still empty.
          val terminator = if (recentTokenTypes[0] == OR_OR) MkCommandTerminatorType.DOUBLE_PIPE else MkCommandTerminatorType.OTHER;
          
          yield(commandBuilder.build(terminator));
          
          commandBuilder.reset(terminator);
        }
        
        lexer.advance();
        
        continue;
      }
      recentTokenTypes[0] == WORD -> {
        if (lexer.tokenText !in IGNORED_WORDS) {
          commandBuilder += lexer.tokenSequence;
        }
        
        lexer.advance();
        
        continue;
      }
      recentTokenTypes[0] == ASSIGN -> {
        // "=" marks an assignment word only when the builder holds a single element, that is, the
        // variable name at the start of the command.
        if (commandBuilder.size == 1) {
          assignmentWord = true
        }
        
        commandBuilder += lexer.tokenSequence;
        
        lexer.advance();
        
        continue;
      }
    }
    
    // Any other token, for example a quoted string or DOLLAR, is appended as is.
    commandBuilder += lexer.tokenSequence;
    
    lexer.advance();
  }
  
  if (!commandBuilder.isEmpty) {
    // A command still pending at the end of a subshell is marked SUBSHELL_END, matching the
    // SUBSHELL_START given to its builder.
    val terminator = if (terminatingTokenType == CLOSE_BACKQUOTE || terminatingTokenType == RIGHT_PAREN) MkCommandTerminatorType.SUBSHELL_END else MkCommandTerminatorType.OTHER;
    
    yield(commandBuilder.build(terminator));
    
    commandBuilder.reset(terminator);
  }
}
}

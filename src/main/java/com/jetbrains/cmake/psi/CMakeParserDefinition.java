/*
 * Connects the CMake language to its lexer, parser and PSI classes. The platform lexes with
 * CMakeLexer and parses with CMakeParser, using FILE as the root node type. It then asks
 * createElement for a PSI element for each composite node and createFile for the file. The two
 * token sets tell it which tokens are comments and which are string literals.
 */
package com.jetbrains.cmake.psi;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiParser;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.cmake.CMakeLanguage;

import org.jetbrains.annotations.NotNull;

/**
 * The lexer, parser and elements of CMake files (CMakeLists.txt and *.cmake).
 */
public class CMakeParserDefinition implements ParserDefinition {
  /**
   * getFileNodeType returns this single shared instance, and the platform passes it to
   * CMakeParser.parse as the root type that closes the whole-file marker.
   */
  public static final IFileElementType FILE = new IFileElementType(CMakeLanguage.INSTANCE);

  @Override
  public @NotNull Lexer createLexer(Project project) {
    // Each call gets a new lexer, so no lexer state is shared between parses.
    return new CMakeLexer();
  }

  @Override
  public PsiParser createParser(Project project) {
    return new CMakeParser();
  }

  @Override
  public IFileElementType getFileNodeType() {
    return FILE;
  }

  @Override
  public @NotNull TokenSet getCommentTokens() {
    // The set is built anew on each call.
    return TokenSet.create(CMakeTokenTypes.COMMENT);
  }

  @Override
  public @NotNull TokenSet getStringLiteralElements() {
    // LITERAL is the token that CMakeParser.parseLiteral wraps in every argument, quoted,
    // bracketed or unquoted, and also inside variable references.
    return TokenSet.create(CMakeTokenTypes.LITERAL);
  }

  @Override
  public @NotNull PsiElement createElement(ASTNode node) {
    // Each node type CMakeParser builds is tested in turn. Since the types are distinct, at most
    // one test matches and the order of the tests has no effect. Each block type maps to the
    // element of the whole block, and each end type to the element of its end command.
    IElementType type = node.getElementType();
    if (type == CMakeTokenTypes.C_MAKE_COMMAND) return new CMakeCommandImpl(node);
    if (type == CMakeTokenTypes.C_MAKE_COMMAND_NAME) return new CMakeCommandNameImpl(node);
    if (type == CMakeTokenTypes.C_MAKE_COMMAND_ARGUMENTS) return new CMakeCommandArgumentsImpl(node);
    if (type == CMakeTokenTypes.C_MAKE_ARGUMENT) return new CMakeArgumentImpl(node);
    if (type == CMakeTokenTypes.C_MAKE_LITERAL) return new CMakeLiteralImpl(node);
    if (type == CMakeTokenTypes.VARIABLE_NAME) return new CMakeVariableNameImpl(node);
    if (type == CMakeTokenTypes.C_MAKE_IF_COMMAND) return new CMakeIfCommandImpl(node);
    if (type == CMakeTokenTypes.C_MAKE_FOREACH_COMMAND) return new CMakeForeachCommandImpl(node);
    if (type == CMakeTokenTypes.C_MAKE_WHILE_COMMAND) return new CMakeWhileCommandImpl(node);
    if (type == CMakeTokenTypes.C_MAKE_FUNCTION_COMMAND) return new CMakeFunctionCommandImpl(node);
    if (type == CMakeTokenTypes.C_MAKE_MACRO_COMMAND) return new CMakeMacroCommandImpl(node);
    if (type == CMakeTokenTypes.C_MAKE_BLOCK_COMMAND) return new CMakeBlockCommandImpl(node);
    if (type == CMakeTokenTypes.C_MAKE_END_IF_COMMAND) return new CMakeEndIfCommandImpl(node);
    if (type == CMakeTokenTypes.C_MAKE_END_FOREACH_COMMAND) return new CMakeEndForeachCommandImpl(node);
    if (type == CMakeTokenTypes.C_MAKE_END_WHILE_COMMAND) return new CMakeEndWhileCommandImpl(node);
    if (type == CMakeTokenTypes.C_MAKE_END_FUNCTION_COMMAND) return new CMakeEndFunctionCommandImpl(node);
    if (type == CMakeTokenTypes.C_MAKE_END_MACRO_COMMAND) return new CMakeEndMacroCommandImpl(node);
    if (type == CMakeTokenTypes.C_MAKE_END_BLOCK_COMMAND) return new CMakeEndBlockCommandImpl(node);
    // else() repeats the condition of its if(); the condition of elseif() is its own, so it is no command of the block
    if (type == CMakeTokenTypes.C_MAKE_ELSE_COMMAND) return new CMakeCommandImpl(node);
    // C_MAKE_BODY, which parseBlock wraps around the commands between a block's parts, also gets
    // only the base element.
    if (type == CMakeTokenTypes.C_MAKE_ELSE_IF_COMMAND || type == CMakeTokenTypes.C_MAKE_BODY) return new CMakeElementBase(node);
    // Every node type that the parser in CMakeParser builds is matched above, so this wrapper is
    // reached only for other node types.
    return new ASTWrapperPsiElement(node);
  }

  @Override
  public PsiFile createFile(FileViewProvider viewProvider) {
    // The file element is built from the view provider, not from a node, so FILE never reaches
    // createElement.
    return new CMakeFileImpl(viewProvider);
  }
}

/*
 * Static helpers for the Objective-C/C/C++ PSI and AST trees. They classify nodes by element type,
 * walk siblings and leaves across macro-expansion boundaries, and map elements back to the macro
 * call argument they came from. They also compute constant values and integer types of literals,
 * rewrite names, qualifiers and declaration specifiers in place, compare elements for equivalence,
 * and apply naming heuristics for retain and release. Much of the macro handling runs through
 * getRangeInMacroCall and isPartOfMacroSubstitution, which treats zero-length elements as
 * expansion products. The text and range methods then use the macro call's text instead of the
 * expanded text. The only fields are constant tables and conditions, so no state is shared between
 * calls; the mutating methods edit the tree through OCChangeUtil and CodeEditUtil.
 */
package com.jetbrains.cidr.lang.util;

import com.intellij.codeInsight.PsiEquivalenceUtil;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Commenter;
import com.intellij.lang.ForeignLeafType;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageCommenters;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.impl.source.codeStyle.CodeEditUtil;
import com.intellij.psi.impl.source.tree.ForeignLeafPsiElement;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.impl.source.tree.TreeUtil;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.ProjectScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.CommonProcessors;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.parser.OCElementTypes;
import com.jetbrains.cidr.lang.parser.OCMacroRange;
import com.jetbrains.cidr.lang.parser.OCPunctuatorElementType;
import com.jetbrains.cidr.lang.parser.OCTokenTypes;
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContext;
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContextUtil;
import com.jetbrains.cidr.lang.preprocessor.OCMacroForeignLeafElement;
import com.jetbrains.cidr.lang.preprocessor.OCSyntheticLeafType;
import com.jetbrains.cidr.lang.psi.OCBlockExpression;
import com.jetbrains.cidr.lang.psi.OCBlockStatement;
import com.jetbrains.cidr.lang.psi.OCCallExpression;
import com.jetbrains.cidr.lang.psi.OCCallable;
import com.jetbrains.cidr.lang.psi.OCClassDeclaration;
import com.jetbrains.cidr.lang.psi.OCCodeFragment;
import com.jetbrains.cidr.lang.psi.OCConditionalExpression;
import com.jetbrains.cidr.lang.psi.OCConstructorFieldInitializer;
import com.jetbrains.cidr.lang.psi.OCConstructorInitializationList;
import com.jetbrains.cidr.lang.psi.OCCppNamespaceQualifier;
import com.jetbrains.cidr.lang.psi.OCCppNewExpression;
import com.jetbrains.cidr.lang.psi.OCDeclaration;
import com.jetbrains.cidr.lang.psi.OCDeclarator;
import com.jetbrains.cidr.lang.psi.OCDefineDirective;
import com.jetbrains.cidr.lang.psi.OCDirective;
import com.jetbrains.cidr.lang.psi.OCElement;
import com.jetbrains.cidr.lang.psi.OCExpression;
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import com.jetbrains.cidr.lang.psi.OCLiteralExpression;
import com.jetbrains.cidr.lang.psi.OCMacroCall;
import com.jetbrains.cidr.lang.psi.OCMacroCallArgument;
import com.jetbrains.cidr.lang.psi.OCMethod;
import com.jetbrains.cidr.lang.psi.OCMethodSelectorPart;
import com.jetbrains.cidr.lang.psi.OCNamespaceQualifiedNameOwner;
import com.jetbrains.cidr.lang.psi.OCNamespaceQualifierOwner;
import com.jetbrains.cidr.lang.psi.OCPolyVariantReference;
import com.jetbrains.cidr.lang.psi.OCPragma;
import com.jetbrains.cidr.lang.psi.OCQualifiedExpression;
import com.jetbrains.cidr.lang.psi.OCReference;
import com.jetbrains.cidr.lang.psi.OCReferenceElement;
import com.jetbrains.cidr.lang.psi.OCReferenceExpression;
import com.jetbrains.cidr.lang.psi.OCSelectorExpression;
import com.jetbrains.cidr.lang.psi.OCSendMessageExpression;
import com.jetbrains.cidr.lang.psi.OCSymbolNameOwner;
import com.jetbrains.cidr.lang.psi.OCTemplateArgumentsOwner;
import com.jetbrains.cidr.lang.psi.OCTypeArgumentList;
import com.jetbrains.cidr.lang.psi.OCTypeElement;
import com.jetbrains.cidr.lang.psi.OCUDLiteralExpression;
import com.jetbrains.cidr.lang.psi.impl.OCEmptyName;
import com.jetbrains.cidr.lang.refactoring.util.OCChangeUtil;
import com.jetbrains.cidr.lang.resolve.OCResolveUtil;
import com.jetbrains.cidr.lang.resolve.references.OCReferenceWithContext;
import com.jetbrains.cidr.lang.resolve.references.OCResourceCompletionProvider;
import com.jetbrains.cidr.lang.resolve.references.OCResourceReference;
import com.jetbrains.cidr.lang.resolve.references.OCResourceReferenceContributor;
import com.jetbrains.cidr.lang.search.scopes.OCSearchScope;
import com.jetbrains.cidr.lang.symbols.OCQualifiedName;
import com.jetbrains.cidr.lang.symbols.OCQualifiedNameWithArguments;
import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.OCSymbolHolderVirtualPsiElement;
import com.jetbrains.cidr.lang.symbols.OCSymbolKind;
import com.jetbrains.cidr.lang.symbols.cpp.OCDeclaratorSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCFunctionSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCMethodSymbol;
import com.jetbrains.cidr.lang.types.OCIntType;
import com.jetbrains.cidr.lang.types.OCMagicType;
import com.jetbrains.cidr.lang.types.OCReferenceType;
import com.jetbrains.cidr.lang.types.OCType;
import com.jetbrains.cidr.lang.types.OCTypeArgument;

import java.math.BigInteger;
import java.util.List;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds no instance state; every member is static, and the arrays and conditions below are never
 * reassigned.
 */
public class OCElementUtil {
  /**
   * Candidate integer types for an integer literal, in the order parseInteger tries them: the
   * first type wide enough for the magnitude wins. Unsuffixed decimal lists only signed types,
   * while the hex lists put each unsigned type after its signed partner.
   */
  private static final OCIntType[] NONE_DEC = {OCIntType.INT, OCIntType.LONG, OCIntType.LONGLONG, OCIntType.INT128};
  private static final OCIntType[] NONE_HEX = {OCIntType.INT, OCIntType.UINT, OCIntType.LONG, OCIntType.ULONG, OCIntType.LONGLONG, OCIntType.ULONGLONG, OCIntType.INT128, OCIntType.UINT128};

  private static final OCIntType[] U_DEC = {OCIntType.UINT, OCIntType.ULONG, OCIntType.ULONGLONG, OCIntType.UINT128};
  /**
   * With a U suffix the radix changes nothing, so the decimal list is shared.
   */
  private static final OCIntType[] U_HEX = U_DEC;

  private static final OCIntType[] L_DEC = {OCIntType.LONG, OCIntType.LONGLONG, OCIntType.INT128};
  private static final OCIntType[] L_HEX = {OCIntType.LONG, OCIntType.ULONG, OCIntType.LONGLONG, OCIntType.ULONGLONG, OCIntType.INT128, OCIntType.UINT128};

  private static final OCIntType[] UL_DEC = {OCIntType.ULONG, OCIntType.ULONGLONG, OCIntType.INT128};
  /**
   * Shared between radixes in the same way as the U lists.
   */
  private static final OCIntType[] UL_HEX = UL_DEC;

  private static final OCIntType[] LL_DEC = {OCIntType.LONGLONG, OCIntType.INT128};
  private static final OCIntType[] LL_HEX = {OCIntType.LONGLONG, OCIntType.ULONGLONG, OCIntType.INT128, OCIntType.UINT128};
  
  private static final OCIntType[] ULL_DEC = {OCIntType.ULONGLONG, OCIntType.UINT128};
  private static final OCIntType[] ULL_HEX = ULL_DEC;

  /**
   * Token types that replaceWithIdentifier will overwrite; an old element of any other type is
   * left untouched. The C++ this keyword is included so it can be swapped for or with an
   * identifier.
   */
  private static final TokenSet GOOD_FOR_RENAME = TokenSet.orSet(OCTokenTypes.POSSIBLE_ID_NAMES,
                                                                 TokenSet.create(OCTokenTypes.THIS_CPP_KEYWORD));
  /**
   * True for anything that is neither an OCEmptyName nor a whitespace or comment token.
   * isWhitespace uses it directly, and elementSignificantCondition narrows it further with
   * directive and macro checks.
   */
  private static final Condition<PsiElement> ELEMENT_NON_WHITESPACE_CONDITION =
    (PsiElement element) -> !(element instanceof OCEmptyName) && !OCTokenTypes.WHITE_SPACE_OR_COMMENT_BIT_SET.contains(getElementType(element));

  @Contract("null -> null;!null -> !null")
  public static IElementType getElementType(@Nullable final ASTNode node) {
    return node == null ? null : node.getElementType();
  }

  @Contract("null -> null;!null -> !null")
  public static IElementType getElementType(@Nullable final PsiElement element) {
    return element == null ? null : getElementType(element.getNode());
  }

  /**
   * Returns the inner @-keyword token type wrapped by an OBJC_KEYWORD composite, so callers can
   * test it against token sets. The result is null when the node is not such a composite or has
   * zero or several keyword children.
   */
  @Contract("null -> null")
  public static IElementType getObjCKeywordElementType(@Nullable ASTNode node) {
    if (node == null || getElementType(node) != OCElementTypes.OBJC_KEYWORD) return null;
    ASTNode[] children = node.getChildren(OCTokenTypes.KEYWORDS_WITH_AT);
    return children.length == 1 ? getElementType(children[0]) : null;
  }

  /**
   * Searches only direct OBJC_KEYWORD children of the node, and within each only its direct
   * children, returning the first token of the requested type in document order. Deeper nesting is
   * not searched.
   */
  @Nullable
  public static ASTNode findObjCKeyword(@NotNull ASTNode node, @NotNull IElementType keyword) {
    for (ASTNode child : node.getChildren(null)) {
      if (getElementType(child) == OCElementTypes.OBJC_KEYWORD) {
        for (ASTNode element : child.getChildren(null)) {
          if (getElementType(element) == keyword) return element;
        }
      }
    }

    return null;
  }

  /**
   * Only punctuator element types carry an alternative keyword spelling, so any other type,
   * including null, yields null.
   */
  @Contract("null -> null")
  public static String getAlternativeCppPunctuator(@Nullable IElementType tt) {
    if (tt instanceof OCPunctuatorElementType) {
      return ((OCPunctuatorElementType)tt).getCppKeyword();
    }
    return null;
  }

  /**
   * Compares by AST node identity, so a PSI candidate matches when its node is the given node;
   * null candidates are skipped.
   */
  @Contract("null, _ -> false")
  public static boolean isOneOf(@Nullable ASTNode node, @NotNull PsiElement... candidates) {
    if (node == null) return false;

    for (PsiElement each : candidates) {
      if (each != null && node == each.getNode()) return true;
    }

    return false;
  }

  @Contract("null -> false")
  public static boolean isMethodOrFunction(@Nullable ASTNode node) {
    if (node == null) return false;

    final IElementType type = node.getElementType();
    return type == OCElementTypes.METHOD || type == OCElementTypes.FUNCTION_DEFINITION;
  }

  /**
   * A block-statement node counts only when its immediate tree parent is a METHOD or
   * FUNCTION_DEFINITION, so blocks nested deeper inside a body return false.
   */
  @Contract("null -> false")
  public static boolean isMethodOrFunctionBody(@Nullable ASTNode node) {
    if (node == null) return false;
    return OCElementTypes.BLOCK_STATEMENTS.contains(node.getElementType()) && isMethodOrFunction(node.getTreeParent());
  }

  /**
   * An absent type element and an empty type element are treated the same.
   */
  @Contract("null -> false")
  public static boolean hasNoReturnType(@Nullable OCFunctionDeclaration declaration) {
    if (declaration == null) return false;
    final OCTypeElement typeElement = declaration.getTypeElement();
    return typeElement == null || typeElement.isEmptyType();
  }

  /**
   * Looks only at the declarator's direct children for the operator keyword.
   */
  @Contract("null -> false")
  public static boolean isOperatorDeclaration(@Nullable OCDeclarator declarator) {
    return declarator != null && declarator.getNode().findChildByType(OCTokenTypes.OPERATOR_CPP_KEYWORD) != null;
  }

  /**
   * Only the first DECLARATOR child is checked. For example, in int x, f(); the first declarator x
   * has no parameter list, so the whole declaration counts as a variable declaration.
   */
  @Contract("null -> false")
  public static boolean isVariableDeclaration(@Nullable ASTNode node) {
    if (node == null) return false;

    if (node.getElementType() != OCElementTypes.DECLARATION) return false;

    ASTNode declarator = node.findChildByType(OCElementTypes.DECLARATOR);
    return declarator != null && !isFunctionDeclaratorOrPredeclarator(declarator);
  }

  /**
   * A FUNCTION_DECLARATION node always qualifies. A plain DECLARATION qualifies when its first
   * declarator has a parameter list and is not the declarator of a function definition.
   */
  @Contract("null -> false")
  public static boolean isFunctionPredeclaration(@Nullable ASTNode node) {
    if (node == null) return false;

    if (node.getElementType() == OCElementTypes.FUNCTION_DECLARATION) {
      return true;
    }

    if (node.getElementType() != OCElementTypes.DECLARATION) return false;

    return isFunctionPredeclarator(node.findChildByType(OCElementTypes.DECLARATOR));
  }

  /**
   * A parameter-list declarator whose parent is not a FUNCTION_DEFINITION; a detached declarator
   * with no parent also counts.
   */
  @Contract("null -> false")
  public static boolean isFunctionPredeclarator(@Nullable final ASTNode node) {
    if (!isFunctionDeclaratorOrPredeclarator(node)) return false;

    ASTNode parent = node.getTreeParent();
    return parent == null || parent.getElementType() != OCElementTypes.FUNCTION_DEFINITION;
  }

  /**
   * Decides "function" purely by the presence of a direct PARAMETER_LIST child.
   */
  @Contract("null -> false")
  public static boolean isFunctionDeclaratorOrPredeclarator(@Nullable ASTNode node) {
    if (node == null) return false;
    if (node.getElementType() != OCElementTypes.DECLARATOR) return false;
    return node.findChildByType(OCElementTypes.PARAMETER_LIST) != null;
  }

  @Contract("null -> false")
  public static boolean isRefToken(@Nullable IElementType type) {
    // The contract promises false for a null type.
    return OCTokenTypes.TYPE_MODIFIERS.contains(type);
  }

  /**
   * Returns the type of the declarator's first non-whitespace child when it is one of the
   * TYPE_MODIFIERS tokens, and null otherwise.
   */
  @Contract("null -> null")
  public static IElementType getRefInDeclarator(@Nullable ASTNode node) {
    if (node == null) return null;

    if (node.getElementType() != OCElementTypes.DECLARATOR) return null;

    final IElementType ret = getElementType(getFirstNonSpaceChild(node));
    return (isRefToken(ret) ? ret : null);
  }

  /**
   * Whitespace leaves are both AST nodes and PSI elements, so the instanceof test on the node
   * works. Comments are not skipped, and the result is null when the node has no children or only
   * whitespace.
   */
  @Contract("null -> null")
  public static ASTNode getFirstNonSpaceChild(@Nullable ASTNode node) {
    if (node == null) return null;

    ASTNode ret = node.getFirstChildNode();
    while (ret instanceof PsiWhiteSpace) {
      ret = ret.getTreeNext();
    }
    return ret;
  }

  /**
   * A structure-type node counts as a declaration only when a closing brace is its direct child,
   * so a use such as struct S x; with no braced body returns false.
   */
  @Contract("null -> false")
  public static boolean isStructTypeDeclaration(@Nullable ASTNode node) {
    if (node == null || !OCElementTypes.STRUCTURE_TYPES.contains(node.getElementType())) return false;
    return node.findChildByType(OCTokenTypes.RBRACE) != null;
  }

  @Contract("null -> null")
  public static String getStringLiteral(@Nullable PsiElement element) {
    // Parentheses and casts are unwrapped first. Only literals that report themselves as NS string
    // literals are accepted; other literals give null.
    element = OCParenthesesUtils.diveIntoParenthesesAndCasts(element);
    if (!(element instanceof OCLiteralExpression)) return null;

    OCLiteralExpression literal = (OCLiteralExpression)element;
    if (!literal.isNSStringLiteral()) return null;

    return literal.getUnescapedLiteralText();
  }

  /**
   * Maps the names self and super to their tokens, but only when the context lies inside a method.
   * Inside a block expression, a local symbol of the same name shadows the keyword unless its type
   * resolves to a magic type.
   */
  @Nullable
  public static OCElementTypes.SelfSuperToken getSelfSuperToken(String name,
                                                                PsiElement context,
                                                                @NotNull OCResolveContext resolveContext) {
    final OCElementTypes.SelfSuperToken token;
    if ("self".equals(name)) {
      token = OCElementTypes.SelfSuperToken.SELF;
    }
    else if ("super".equals(name)) {
      token = OCElementTypes.SelfSuperToken.SUPER;
    } else {
      return null;
    }
    // getContextOfType follows PSI contexts rather than plain parents, and it is non-strict, so
    // the context itself may be the method.
    if (PsiTreeUtil.getContextOfType(context, OCMethod.class, false) == null) {
      return null;
    }

    OCBlockExpression block = PsiTreeUtil.getParentOfType(context, OCBlockExpression.class);
    if (block != null) {
      final CommonProcessors.FindFirstProcessor<OCSymbol> finder = new CommonProcessors.FindFirstProcessor<>();
      // The find-first processor stops the local lookup at the first symbol with that name.
      OCResolveUtil.processLocalSymbols(name, context, finder, false);
      final OCSymbol symbol = finder.getFoundValue();
      if (symbol != null && !(symbol.getType().resolve(resolveContext) instanceof OCMagicType)) {
        // a local symbol of that name inside the block shadows the keyword
        return null;
      }
    }

    return token;
  }

  /**
   * Dispatches on the token type. Fake true and false and the null keywords give the Integers 1
   * and 0, the C++ true and false keywords give Booleans, and string literals or @ give the raw
   * text. Character, integer and float literals are parsed; any other type gives null.
   */
  @Nullable
  public static Object getConstValue(IElementType tt,
                                     String text,
                                     @Nullable PsiElement element,
                                     @Nullable OCInclusionContext context,
                                     @NotNull Project project) {
    if (tt == OCTokenTypes.FAKE_TRUE) {
      return 1;
    }
    else if (tt == OCTokenTypes.FAKE_FALSE) {
      return 0;
    }
    else if (tt == OCTokenTypes.CHARACTER_LITERAL) {
      return parseChar(text, element, context, project);
    }
    else if (tt == OCTokenTypes.STRING_LITERAL || tt == OCTokenTypes.AT) {
      return text;
    }
    else if (tt == OCTokenTypes.INTEGER_LITERAL) {
      // Only the value half of the pair is used; it is null when the text does not parse or no
      // candidate type fits.
      return parseInteger(text, element, context, project).second;
    }
    else if (tt == OCTokenTypes.FLOAT_LITERAL) {
      try {
        // Digit separators are removed before parsing, e.g. 1'000.5 becomes 1000.5; a
        // NumberFormatException then gives null.
        return Float.parseFloat(StringUtil.replace(text, "'", ""));
      }
      catch (NumberFormatException e) {
        return null;
      }
    }
    else if (tt == OCTokenTypes.TRUE_CPP_KEYWORD) {
      return Boolean.TRUE;
    }
    else if (tt == OCTokenTypes.FALSE_CPP_KEYWORD) {
      return Boolean.FALSE;
    }
    else if (tt == OCTokenTypes.__NULL_KEYWORD || tt == OCTokenTypes.NULL_CPP_KEYWORD) {
      return 0;
    }

    return null;
  }

  /**
   * Packs the literal's characters into one long and converts it to the detected character type's
   * width and signedness. For example, the contents ab give 97 * 256 + 98 = 24930 before
   * conversion. Empty contents return null.
   */
  @Nullable
  private static Number parseChar(@Nullable final String text,
                                  @Nullable final PsiElement element,
                                  @Nullable OCInclusionContext context,
                                  @NotNull Project project) {
    final PsiFile file = element == null ? null : element.getContainingFile();
    OCCharLiteral charLiteral = OCStringLiteralUtil.parseCharLiteral(text);
    // Whether the code is plain C decides which type the literal gets.
    boolean plainOldC = OCCodeInsightUtil.isInPlainOldC(file, context);
    OCIntType detectedType = charLiteral.getType(plainOldC);
    OCNumber parsedNumber = null;
    String chars = charLiteral.getContents(false);
    int lenght = chars.length();
    if (lenght > 0) {
      long collector = 0;
      // The width is looked up through the file, inclusion context and project rather than fixed.
      int bytesPerChar = detectedType.getSizeInBytes(file, context, project);
      for(int i = 0; i < lenght; ++i) {
        char ch = chars.charAt(i);
        // A character with a non-zero high byte takes 16 bits and any other takes 8. Shifting
        // before adding keeps the first character in the most significant position; beyond 64
        // bits, earlier characters are shifted out.
        collector <<= (ch & 0xFF00) != 0 ? 16 : 8;
        collector += ch;
      }
      
      parsedNumber = OCNumber.convert(BigInteger.valueOf(collector), bytesPerChar, detectedType.isSigned());
    }
    return parsedNumber;
  }
  
  /**
   * Checks the combined suffixes before the single ones, so U with LL and U with L win over LL and
   * L alone. parseInteger passes hex for any radix other than 10, so octal and binary use the hex
   * lists as well.
   */
  private static OCIntType[] candidates(boolean hex, boolean unsigned, boolean L, boolean LL) {
    if (unsigned && LL) {
      return hex ? ULL_HEX : ULL_DEC;
    }
    if (LL) {
      return hex ? LL_HEX : LL_DEC;
    }
    if (unsigned && L) {
      return hex ? UL_HEX : UL_DEC;
    }
    if (L) {
      return hex ? L_HEX : L_DEC;
    }
    if (unsigned) {
      return hex ? U_HEX : U_DEC;
    }
    return hex ? NONE_HEX : NONE_DEC;
  }

  /**
   * Tries each candidate type and accepts it when it has more bits than the magnitude needs, or
   * exactly as many and is unsigned. If parsing fails or no candidate fits, the result is
   * ULONGLONG with a null value. Example with a 32-bit int: 0x80000000 has bit length 32, so
   * signed INT is rejected and UINT accepted. Decimal 2147483648 has the same bit length, but the
   * decimal list has no UINT, so it moves on to LONG.
   */
  @NotNull
  public static Pair<OCIntType, Number> parseInteger(@NotNull String text,
                                                     @Nullable PsiElement element,
                                                     @Nullable OCInclusionContext context,
                                                     @NotNull Project project) {
    OCIntType detectedType = OCIntType.ULONGLONG;
    Number parsedNumber = null;
    
    try {
      OCNumber.ParseInfo parseInfo = OCNumber.ParseInfo.parse(text);
      
      OCIntType[] intTypes = candidates(parseInfo.radix != 10, parseInfo.countU > 0, parseInfo.countL == 1, parseInfo.countL == 2);
      // BigInteger throws NumberFormatException on digits invalid for the radix, which the catch
      // below absorbs.
      BigInteger bigInteger = new BigInteger(parseInfo.numbers, parseInfo.radix);
      int magBitCount = bigInteger.bitLength();
      
      for (OCIntType type : intTypes) {
        int bits = type.getBits(element, context, project);
        int freeBits = bits - magBitCount;
        if (freeBits > 0 || (freeBits == 0 && !type.isSigned())) {
          detectedType = type;
          // The sign is applied only after the type is chosen, so it never affects the choice. The
          // value is then fitted to bits / 8 bytes.
          parsedNumber = OCNumber.convert(parseInfo.negative ? bigInteger.negate() : bigInteger, bits / 8, type.isSigned());
          break;
        }
      }
    }
    catch (NumberFormatException e) {
      // malformed literal: keep the default type and no value
    }
    
    return Pair.create(detectedType, parsedNumber);
  }

  /**
   * Type elements resolve their declared type in their own context, and expressions give their
   * resolved type. A type code fragment gives the type of its last OCTypeElement child, or null as
   * soon as it has any other significant child.
   */
  @Nullable
  public static OCType getType(@Nullable PsiElement element) {
    if (element instanceof OCTypeElement) {
      return ((OCTypeElement) element).getType().resolve(element);
    }
    else if (element instanceof OCExpression) {
      return ((OCExpression) element).getResolvedType();
    }
    else if (element != null && getElementType(element) == OCElementTypes.TYPE_CODE_FRAGMENT) {
      OCType type = null;
      for (PsiElement child : element.getChildren()) {
        if (child instanceof OCTypeElement) {
          type = getType(child);
        }
        else if (isElementSignificant(child)) {
          return null;
        }
      }
      return type;
    }
    return null;
  }

  /**
   * Starts from the preceding sibling, or an ancestor's preceding sibling, and walks back over
   * consecutive macro calls. It returns the nearest call with non-empty text and stops at the
   * first element that is not a macro call.
   */
  @Nullable
  public static OCMacroCall getElementMacroCall(@Nullable PsiElement element) {
    for (PsiElement macroCall = getPrevSiblingOrParentSibling(element);
         macroCall instanceof OCMacroCall; macroCall = macroCall.getPrevSibling()) {
      final OCMacroCall _macroCall = (OCMacroCall)macroCall;
      if (_macroCall.getTextLength() > 0) return _macroCall;
    }

    return null;
  }

  /**
   * Climbs until some ancestor has a previous sibling, but never past the file level, so it
   * returns null instead of crossing into the file node.
   */
  @Contract("null -> null")
  public static PsiElement getPrevSiblingOrParentSibling(@Nullable PsiElement element) {
    if (element == null) return null;
    final PsiElement prevSibling = element.getPrevSibling();
    if (prevSibling != null) {
      return prevSibling;
    }

    final PsiElement parent = element.getParent();
    if (parent != null && !(parent instanceof PsiFile)) {
      return getPrevSiblingOrParentSibling(parent);  // Recursion
    }

    return null;
  }

  /**
   * Takes the previous sibling or ancestor sibling and descends along last children to the deepest
   * one. A LeafPsiElement found there is returned; a childless composite is not, and the search
   * continues backward from it.
   */
  @Nullable
  public static PsiElement getPrevLeaf(@Nullable PsiElement node) {
    while (node != null) {
      final PsiElement prev = getPrevSiblingOrParentSibling(node);
      if (prev == null) return null;

      PsiElement result = prev;
      for(PsiElement lastChild = prev.getLastChild(); lastChild != null; lastChild = lastChild.getLastChild()) {
        result = lastChild;
      }

      if (result instanceof LeafPsiElement) return result;

      node = result;
    }

    return null;
  }

  /**
   * Mirror of getPrevSiblingOrParentSibling looking forward; it also stops below the file level.
   */
  @Nullable
  public static PsiElement getNextSiblingOrParentSibling(@NotNull PsiElement element) {
    final PsiElement nextSibling = element.getNextSibling();
    if (nextSibling != null) {
      return nextSibling;
    }

    final PsiElement parent = element.getParent();
    if (parent != null && !(parent instanceof PsiFile)) {
      return getNextSiblingOrParentSibling(parent);  // Recursion
    }

    return null;
  }

  /**
   * Uses isWhitespace, so composites made only of whitespace, comments or empty names are skipped
   * as well as plain whitespace leaves.
   */
  @Nullable
  public static PsiElement getNextNonWhitespaceSibling(final PsiElement element) {
    PsiElement next = element.getNextSibling();
    while (next != null && isWhitespace(next)) {
      next = next.getNextSibling();
    }
    return next;
  }

  /**
   * Skips whitespace, comments, directives, empty names and macro calls.
   */
  @Nullable
  public static PsiElement getPrevSignificantSibling(final PsiElement element) {
    PsiElement prev = element.getPrevSibling();
    while (prev != null && !isElementSignificant(prev)) {
      prev = prev.getPrevSibling();
    }
    return prev;
  }

  /**
   * Starts at the leaf under the range start and climbs until an element's macro-aware range
   * reaches the range end. The nearest instance of the given classes is then sought from that
   * element upward, including itself. Using getRangeWithMacros lets an element count the text of
   * the macro call that produced it.
   */
  @SafeVarargs
  @Nullable
  public static PsiElement getParentOfType(@Nullable PsiFile file,
                                           @NotNull TextRange range,
                                           Class<? extends PsiElement>... parentClasses) {
    if (file == null) return null;
    PsiElement element = file.findElementAt(range.getStartOffset());
    while (element != null) {
      TextRange elementRange = getRangeWithMacros(element);
      if (elementRange.getEndOffset() >= range.getEndOffset()) break;
      element = element.getParent();
    }
    return PsiTreeUtil.getNonStrictParentOfType(element, parentClasses);
  }

  /**
   * Repeats the strict parent search until no further ancestor matches, so the outermost match is
   * returned. The element itself is never considered, and the result is null when no ancestor
   * matches.
   */
  @Nullable
  public static <T extends PsiElement> T getTopmostParentOfTypes(@Nullable PsiElement element,
                                                                 @NotNull Class<? extends T>... classes) {
    T answer = PsiTreeUtil.getParentOfType(element, classes);
    do {
      T next = PsiTreeUtil.getParentOfType(answer, classes);
      if (next != null) {
        answer = next;
      }
      else return answer;
    } while (true);
  }

  /**
   * Elements produced by macro expansion have zero-length text in the tree; any other zero-length
   * element also passes this test.
   */
  public static boolean isPartOfMacroSubstitution(@NotNull PsiElement element) {
    return element.getTextLength() == 0;
  }

  public static boolean isSynthetic(@NotNull PsiElement element) {
    // Synthetic means a foreign leaf whose foreign type is an OCSyntheticLeafType.
    return element instanceof ForeignLeafPsiElement && ((ForeignLeafPsiElement)element).getForeignType() instanceof OCSyntheticLeafType;
  }

  public static boolean insideDirective(@Nullable PsiElement element) {
    // The search is strict, so a directive element is not inside itself.
    return PsiTreeUtil.getParentOfType(element, OCDirective.class) != null;
  }

  /**
   * Does nothing for a null element, a token type outside GOOD_FOR_RENAME, or a name equal to the
   * current text. Otherwise it builds the new token: the this keyword in C++ files, a UDL suffix
   * for suffix tokens, or an identifier.
   */
  public static void replaceWithIdentifier(@Nullable PsiElement oldElement,
                                           @NotNull String newName,
                                           @NotNull PsiElement context) {
    if (oldElement == null) return;

    IElementType oldElementType = getElementType(oldElement);
    if (!GOOD_FOR_RENAME.contains(oldElementType)) return;

    if (newName.equals(oldElement.getText())) return;

    PsiElement newElement;

    // The cast requires the old element to live in an OCFile.
    if (((OCFile)oldElement.getContainingFile()).isCpp() && newName.equals("this")) {
      newElement = OCElementFactory.create(OCTokenTypes.THIS_CPP_KEYWORD, context);
    }
    else {
      if (oldElementType == OCTokenTypes.UDL_SUFFIX) {
        newElement = OCElementFactory.createUDLSuffux(newName, context);
      }
      else {
        newElement = OCElementFactory.createIdentifier(newName, context);
      }
    }
    // For a leaf that came from a macro expansion, the argument text in the call is rewritten when
    // the range maps to arguments. The expanded leaf itself is then replaced with a new
    // macro-foreign identifier, whether or not the argument was found.
    if (oldElement instanceof OCMacroForeignLeafElement) {
      final OCMacroRange range = getRangeInMacroCall(oldElement);
      if (range != null && range.mapsToArguments()) {
        OCChangeUtil.replaceAST(range.getFirstElement(), newElement);
      }
      OCChangeUtil.replaceAST(oldElement, OCElementFactory.createMacroForeignIdentifier(newName, (OCMacroForeignLeafElement)oldElement));
    }
    else {
      OCChangeUtil.replaceAST(oldElement, newElement);
    }
  }

  /**
   * Rewrites the element's namespace qualifier chain and name to match newName, recursing into the
   * existing qualifier. For GLOBAL, the element's content is cleared and the first :: child of its
   * parent node is removed.
   */
  public static void changeQualifiedName(OCNamespaceQualifierOwner element, OCQualifiedName newName) {
    if (newName == OCQualifiedName.GLOBAL) {
      OCChangeUtil.clear(element);
      final ASTNode parentNode = element.getParent().getNode();
      final ASTNode oldColon2x = parentNode.findChildByType(OCTokenTypes.COLON2X);
      if (oldColon2x != null) {
        CodeEditUtil.removeChild(parentNode, oldColon2x);
      }
      return;
    }

    final OCCppNamespaceQualifier oldQualifier = element.getNamespaceQualifier();
    final OCQualifiedName newNameQualifier = newName.getQualifier();
    final String newNameName = newName.getName();

    final ASTNode elementNode = element.getNode();
    // A qualified new name either rewrites the existing qualifier recursively or creates one and
    // inserts it before the name. A :: is added before the name token only if one does not already
    // precede it, so repeated calls do not double the separator.
    if (newNameQualifier != null) {
      if (oldQualifier != null) {
        changeQualifiedName(oldQualifier, newNameQualifier);
      }
      else {
        final OCCppNamespaceQualifier newQualifier = OCElementFactory.createNamespaceQualifier(newNameQualifier, element);
        PsiElement referenceToken = element instanceof OCNamespaceQualifiedNameOwner ?
                                    ((OCNamespaceQualifiedNameOwner)element).getNameIdentifier() :
                                    ((PsiNameIdentifierOwner)element).getNameIdentifier();
        if (newQualifier != null) {
          element.addBefore(newQualifier, referenceToken);
        }
        if (referenceToken != null && getElementType(referenceToken.getPrevSibling()) != OCTokenTypes.COLON2X) {
          OCChangeUtil.addChild(elementNode, OCElementFactory.createColon2x(element), referenceToken.getNode());
        }
      }
    }
    else {
      // An unqualified new name removes the old qualifier and the first direct :: child.
      if (oldQualifier != null) {
        OCChangeUtil.delete(oldQualifier);
      }
      final ASTNode oldColon2x = elementNode.findChildByType(OCTokenTypes.COLON2X);
      if (oldColon2x != null) {
        CodeEditUtil.removeChild(elementNode, oldColon2x);
      }
    }

    // The name identifier is fetched again because the qualifier edits above may have replaced
    // nodes.
    PsiElement nameIdentifier = element instanceof OCNamespaceQualifiedNameOwner ? ((OCNamespaceQualifiedNameOwner)element).getNameIdentifier() :
                                ((PsiNameIdentifierOwner)element).getNameIdentifier();

    if (nameIdentifier != null && newNameName != null) {
      if (nameIdentifier.getText().equals(newNameName)) {
        replaceWithIdentifier(nameIdentifier, newNameName, element);
      }
      else {
        // A differing name is parsed as a namespace qualifier built from the unqualified new name,
        // which can carry template arguments. Its child nodes replace the old identifier.
        OCCppNamespaceQualifier nameWithArgs = OCElementFactory
          .createNamespaceQualifier(newName.changeQualifier(null), element);
        OCChangeUtil.replaceAST(nameIdentifier, nameWithArgs.getNode().getChildren(null));
      }
    }
  }

  public static int getQualifiedNameComplexity(@NotNull OCQualifiedName name) {
    return getQualifiedNameComplexity(name, 1, 1);
  }

  /**
   * Each name segment along the qualifier chain costs pricePerName and each template argument
   * costs pricePerArgument. Reference-type arguments add the cost of their own qualified name.
   * With unit prices, A::B<C> costs 1 for B, 1 for A, 1 for the argument and 1 for C, so 4.
   */
  public static int getQualifiedNameComplexity(@NotNull OCQualifiedName name, int pricePerName, int pricePerArgument) {
    OCQualifiedName qualifier = name.getQualifier();
    int complexity = pricePerName + (qualifier != null ? getQualifiedNameComplexity(qualifier, pricePerName, pricePerArgument) : 0);
    if (name instanceof OCQualifiedNameWithArguments) {
      for (OCTypeArgument argument : ((OCQualifiedNameWithArguments)name).getArguments()) {
        complexity += pricePerArgument;
        if (argument instanceof OCReferenceType) {
          complexity += getQualifiedNameComplexity(((OCReferenceType)argument).getReference().getQualifiedName(),
                                                   pricePerName,
                                                   pricePerArgument);
        }
      }
    }
    return complexity;
  }

  /**
   * Estimates the cost of the name that changeQualifiedName would produce on a template-argument
   * owner. It counts 1 for the name, plus the recursive cost of the old qualifier when both an old
   * and a new qualifier exist. It then adds the existing argument count if the name text is
   * unchanged, or newName's argument count otherwise. Other elements fall back to the plain
   * complexity of newName.
   */
  public static int getSubstitutedQualifiedNameComplexity(@NotNull OCNamespaceQualifierOwner element, @NotNull OCQualifiedName newName) {
    if (element instanceof OCTemplateArgumentsOwner) {
      int complexity = 1;
      final OCCppNamespaceQualifier oldQualifier = element.getNamespaceQualifier();
      final OCQualifiedName newNameQualifier = newName.getQualifier();
      final String newNameName = newName.getName();
      if (newNameQualifier != null) {
        if (oldQualifier != null) {
          complexity += getSubstitutedQualifiedNameComplexity(oldQualifier, newNameQualifier);
        }
      }

      final OCTypeArgumentList argumentList = ((OCTemplateArgumentsOwner)element).getTemplateArgumentList();
      PsiElement nameIdentifier = element instanceof OCNamespaceQualifiedNameOwner
                                  ? ((OCNamespaceQualifiedNameOwner)element).getNameIdentifier()
                                  : ((PsiNameIdentifierOwner)element).getNameIdentifier();
      if (nameIdentifier != null && newNameName != null) {
        if (nameIdentifier.getText().equals(newNameName)) {
          complexity += argumentList != null ? argumentList.getArguments().size() : 0;
        }
        else {
          complexity += newName instanceof OCQualifiedNameWithArguments ? ((OCQualifiedNameWithArguments)newName).getArguments().size() : 0;
        }
      }

      return complexity;
    }
    return getQualifiedNameComplexity(newName);
  }

  /**
   * Appends descendants in pre-order, depth first, leaving the parent itself out.
   */
  public static void fillChildrenRecursive(PsiElement parent, List<PsiElement> result) {
    PsiElement kid = parent.getFirstChild();
    while (kid != null) {
      result.add(kid);
      fillChildrenRecursive(kid, result);
      kid = kid.getNextSibling();
    }
  }

  public static List<PsiElement> getAllChildren(PsiElement element) {
    // Takes all direct AST children, including whitespace and comment leaves, and maps them to
    // PSI; nodes without PSI are dropped.
    return ContainerUtil.mapNotNull(element.getNode().getChildren(null), ASTNode::getPsi);
  }

  /**
   * Locates the macro call whose expansion produced the element. A symbol holder is first swapped
   * for the real leaf at its offset. Otherwise the method goes on only for macro-foreign leaves,
   * or for composites that have children but no leaf at offset 0, i.e. zero-length ones; anything
   * else returns null.
   */
  @Contract("null -> null")
  public static OCMacroRange getRangeInMacroCall(@Nullable PsiElement psiElement) {
    if (psiElement instanceof OCSymbolHolderVirtualPsiElement) {
      PsiFile file = psiElement.getContainingFile();
      if (file == null) return null;
      psiElement = file.findElementAt(psiElement.getTextOffset());
      if (psiElement == null) return null;
    }
    else if ((psiElement == null || psiElement.getFirstChild() == null || psiElement.findElementAt(0) != null)
             && !(psiElement instanceof OCMacroForeignLeafElement)) {
      return null;
    }

    PsiElement leaf = psiElement;
    // Climbs through zero-length ancestors so the backward walk starts outside the whole
    // substituted subtree.
    for (PsiElement parent = leaf.getParent(); parent != null && isPartOfMacroSubstitution(parent); parent = parent.getParent()) {
      leaf = parent;
    }

    // Walks back leaf by leaf, asking each leaf for an enclosing macro call context. The loop
    // continues past composites and macro-foreign leaves, and stops at the first ordinary source
    // leaf.
    do {
      leaf = PsiTreeUtil.prevLeaf(leaf);
      OCMacroCall call = (OCMacroCall)PsiTreeUtil.getContextOfType(leaf, OCMacroCall.class);
      if (call != null && !call.getTextRange().isEmpty()) {
        // A macro-foreign leaf uses its parent's offset. The element belongs to the call only if
        // that offset lies within the call's range, both ends inclusive; otherwise the result is
        // null.
        final int offset = psiElement instanceof OCMacroForeignLeafElement ? psiElement.getParent().getTextOffset() : psiElement.getTextOffset();
        final TextRange callTextRange = call.getTextRange();
        if (offset >= callTextRange.getStartOffset() && offset <= callTextRange.getEndOffset()) {
          return getRangeInMacroCall(psiElement, call);
        }
        return null;
      }
    } while (leaf != null && (!(leaf instanceof LeafPsiElement) || (leaf instanceof OCMacroForeignLeafElement)));

    return null;
  }

  /**
   * Tries to narrow the element to a slice of one argument of this call. That needs both its first
   * and last leaves to be macro-foreign leaves of this macro, by name, with the same argument
   * index, and that index must exist in the call. Otherwise the whole-call range is returned.
   */
  public static OCMacroRange getRangeInMacroCall(@NotNull PsiElement psiElement, @NotNull OCMacroCall call) {
    final OCReferenceElement refElement = call.getMacroReferenceElement();
    final String macroName = refElement != null ? refElement.getCanonicalText() : null;

    final PsiElement firstLeaf = PsiTreeUtil.firstChild(psiElement);
    final PsiElement lastLeaf = PsiTreeUtil.lastChild(psiElement);

    final OCMacroForeignLeafElement firstMacroLeaf = firstLeaf instanceof OCMacroForeignLeafElement ? (OCMacroForeignLeafElement)firstLeaf : null;
    final OCMacroForeignLeafElement lastMacroLeaf = lastLeaf instanceof OCMacroForeignLeafElement ? (OCMacroForeignLeafElement)lastLeaf : null;

    int index = firstMacroLeaf != null? firstMacroLeaf.getMacroArgumentIndex() : -1;
    if (lastMacroLeaf != null && index != -1 && index < call.getArguments().size()) {
      if (firstMacroLeaf.getMacroName().equals(macroName)
          && lastMacroLeaf.getMacroName().equals(macroName) && index == lastMacroLeaf.getMacroArgumentIndex()) {
        final OCMacroCallArgument argument = call.getArguments().get(index);
        final OCMacroRange outer = getRangeInMacroCall(call);
        // When the call itself sits inside an argument of another macro call, that outer mapping
        // is preferred. The identity check keeps the same call from being returned.
        if (outer != null && outer.getMacroCall() != call && outer.mapsToArguments()) {
          return outer;
        }
        final PsiElement firstElement = argument.findElementAt(firstMacroLeaf.getRangeInMacroArgument().getStartOffset());
        // One is subtracted from the end because findElementAt needs an offset inside the last
        // character.
        final PsiElement secondElement = argument.findElementAt(lastMacroLeaf.getRangeInMacroArgument().getEndOffset() - 1);
        if (firstElement != null && secondElement != null) {
          return new OCMacroRange(call, firstElement, secondElement);
        }
      }
    }
    return new OCMacroRange(call);
  }

  /**
   * First removes declaration specifiers, typedef and auto keywords from dest's direct children.
   * It tracks an anchor: the first remaining non-whitespace child, moved past any template
   * parameter list. It then copies those keywords from source: typedef goes to the very front, and
   * the others are placed before the anchor, each with a separating space.
   */
  public static void replaceDeclarationQualifiers(PsiElement dest, PsiElement source) {
    PsiElement child = dest.getFirstChild();
    PsiElement anchor = PsiTreeUtil.skipWhitespacesForward(dest.getFirstChild());
    while (child != null) {
      final IElementType tt = child.getNode().getElementType();
      final PsiElement nextSibling = child.getNextSibling();
      if (OCTokenTypes.DECLARATION_SPECIFIERS_IN_TYPES.contains(tt) || tt == OCTokenTypes.TYPEDEF_KEYWORD ||
          OCTokenTypes.AUTO_KEYWORDS.contains(tt)) {
        // nextSibling is captured before deletion so iteration can go on. If the deleted child was
        // the anchor, the anchor moves to the next non-whitespace sibling.
        if (anchor == child) {
          anchor = PsiTreeUtil.skipWhitespacesForward(nextSibling);
        }
        OCChangeUtil.delete(child);
      }
      // Keeps specifiers after a template parameter list rather than in front of it.
      if (tt == OCElementTypes.CPP_TEMPLATE_PARAMETER_LIST) {
        anchor = PsiTreeUtil.skipWhitespacesForward(nextSibling);
      }
      child = nextSibling;
    }

    child = source.getFirstChild();
    while (child != null) {
      final PsiElement nextSibling = child.getNextSibling();
      IElementType elementType = child.getNode().getElementType();
      if (elementType == OCTokenTypes.TYPEDEF_KEYWORD) {
        // The typedef goes first. It is followed by source's own whitespace, inserted right after
        // it, or else by a new space placed before the anchor.
        dest.addBefore(child, dest.getFirstChild());

        if (nextSibling instanceof PsiWhiteSpace) {
          OCChangeUtil
            .addHandlingMacros(dest, nextSibling, dest.getFirstChild().getNextSibling(), OCChangeUtil.PostponedFormatAction.NoFormat,
                               true);
        }
        else if (anchor != null) {
          OCChangeUtil.addHandlingMacros(dest, OCElementFactory.spaceFromText(source), anchor, OCChangeUtil.PostponedFormatAction.NoFormat, true);
        }
      } else if (OCTokenTypes.DECLARATION_SPECIFIERS_IN_TYPES.contains(elementType) || OCTokenTypes.AUTO_KEYWORDS.contains(elementType)) {
        // When dest has children and does not end in whitespace, a space is added before the
        // specifier is inserted.
        ASTNode lastChildNode = dest.getNode().getLastChildNode();
        if (lastChildNode != null && !(lastChildNode.getPsi() instanceof PsiWhiteSpace)) {
          OCChangeUtil.addHandlingMacros(dest, OCElementFactory.spaceFromText(source), null, OCChangeUtil.PostponedFormatAction.NoFormat, true);
        }
        dest.addBefore(child, anchor);
        // For an empty dest, the separating space is added to dest's parent next to dest.
        // Otherwise source's following whitespace, or a new space, goes before the anchor.
        if (lastChildNode == null) {
          OCChangeUtil.addHandlingMacros(dest.getParent(), OCElementFactory.spaceFromText(source), dest, OCChangeUtil.PostponedFormatAction.NoFormat, false);
        }
        else if (nextSibling instanceof PsiWhiteSpace) {
          OCChangeUtil.addHandlingMacros(dest, nextSibling, anchor, OCChangeUtil.PostponedFormatAction.NoFormat, true);
        }
        else if (anchor != null) {
          OCChangeUtil.addHandlingMacros(dest, OCElementFactory.spaceFromText(source), anchor, OCChangeUtil.PostponedFormatAction.NoFormat, true);
        }
      }
      child = nextSibling;
    }
  }


  /**
   * Copies the leading run of whitespace and comment children of source to the front of dest;
   * nothing in dest is removed. If source starts with anything else, nothing is copied.
   */
  public static void replaceComments(PsiElement dest, PsiElement source) {
    PsiElement sourceFirstChild = source.getFirstChild();
    PsiElement lastChild = null;
    PsiElement sourceChild = sourceFirstChild;
    while (sourceChild != null && OCTokenTypes.WHITE_SPACE_OR_COMMENT_BIT_SET.contains(getElementType(sourceChild))) {
      lastChild = sourceChild;
      sourceChild = sourceChild.getNextSibling();
    }
    if (lastChild != null) {
      dest.addRangeBefore(sourceFirstChild, lastChild, dest.getFirstChild());
    }

  }

  /**
   * returns the clean comment's text (without comment marks and extra empty spaces)
   */
  @NotNull
  public static String getCommentText(@NotNull PsiComment comment) {
    // Picks the delimiters from the language's commenter by token type: the line prefix for EOL
    // comments, and the block prefix and suffix for block comments. Other comment types strip
    // nothing.
    Language language = comment.getLanguage();
    IElementType elementType = ((PsiElement)comment).getNode().getElementType();
    Commenter commenter = LanguageCommenters.INSTANCE.forLanguage(language);
    String rawCommentText = comment.getText();
    String commentPrefix = "";
    String commentSuffix = "";
    if (elementType == OCTokenTypes.EOL_COMMENT) {
      commentPrefix = StringUtil.notNullize(commenter.getLineCommentPrefix());
    }
    else if (elementType == OCTokenTypes.BLOCK_COMMENT) {
      commentPrefix = StringUtil.notNullize(commenter.getBlockCommentPrefix());
      commentSuffix = StringUtil.notNullize(commenter.getBlockCommentSuffix());
    }
    if (rawCommentText.length() >= commentPrefix.length() + commentSuffix.length()) {
      rawCommentText = rawCommentText.substring(commentPrefix.length(), rawCommentText.length() - commentSuffix.length());
    }
    return rawCommentText.trim();
  }

  /**
   * Copies the return type, the parameter list and the declaration specifiers from source to dest,
   * then the constructor initialization list when both are definitions. getTypeElement is called
   * again after the replacement, so the second specifier pass works on the copied type element.
   */
  public static void restoreFunction(OCFunctionDeclaration sourceFunction, OCFunctionDeclaration destFunction) {
    OCChangeUtil.replaceHandlingMacros(destFunction.getTypeElement(), sourceFunction.getTypeElement());
    OCChangeUtil.replaceHandlingMacros(destFunction.getParameterList(), sourceFunction.getParameterList());
    replaceDeclarationQualifiers(destFunction, sourceFunction);
    replaceDeclarationQualifiers(destFunction.getTypeElement(), sourceFunction.getTypeElement());
    if (sourceFunction instanceof OCFunctionDefinition) {
      OCConstructorInitializationList initializationList = ((OCFunctionDefinition)sourceFunction).getConstructorInitializationList();
      if (initializationList != null && destFunction instanceof OCFunctionDefinition) {
        ((OCFunctionDefinition)destFunction).setConstructorInitializationList(initializationList);
      }
    }
  }

  @Nullable
  public static VirtualFile getFilePath(@Nullable PsiFile file) {
    // Goes through the original file so that copies map to the real file; the result is null when
    // no VirtualFile backs it.
    return file != null ? file.getOriginalFile().getVirtualFile() : null;
  }

  public static boolean startsWithWord(String name, String word) {
    if (name.startsWith(word)) {
      if (name.length() == word.length()) return true;
      final char nextChar = name.charAt(word.length());
      if (Character.isUpperCase(nextChar) || !Character.isLetterOrDigit(nextChar)) return true;
    }
    return false;
  }

  /**
   * Only the first suffix character is compared case-insensitively and the rest must match
   * exactly. For example, myValue ends with value because v matches V and alue matches. An empty
   * suffix always matches.
   */
  public static boolean endsWithIgnoringFirstLetterCase(String name, String suffix) {
    if (suffix.isEmpty()) return true;
    if (name.length() < suffix.length()) return false;

    final char firstSuffixLetter = Character.toLowerCase(suffix.charAt(0));
    final char nameLetter = Character.toLowerCase(name.charAt(name.length() - suffix.length()));

    return firstSuffixLetter == nameLetter && name.endsWith(suffix.substring(1));
  }

  public static boolean isRetainMethod(OCCallable method) {
    // Objective-C methods are checked by selector naming first; any callable also counts when its
    // symbol has the ns_returns_retained attribute.
    if (method instanceof OCMethod && isRetainSelector(((OCMethod)method).getSelector())) {
      return true;
    }
    final OCSymbol symbol = method != null ? method.getSymbol() : null;
    return symbol != null && symbol.hasAttribute("ns_returns_retained");
  }

  /**
   * True for retain, for camel-case prefixes alloc, new or copy, and for names ending in Copy. So
   * mutableCopy and newObject match, while newsletter does not.
   */
  public static boolean isRetainSelector(String selector) {
    return selector.equals("retain")
           || startsWithWord(selector, "alloc")
           || startsWithWord(selector, "new")
           || startsWithWord(selector, "copy")
           || selector.endsWith("Copy");
  }

  /**
   * The suffix test also covers names such as autorelease.
   */
  public static boolean isReleaseSelector(String selector) {
    return selector.endsWith("release") || selector.equals("drain");
  }

  /**
   * Unwraps parentheses and casts; a conditional counts when either branch does. A message send
   * counts when its selector is a retain selector or its known responder returns retained. With
   * checkNestedCalls, a non-release send also counts when its receiver does, so [[Foo alloc] init]
   * counts but [[Foo alloc] autorelease] does not.
   */
  public static boolean isRetainCall(@Nullable PsiElement element, final boolean checkNestedCalls) {
    element = OCParenthesesUtils.diveIntoParenthesesAndCasts(element);
    if (element instanceof OCConditionalExpression) {
      final OCConditionalExpression condExpr = (OCConditionalExpression)element;
      return isRetainCall(condExpr.getPositiveExpression(true), checkNestedCalls) ||
             isRetainCall(condExpr.getNegativeExpression(), checkNestedCalls);
    }

    if (!(element instanceof OCSendMessageExpression)) return false;
    OCSendMessageExpression expression = (OCSendMessageExpression)element;

    if (isRetainSelector(expression.getMessageSelector())) return true;

    final OCMethodSymbol symbol = expression.getProbableResponders().getKnownResponder();
    if (symbol != null && symbol.hasAttribute("ns_returns_retained")) return true;

    return checkNestedCalls && !isReleaseCall(element) && isRetainCall(expression.getReceiverExpression(), true);
  }

  /**
   * Uses the same unwrapping and branch handling as isRetainCall, but decides by the selector
   * alone.
   */
  public static boolean isReleaseCall(@Nullable PsiElement element) {
    element = OCParenthesesUtils.diveIntoParenthesesAndCasts(element);
    if (element instanceof OCConditionalExpression) {
      final OCConditionalExpression condExpr = (OCConditionalExpression)element;
      return isReleaseCall(condExpr.getPositiveExpression(true)) ||
             isReleaseCall(condExpr.getNegativeExpression());
    }

    if (!(element instanceof OCSendMessageExpression)) return false;

    final String selector = ((OCSendMessageExpression)element).getMessageSelector();
    return isReleaseSelector(selector);
  }

  /**
   * Excludes directives, whitespace, comments and empty names, and also macro calls unless
   * macroCallIsSignificant is set.
   */
  private static Condition<PsiElement> elementSignificantCondition(boolean macroCallIsSignificant) {
    return (PsiElement element) ->
      !(element instanceof OCDefineDirective) && !(element instanceof OCDirective) &&
      (macroCallIsSignificant || !(element instanceof OCMacroCall)) &&
      ELEMENT_NON_WHITESPACE_CONDITION.value(element);
  }

  public static boolean isElementSignificant(PsiElement element) {
    return elementSignificantCondition(false).value(element);
  }

  /**
   * A leaf is empty when it is insignificant or has zero length. A composite is empty when none of
   * its direct children is significant; this does not recurse, so a child composite counts as
   * significant even if it holds nothing.
   */
  public static boolean isElementEmpty(@NotNull PsiElement element) {
    if (element instanceof LeafPsiElement) {
      return !isElementSignificant(element) || element.getTextLength() == 0;
    }
    for (PsiElement child : getAllChildren(element)) {
      if (child != null && isElementSignificant(child)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Same shape as isElementEmpty but with the non-whitespace condition, so directives and macro
   * calls count as content here.
   */
  public static boolean isWhitespace(@NotNull PsiElement element) {
    if (element instanceof LeafPsiElement) {
      return !ELEMENT_NON_WHITESPACE_CONDITION.value(element);
    }
    for (PsiElement child : getAllChildren(element)) {
      if (child != null && ELEMENT_NON_WHITESPACE_CONDITION.value(child)) {
        return false;
      }
    }
    return true;
  }

  public static boolean areElementsEquivalent(@NotNull PsiElement e1, @NotNull PsiElement e2, boolean differentMacrosAreEquivalent) {
    // Resolves references in the context taken from e1.
    return areElementsEquivalent(e1, e2, differentMacrosAreEquivalent, OCResolveContext.forPsi(e1));
  }

  /**
   * Structural equivalence of e1 and e2, with references compared by what they resolve to, leaves
   * compared by text, and only significant children taken into account.
   */
  public static boolean areElementsEquivalent(@NotNull PsiElement e1, @NotNull PsiElement e2, boolean differentMacrosAreEquivalent,
                                              @NotNull OCResolveContext context) {
    // When macros matter and e1 comes from a substitution, e2 must too, and the texts of their
    // macro calls must be identical.
    if (!differentMacrosAreEquivalent && isPartOfMacroSubstitution(e1)) {
      if (!isPartOfMacroSubstitution(e2)) return false;
      final OCMacroRange range1 = getRangeInMacroCall(e1);
      final OCMacroRange range2 = getRangeInMacroCall(e2);
      final OCMacroCall macroCall1 = range1 != null ? range1.getMacroCall() : null;
      final OCMacroCall macroCall2 = range2 != null ? range2.getMacroCall() : null;
      // The XOR rejects cases where only one side found a call. When both are null, the comparison
      // is of two empty strings and passes.
      if (macroCall1 == null ^ macroCall2 == null || !getTextWithMacros(macroCall1).equals(getTextWithMacros(macroCall2))) {
        return false;
      }
    }

    // Two empty OC elements are equivalent whatever their content; exactly one zero-length text is
    // not.
    if (e1 instanceof OCElement && ((OCElement)e1).isEmpty() && e2 instanceof OCElement && ((OCElement)e2).isEmpty()) return true;

    if (e1.getTextLength() == 0 ^ e2.getTextLength() == 0) {
      return false;
    }

    // Macro calls are counted as significant children only when different macros are not treated
    // as equivalent.
    return PsiEquivalenceUtil.areElementsEquivalent(e1, e2,
                                                    (ref1, ref2) -> {
                                                      // References that carry context resolve through the
                                                      // given context, other OC references resolve to
                                                      // symbols without it, and anything else uses
                                                      // resolve(). 0 means equal, as the comparator
                                                      // contract expects.
                                                      if (ref1 instanceof OCReferenceWithContext && ref2 instanceof OCReferenceWithContext) {
                                                        final OCSymbol symbol1 = ((OCReferenceWithContext)ref1).resolveToSymbol(context);
                                                        final OCSymbol symbol2 = ((OCReferenceWithContext)ref2).resolveToSymbol(context);
                                                        return Comparing.equal(symbol1, symbol2) ? 0 : 1;
                                                      }
                                                      if (ref1 instanceof OCReference && ref2 instanceof OCReference) {
                                                        final OCSymbol symbol1 = ((OCReference)ref1).resolveToSymbol();
                                                        final OCSymbol symbol2 = ((OCReference)ref2).resolveToSymbol();
                                                        return Comparing.equal(symbol1, symbol2) ? 0 : 1;
                                                      }

                                                      final PsiElement resolved1 = ref1.resolve();
                                                      final PsiElement resolved2 = ref2.resolve();

                                                      return Comparing.equal(resolved1, resolved2) ? 0 : 1;
                                                    },
                                                    (o1, o2) -> Comparing.compare(o1.getText(), o2.getText()),
                                                    elementSignificantCondition(!differentMacrosAreEquivalent), false
    );
  }

  /**
   * Returns the highest non-equivalent elements pair of two elements or null if the elements are equivalent.
   */
  @Nullable
  public static Pair<PsiElement, PsiElement> getElementsDiff(@NotNull PsiElement element1, @NotNull PsiElement element2) {
    // Recursively finds the single smallest differing pair. The pair itself is returned when the
    // element types differ, the significant child counts differ, two or more child pairs differ,
    // or childless elements differ in text. For a + b against a + c, only the third children
    // differ, so (b, c) is returned.
    if (element1 == element2) return null;

    final ASTNode node1 = element1.getNode();
    final ASTNode node2 = element2.getNode();

    Pair<PsiElement, PsiElement> different = Pair.create(element1, element2);
    if (node1.getElementType() != node2.getElementType()) return different;

    // Elements from a macro substitution are compared as a whole, with macros required to match.
    if (isPartOfMacroSubstitution(element1) || isPartOfMacroSubstitution(element2)) {
      return areElementsEquivalent(element1, element2, false) ? null : different;
    }

    final List<PsiElement> children1 = ContainerUtil.filter(getAllChildren(element1), elementSignificantCondition(false));
    final List<PsiElement> children2 = ContainerUtil.filter(getAllChildren(element2), elementSignificantCondition(false));

    if (children1.size() != children2.size()) return different;

    Pair<PsiElement, PsiElement> currentDiff = null;
    for(int i = 0; i < children1.size(); i++) {
      final PsiElement child1 = children1.get(i);
      final PsiElement child2 = children2.get(i);
      final Pair<PsiElement, PsiElement> subDiff = getElementsDiff(child1, child2);
      if (subDiff != null) {
        // A second differing child means the difference cannot be narrowed, so the parents are
        // reported.
        if (currentDiff != null) return different;
        currentDiff = subDiff;
      }
    }

    if (children1.size() == 0 && !(element1.textMatches(element2))) return different;

    return currentDiff;
  }

  /**
   * Returns the element itself when it is non-empty; otherwise it walks back over AST siblings
   * only, never climbing to the parent. The result is null when every earlier sibling is empty.
   */
  @Nullable
  public static PsiElement getPreviousNonEmptyElement(PsiElement element) {
    ASTNode node = element.getNode();
    PsiElement psiElement = node.getPsi();
    while (psiElement != null && isElementEmpty(psiElement)) {
      node = node.getTreePrev();
      psiElement = node != null ? node.getPsi() : null;
    }
    return psiElement;
  }

  /**
   * Mirror of getPreviousNonEmptyElement walking forward over siblings.
   */
  @Nullable
  public static PsiElement getNextNonEmptyElement(PsiElement element) {
    ASTNode node = element.getNode();
    PsiElement psiElement = node.getPsi();
    while (psiElement != null && isElementEmpty(psiElement)) {
      node = node.getTreeNext();
      psiElement = node != null ? node.getPsi() : null;
    }
    return psiElement;
  }

  /**
   * Climbs from the element, accepting an ancestor of the class, or a preceding sibling of the
   * class whose end equals the original element's start, i.e. one immediately to its left. It
   * stops with null at the file.
   */
  @Nullable
  public static <T extends PsiElement> T getAdjacentParentOfType(@Nullable PsiElement element, @NotNull Class<? extends T> aClass) {
    if (element == null) return null;

    int offset = element.getTextRange().getStartOffset();
    while (element != null) {
      if (aClass.isInstance(element)) {
        return (T)element;
      }
      if (element instanceof PsiFile) {
        return null;
      }
      final PsiElement prevSibling = element.getPrevSibling();
      // Compares with the original start offset, not the current ancestor's start.
      if (prevSibling != null && aClass.isInstance(prevSibling) && prevSibling.getTextRange().getEndOffset() == offset) {
        return (T)prevSibling;
      }
      element = element.getParent();
    }
    return null;
  }

  @SafeVarargs
  @Nullable
  public static <T extends PsiElement> T getAdjacentParentOfType(@Nullable PsiElement element, @NotNull Class<? extends T>... classes) {
    if (element == null) return null;

    T parent = PsiTreeUtil.getNonStrictParentOfType(element, classes);
    if (parent != null) return parent;
    element = PsiTreeUtil.prevLeaf(element);
    return PsiTreeUtil.getNonStrictParentOfType(element, classes);
  }

  public static TextRange getTrimmedRange(PsiElement element) {
    return getTrimmedRange(element.getTextRange(), element.getContainingFile());
  }
  
  /**
   * Shrinks the range past characters at or below the space character on both ends. For example,
   * text "  ab \n" at offset 10 gives start 2 and end 3, so the range becomes 12 to 14. All-blank
   * text collapses to an empty range at its end, and empty text returns the range unchanged.
   */
  public static TextRange getTrimmedRange(TextRange range, PsiFile file) {
    String text = file.getText().substring(range.getStartOffset(), range.getEndOffset());
    if (text.length() != 0 && text.length() == range.getLength()) {
      int start = 0;
      int end = text.length() - 1;
      while (start <= end && text.charAt(start) <= ' ') ++start;
      while (start <= end && text.charAt(end) <= ' ') --end;
      return new TextRange(range.getStartOffset() + start, range.getEndOffset() + end - text.length() + 1);
    }
    return range;
  }

  public static TextRange getRangeInParent(ASTNode node) {
    return getRangeInParent(node.getPsi());
  }

  /**
   * Makes the range relative to the parent's text offset; an empty range is returned unshifted.
   */
  public static TextRange getRangeInParent(PsiElement element) {
    TextRange range = element.getTextRange();
    int parentOffset = element.getParent().getTextOffset();
    return range.isEmpty() ? range : range.shiftRight(-parentOffset);
  }

  /**
   * True when the macro call's first expansion leaf lies inside the element, the element included.
   */
  private static boolean isCorrespondingMacroCall(@Nullable PsiElement macroCall, PsiElement element) {
    if (!(macroCall instanceof OCMacroCall)) return false;
    final PsiElement leaf = ((OCMacroCall)macroCall).getFirstExpansionLeaf();
    return leaf != null && PsiTreeUtil.isAncestor(element, leaf, false);
  }

  /**
   * Builds the source text of an element as the user wrote it, macro calls included.
   */
  @NotNull
  public static String getTextWithMacros(@Nullable PsiElement element) {
    if (element == null) return "";

    OCMacroRange range = getRangeInMacroCall(element);
    // Outside a macro argument, the text of each preceding macro call whose expansion starts
    // inside the element is prepended; an element with no such call gives its plain text.
    if (range == null) {
      PsiElement macroCall = getPrevSiblingOrParentSibling(element);
      if (isCorrespondingMacroCall(macroCall, element)) {
        StringBuilder result = new StringBuilder(element.getText());
        while (isCorrespondingMacroCall(macroCall, element)) {
          result.insert(0, macroCall.getText());
          macroCall = getPrevSiblingOrParentSibling(macroCall);
        }
        return result.toString();
      }
      return element.getText();
    }

    TextRange textRange = range.getArgumentRange();
    String callText = range.getMacroCall().getTextWithMacros();
    if (textRange == null) {
      return callText;
    }

    // The argument range is absolute while the call text starts at the call's offset. For example,
    // with a call at 100 and an argument at 105 to 108, the slice taken is 5 to 8.
    textRange = textRange.shiftRight(-range.getMacroCall().getTextRange().getStartOffset());
    return callText.substring(textRange.getStartOffset(), textRange.getEndOffset());
  }

  /**
   * Concatenates leaf texts from the first to the last leaf. The do-while appends at least the
   * first leaf, so a leaf element gives its own text.
   */
  public static String getTextFromLeaves(@NotNull PsiElement element) {
    PsiElement curLeaf;
    PsiElement nextLeaf = PsiTreeUtil.firstChild(element);
    final PsiElement lastLeaf = PsiTreeUtil.lastChild(element);
    final StringBuilder builder = new StringBuilder();
    do {
      curLeaf = nextLeaf;
      nextLeaf = PsiTreeUtil.nextLeaf(curLeaf);
      builder.append(curLeaf.getText());
    } while (curLeaf != lastLeaf && nextLeaf != null);

    return builder.toString();
  }

  /**
   * Outside a macro argument, the range starts back at a preceding macro call whose offset is not
   * past the element's end. Inside a call, the mapped argument range is used, or else the call's
   * own macro-aware range.
   */
  @NotNull
  public static TextRange getRangeWithMacros(PsiElement element) {
    OCMacroRange range = getRangeInMacroCall(element);
    if (range == null) {
      OCMacroCall macroCall = getElementMacroCall(element);
      final TextRange textRange = element.getTextRange();
      if (macroCall != null && macroCall.getTextOffset() <= textRange.getEndOffset()) {
        return new TextRange(macroCall.getTextOffset(), textRange.getEndOffset());
      }
      return textRange;
    }
    TextRange callRange = range.getMacroCall().getRangeWithMacros();
    TextRange textRange = range.getArgumentRange();
    if (textRange != null) {
      return textRange;
    }
    return callRange;
  }

  /**
   * Requires the same class; identical elements are equal. Otherwise, when either element maps to
   * a macro argument, that argument slice's range is compared with the other element's range; any
   * other case is false.
   */
  public static boolean isEqualWithMacros(@Nullable PsiElement element1, @Nullable PsiElement element2) {
    if (element1 == null || element2 == null || !Comparing.equal(element1.getClass(), element2.getClass())) return false;
    if (Comparing.equal(element1, element2)) return true;
    final OCMacroRange range1 = getRangeInMacroCall(element1);
    if (range1 != null && range1.mapsToArguments()) {
      return range1.getTextRange().equals(element2.getTextRange());
    }
    final OCMacroRange range2 = getRangeInMacroCall(element2);
    if (range2 != null && range2.mapsToArguments()) {
      return range2.getTextRange().equals(element1.getTextRange());
    }
    return false;
  }

  /**
   * Applies only when the first child is a comment. Leading comments and whitespace are skipped,
   * and if nothing else follows, the full range is kept.
   */
  public static TextRange getTextRangeWithoutComments(PsiElement element) {
    PsiElement child = element.getFirstChild();
    if (child instanceof PsiComment) {
      while (child instanceof PsiComment || child instanceof PsiWhiteSpace) {
        child = child.getNextSibling();
      }
      if (child != null) {
        return new TextRange(child.getTextRange().getStartOffset(), element.getTextRange().getEndOffset());
      }
    }
    return element.getTextRange();
  }

  public static boolean isVisibilityKeyword(@Nullable ASTNode node) {
    return isOCVisibilityKeyword(node) || isCPPVisibilityKeyword(node);
  }

  /**
   * An @-keyword wrapper counts when its inner keyword is an ivar visibility or protocol-methods
   * keyword. An error keyword node counts only directly inside an instance-variables list.
   */
  @Contract("null->false")
  public static boolean isOCVisibilityKeyword(@Nullable ASTNode node) {
    if (node == null) return false;

    IElementType type = node.getElementType();
    if (type == OCElementTypes.OBJC_KEYWORD) {
      type = getObjCKeywordElementType(node);
      return OCTokenTypes.IVAR_VISIBILITY_KEYWORDS.contains(type) || OCTokenTypes.PROTOCOL_METHODS_KEYWORDS.contains(type);
    }
    else if (type == OCElementTypes.OBJC_ERROR_KEYWORD) {
      return getElementType(node.getTreeParent()) == OCElementTypes.INSTANCE_VARIABLES_LIST;
    }

    return false;
  }

  public static boolean isCPPVisibilityKeyword(@Nullable ASTNode node) {
    return node != null && OCTokenTypes.CPP_VISIBILITY_KEYWORDS.contains(node.getElementType());
  }

  @Nullable
  public static String getTypeTextWithModifiers(@NotNull OCDeclaration declaration) {
    List<OCDeclarator> declarators = declaration.getDeclarators();
    // Only single-declarator declarations qualify, so int a, b; gives null.
    return declarators.size() == 1 ? getTypeTextWithModifiers(declarators.get(0)) : null;
  }

  /**
   * Returns the type text plus the declarator's modifiers, for function declarations or simple
   * declarations only. The cast requires the declarator's parent to be a declaration.
   */
  @Nullable
  public static String getTypeTextWithModifiers(OCDeclarator declarator) {
    final OCDeclaration declaration = (OCDeclaration)declarator.getParent();
    final OCTypeElement typeElement = declaration.getTypeElement();
    if (typeElement != null && (declaration instanceof OCFunctionDeclaration
                                || OCCodeInsightUtil.isSimpleDeclaration(declarator.getTextWithMacros(), declarator.getName()))) {
      return typeElement.getTextWithMacros() + declarator.getModifiersText();
    }
    return null;
  }

  @Nullable
  public static String getTypeTextWithModifiers(OCDeclaratorSymbol symbol, Project project) {
    final PsiElement definition = symbol.locateDefinition(project);
    if (definition instanceof OCDeclarator) {
      return getTypeTextWithModifiers((OCDeclarator)definition);
    }
    else if (definition instanceof OCMethodSelectorPart) {
      OCTypeElement typeElement = ((OCMethodSelectorPart)definition).getTypeElement();
      return typeElement != null ? typeElement.getTextWithMacros() : null;
    }

    return null;
  }

  @Nullable
  public static String getReturnTypeTextWithModifiers(OCFunctionSymbol symbol, @NotNull Project project) {
    OCFunctionDeclaration funDefinition = symbol.locateFunctionDefinition(project);
    return (funDefinition != null) ? getTypeTextWithModifiers(funDefinition) : null;
  }

  @Nullable
  public static String getReturnTypeText(OCMethodSymbol symbol, @NotNull Project project) {
    final PsiElement methodDefinition = symbol.locateDefinition(project);
    final OCTypeElement returnType = methodDefinition instanceof OCMethod ? ((OCMethod)methodDefinition).getReturnTypeElement() : null;
    return returnType != null ? returnType.getTextWithMacros() : null;
  }

  /**
   * Checks only the element itself and its direct parent.
   */
  @Contract("null -> null")
  public static OCPragma getPragmaAt(@Nullable PsiElement maybePragmaOrPragmaChild) {
    if (maybePragmaOrPragmaChild == null) return null;
    if (maybePragmaOrPragmaChild instanceof OCPragma) return (OCPragma)maybePragmaOrPragmaChild;
    if (maybePragmaOrPragmaChild.getParent() instanceof OCPragma) return (OCPragma)maybePragmaOrPragmaChild.getParent();
    return null;
  }

  /**
   * Collects the empty leaves before the element, such as whitespace and comments, using their
   * macro-aware text and prepending each to keep source order. It stops at the first non-empty
   * leaf, or at a zero-length leaf from the same macro call as the element. Whitespace is omitted
   * when skipWhitespaces is set.
   */
  @NotNull
  public static String getLeadingCommentsAndWhitespaces(@NotNull PsiElement element, boolean skipWhitespaces) {
    String text = "";
    OCMacroRange macroRange = getRangeInMacroCall(element);
    OCMacroCall macroCall = macroRange != null ? macroRange.getMacroCall() : null;
    PsiElement prevSibling = PsiTreeUtil.prevLeaf(element);
    while (prevSibling != null && isElementEmpty(prevSibling)) {
      if (isPartOfMacroSubstitution(prevSibling)) {
        OCMacroRange curRange = getRangeInMacroCall(prevSibling);
        if (curRange != null && curRange.getMacroCall() == macroCall) break;
      }
      if (!skipWhitespaces || !OCTokenTypes.WHITESPACES.contains(getElementType(prevSibling))) {
        text = getTextWithMacros(prevSibling) + text;
      }
      prevSibling = PsiTreeUtil.prevLeaf(prevSibling);
    }
    return text;
  }

  /**
   * Mirror of getLeadingCommentsAndWhitespaces walking forward and appending.
   */
  @NotNull
  public static String getTrailingCommentsAndWhitespaces(@NotNull PsiElement element, boolean skipWhitespaces) {
    StringBuilder text = new StringBuilder();
    OCMacroRange macroRange = getRangeInMacroCall(element);
    OCMacroCall macroCall = macroRange != null ? macroRange.getMacroCall() : null;
    PsiElement nextSibling = PsiTreeUtil.nextLeaf(element);
    while (nextSibling != null && isElementEmpty(nextSibling)) {
      if (isPartOfMacroSubstitution(nextSibling)) {
        OCMacroRange curRange = getRangeInMacroCall(nextSibling);
        if (curRange != null && curRange.getMacroCall() == macroCall) break;
      }
      if (!skipWhitespaces || !OCTokenTypes.WHITESPACES.contains(getElementType(nextSibling))) {
        text.append(getTextWithMacros(nextSibling));
      }
      nextSibling = PsiTreeUtil.nextLeaf(nextSibling);
    }
    return text.toString();
  }

  /**
   * Accepts only a string literal inside a macro call argument whose parent is the call. Resource
   * reference providers are asked in turn, and returning false stops the iteration at the first
   * provider that yields a reference.
   */
  @Nullable
  public static PsiReference findReferenceInMacro(@Nullable PsiElement element) {
    if (element == null || getElementType(element) != OCTokenTypes.STRING_LITERAL) return null;

    OCMacroCallArgument argument = PsiTreeUtil.getParentOfType(element, OCMacroCallArgument.class);
    if (argument == null) return null;

    final PsiElement macroCall = argument.getParent();
    if (!(macroCall instanceof OCMacroCall)) return null;

    final Ref<PsiReference> result = Ref.create(null);

    OCResourceReferenceContributor.processReferenceProviders((OCResourceCompletionProvider provider) -> {
      OCResourceReference ref = provider.getReferenceByCall(macroCall, element);
      if (ref != null) {
        result.set(ref);
        return false;
      }
      return true;
    });
    return !result.isNull() ? result.get() : null;
  }

  @NotNull
  public static SearchScope getUseScope(@NotNull PsiElement element) {
    // An element nested inside a callable, but not its direct context child unless it is a
    // selector part, gets a local scope. The scope is the scope elements if there are any, else
    // the whole callable. Defines and other elements get project sources, plus libraries when they
    // lie outside project sources.
    if (!(element instanceof OCDefineDirective)) {
      PsiElement parent = PsiTreeUtil.getContextOfType(element, OCCallable.class);
      if (parent != null && (parent != element.getContext() || element instanceof OCMethodSelectorPart)) {
        Pair<List<PsiElement>, OCSymbolKind> pair = OCCodeInsightUtil.getScopeAndKind(element);
        if (!pair.getFirst().isEmpty()) {
          return new LocalSearchScope(pair.getFirst().toArray(PsiElement.EMPTY_ARRAY));
        }
        return new LocalSearchScope(parent);
      }
    }

    Project project = element.getProject();
    if (OCSearchScope.isInProjectSources(element)) {
      return OCSearchScope.getProjectSourcesScope(project);
    }
    else {
      return OCSearchScope.getProjectSourcesScope(project).union(ProjectScope.getLibrariesScope(project));
    }
  }

  /**
   * An OCEmptyName gives id, and null or node-less elements give <unnamed>. Foreign leaf types
   * give their value, foreign PSI leaves their joined leaf text, and other elements their token
   * text.
   */
  @NotNull
  public static String getIdentifierName(PsiElement element) {
    if (element instanceof OCEmptyName) return "id";
    if (element == null) return "<unnamed>";

    final ASTNode token = element.getNode();
    if (token == null) return "<unnamed>";

    StringBuilder result = new StringBuilder();

    if (token.getElementType() instanceof ForeignLeafType) {
      result.append(((ForeignLeafType)token.getElementType()).getValue());
    }
    else if (element instanceof ForeignLeafPsiElement) {
      result.append(getTextFromLeaves(element));
    }
    else {
      result.append(token.getText());
    }

    // For an operator keyword, the following significant siblings are appended until the parameter
    // list or an unbalanced ) is reached. For operator(), ( raises the level to 1 and ) lowers it
    // back, giving operator(); the parameter list then stops the loop.
    if (getElementType(element) == OCTokenTypes.OPERATOR_CPP_KEYWORD) {
      PsiElement sibling = element;
      boolean first = true;
      int parLevel = 0;
      while ((sibling = sibling.getNextSibling()) != null) {
        IElementType type = sibling.getNode().getElementType();
        if (type == OCElementTypes.PARAMETER_LIST) break;
        if (isElementSignificant(sibling)) {
          if (type == OCTokenTypes.LPAR) {
            ++parLevel;
          }
          else if (type == OCTokenTypes.RPAR) {
            if (parLevel == 0) break;
            --parLevel;
          }
          // The name is rebuilt from the keyword's own name. A space is added when the first piece
          // is an identifier, type element or keyword, so the words do not run together.
          if (first) {
            result.setLength(0);
            result.append(OCTokenTypes.OPERATOR_CPP_KEYWORD.getName());
            if (type == OCTokenTypes.IDENTIFIER || type == OCElementTypes.TYPE_ELEMENT || OCTokenTypes.KEYWORDS.contains(type)) {
              result.append(' ');
            }
          }
          result.append(getTextFromLeaves(sibling));
          first = false;
        }
      }
    }
    else {
      // For other names, a preceding ~ is prepended, as in a destructor name.
      PsiElement prevSibling = PsiTreeUtil.skipWhitespacesBackward(element);
      if (prevSibling != null && "~".equals(getTextFromLeaves(prevSibling))) {
        result.insert(0, getTextFromLeaves(prevSibling));
      }
    }

    return result.toString().trim();
  }

  /**
   * Drops a trailing Impl from the class name and appends the name when there is one; for example,
   * OCDeclaratorImpl named x gives OCDeclarator(x).
   */
  public static String getElementDebugName(@NotNull PsiElement element) {
    String IMPL = "Impl";
    String className = element.getClass().getSimpleName();
    className = className.endsWith(IMPL) ? className.substring(0, className.length() - IMPL.length()) : className;
    final String name = element instanceof OCDeclarator ? ((OCDeclarator)element).getSymbolName() :
                        element instanceof PsiNamedElement ? ((PsiNamedElement)element).getName() : null;
    return name != null ? className + "(" + name + ")" : className;
  }

  /**
   * Peels nested foreign leaf types through their delegates down to the first non-foreign type;
   * null stays null.
   */
  public static IElementType getUnwrappedTokeType(@Nullable IElementType base) {
    while (base instanceof ForeignLeafType) {
      base = ((ForeignLeafType)base).getDelegate();
    }
    return base;
  }

  /**
   * Searches the whole subtree depth first and stops at the first directive found.
   */
  public static boolean containsDirectives(@NotNull ASTNode node) {
    for (ASTNode child : node.getChildren(null)) {
      if (OCTokenTypes.DIRECTIVES.contains(child.getElementType()) || containsDirectives(child)) {
        return true;
      }
    }
    return false;
  }

  public static boolean containsDirectives(@NotNull PsiElement element) {
    return containsDirectives(element.getNode());
  }

  @Nullable
  public static OCClassDeclaration resolveClassDeclaration(@Nullable OCSymbol symbol, Project project) {
    if (symbol == null) return null;

    PsiElement element = symbol.locateDefinition(project);
    return element instanceof OCClassDeclaration ? (OCClassDeclaration)element : null;
  }

  /**
   * Returns null when the element is in a macro call without mapping to an argument, or when its
   * first or last leaf came from an expansion. Otherwise it returns the mapped argument range or
   * the macro-aware range.
   */
  @Nullable
  public static TextRange getUserVisibleRangeInDocument(@NotNull PsiElement element) {
    final OCMacroRange rangeInMacroCall = getRangeInMacroCall(element);
    final TextRange range;
    if (rangeInMacroCall == null) {
      final LeafElement fl = TreeUtil.findFirstLeaf(element.getNode());
      final ASTNode ll = TreeUtil.findLastLeaf(element.getNode());
      if (fl != null && fl.getPsi() instanceof OCMacroForeignLeafElement || ll != null && ll.getPsi() instanceof OCMacroForeignLeafElement) return null;
      range = getRangeWithMacros(element);
    }
    else if (rangeInMacroCall.mapsToArguments()) {
      range = rangeInMacroCall.getTextRange();
    }
    else range = null;
    return range;
  }

  public static boolean isEssentialNode(@NotNull PsiElement element) {
    return !OCTokenTypes.WHITE_SPACE_OR_COMMENT_BIT_SET.contains(getElementType(element)) &&
           !element.getTextRange().isEmpty() &&
           !(element instanceof OCPragma);
  }


  /**
   * Descends into any child of the same class with an identical range before creating the pointer,
   * so the pointer targets the innermost of such stacked wrappers. getPsiElementByPointer climbs
   * back to the outermost.
   */
  @Contract("null -> null;!null -> !null")
  @Nullable
  public static <T extends PsiElement> SmartPsiElementPointer<T> createPsiElementPointer(@Nullable T element) {
    if (element == null) {
      return null;
    }
    for (PsiElement child : element.getChildren()) {
      if (child.getTextRange().equals(element.getTextRange()) && child.getClass().equals(element.getClass())) {
        //noinspection unchecked
        return createPsiElementPointer((T)child);
      }
    }
    return SmartPointerManager.getInstance(element.getProject()).createSmartPsiElementPointer(element, element.getContainingFile());
  }

  @Nullable
  public static <T extends PsiElement> T getPsiElementByPointer(@Nullable SmartPsiElementPointer<T> pointer) {
    // Climbs while the parent has the same class and the same range, and returns null when the
    // pointer or its element is gone.
    T element = pointer != null ? pointer.getElement() : null;
    while (true) {
      if (element == null) {
        return null;
      }
      PsiElement parent = element.getParent();
      if (parent == null || parent.getClass() != element.getClass() || !parent.getTextRange().equals(element.getTextRange())) {
        return element;
      }
      element = (T)parent;
    }
  }

  /**
   * Parser errors are recognised by the ending of their description, so messages with any prefix
   * still match.
   */
  @Contract("null -> false")
  public static boolean isMissingSemicolonError(@Nullable final PsiElement psiElement) {
    return isErrorWithTextAtEnd(psiElement, "Missing ';'") ||
           isErrorWithTextAtEnd(psiElement, "Expecting ';'");
  }

  @Contract("null -> false")
  public static boolean isMissingRParError(@Nullable final PsiElement psiElement) {
    return isErrorWithTextAtEnd(psiElement, "Missing ')'") ||
           isErrorWithTextAtEnd(psiElement, "Expecting ')'") ||
           isErrorWithTextAtEnd(psiElement, "',' or ')' expected");
  }

  @Contract("null -> false")
  public static boolean isMissingCommaError(@Nullable final PsiElement psiElement) {
    return isErrorWithTextAtEnd(psiElement, "Expecting ','");
  }

  @Contract("null -> false")
  public static boolean isIncompleteExpressionError(@Nullable final PsiElement psiElement) {
    return isErrorWithTextAtEnd(psiElement, "Expression expected") ||
           isErrorWithTextAtEnd(psiElement, "Declaration or expression expected") ||
           isErrorWithTextAtEnd(psiElement, "Unexpected end of file");
  }

  @Contract("null, _ -> false")
  public static boolean isErrorWithTextAtEnd(@Nullable final PsiElement psiElement, String suffix) {
    // Anything that is not a PsiErrorElement gives false.
    return psiElement instanceof PsiErrorElement && ((PsiErrorElement)psiElement).getErrorDescription().endsWith(suffix);
  }

  /**
   * Starts after the given sibling and returns the first later sibling whose type is in the set.
   */
  @Nullable
  @Contract("null, _ -> null")
  public static PsiElement getNextSiblingOfAnyType(@Nullable PsiElement sibling,
                                                   @NotNull TokenSet types) {
    if (sibling == null) return null;
    sibling = sibling.getNextSibling();
    while (sibling != null) {
      if (types.contains(getElementType(sibling))) {
        return sibling;
      }
      sibling = sibling.getNextSibling();
    }
    return null;
  }

  @Nullable
  public static String getSymbolName(@NotNull PsiElement element) {
    // Prefers the symbol name of a symbol-name owner over the PSI name.
    return element instanceof OCSymbolNameOwner ? ((OCSymbolNameOwner)element).getSymbolName() :
           element instanceof PsiNamedElement ? ((PsiNamedElement)element).getName() : null;
  }

  /**
   * Takes the nearest ancestor-or-self among the callable and call-like kinds; the cast requires
   * an OCElement.
   */
  @Nullable
  public static PsiElement findRenameTargetDefinition(@Nullable PsiElement element, boolean toChangeSignature) {
    OCElement context = (OCElement)PsiTreeUtil
      .getNonStrictParentOfType(element, OCCallable.class, OCConstructorFieldInitializer.class, OCUDLiteralExpression.class,
                                OCCppNewExpression.class, OCCallExpression.class,
                                OCSendMessageExpression.class, OCSelectorExpression.class);
    return substituteNamedElementToRename(context, toChangeSignature);
  }

  /**
   * A call resolves through its function reference, while new expressions and field initializers
   * resolve through their reference element. Message sends and selectors give the definition of
   * their first resolved method. A callable returns itself, and other elements are returned
   * unchanged.
   */
  @Nullable
  @Contract("null, _ -> null")
  public static PsiElement substituteNamedElementToRename(@Nullable PsiElement context, boolean toChangeSignature) {
    if (context instanceof OCCallExpression) {
      OCExpression function = ((OCCallExpression)context).getFunctionReferenceExpression();
      if (function instanceof OCReferenceExpression) {
        return fromRef(((OCReferenceExpression)function).getReferenceElement(), toChangeSignature);
      }
      else if (function instanceof OCQualifiedExpression) {
        return fromRef(function.getReference(), toChangeSignature);
      }

      return null;
    }

    if (context instanceof OCCppNewExpression) {
      return fromRef(((OCCppNewExpression)context).getReferenceElement(), false);
    }

    if (context instanceof OCConstructorFieldInitializer) {
      return fromRef(((OCConstructorFieldInitializer)context).getReferenceElement(), false);
    }

    if (context instanceof OCSendMessageExpression || context instanceof OCSelectorExpression) {
      //noinspection unchecked
      final OCPolyVariantReference<OCMethodSymbol> reference = (OCPolyVariantReference<OCMethodSymbol>)context.getReference();
      if (reference == null) return null;
      final List<OCMethodSymbol> symbols = reference.resolveToSymbols();
      if (symbols.size() == 0) return null;
      return symbols.iterator().next().locateDefinition(context.getProject());
    }

    if (context instanceof OCCallable) {
      OCBlockStatement body = ((OCCallable)context).getBody();
      if (body != null && body.getTextRange().contains(context.getTextOffset())) {
        return null;
      }
      // K&R-style definitions are refused only when changing the signature.
      return !toChangeSignature || getElementType(context) != OCElementTypes.FUNCTION_KR_DEFINITION ? context : null;
    }

    if (context instanceof OCUDLiteralExpression) {
      return fromRef(context.getReference(), false);
    }

    //noinspection ConstantConditions
    return context;
  }

  /**
   * A declarator gives its extended context when that is a function declaration, with K&R
   * definitions filtered when asked. Any other OC reference gives a virtual element holding its
   * resolved symbol.
   */
  @Nullable
  @Contract("null, _ -> null")
  private static PsiElement fromRef(@Nullable PsiReference reference, boolean skipKRDeclaration) {
    if (reference != null) {
      PsiElement declarator = reference.resolve();
      if (declarator instanceof OCDeclarator) {
        PsiElement functionDeclaration = ((OCDeclarator)declarator).getExtendedContext();
        if (functionDeclaration instanceof OCFunctionDeclaration &&
            (!skipKRDeclaration || getElementType(functionDeclaration) != OCElementTypes.FUNCTION_KR_DEFINITION)) {
          return functionDeclaration;
        }
      }
      else if (reference instanceof OCReference) {
        final OCSymbol symbol = ((OCReference)reference).resolveToSymbol();
        if (symbol != null) {
          return new OCSymbolHolderVirtualPsiElement(symbol, reference.getElement().getProject());
        }
      }
    }

    return null;
  }

  public static boolean hasSyntheticIdentifier(@NotNull PsiElement element) {
    if (element instanceof PsiNameIdentifierOwner) {
      PsiElement id = ((PsiNameIdentifierOwner)element).getNameIdentifier();
      // A missing identifier counts as synthetic.
      return id == null || OCElementUtil.isSynthetic(id);
    }
    return false;
  }

  /**
   * Follows code fragments' contexts out to the file that holds them; a fragment without context
   * is returned itself, and invalid elements give null.
   */
  @Nullable
  public static PsiFile getContainingFileSkippingFragments(@Nullable PsiElement e) {
    if (e == null || !e.isValid()) return null;
    PsiFile file = e.getContainingFile();
    while (file instanceof OCCodeFragment) {
      PsiElement context = file.getContext();
      if (context == null) {
        return file;
      }
      else {
        file = context.getContainingFile();
      }
    }
    return file;
  }

  @Nullable
  public static VirtualFile getVirtualFile(@Nullable PsiElement element) {
    // Skips code fragments first so the file of the real context is used.
    PsiFile psiFile = getContainingFileSkippingFragments(element);
    return OCInclusionContextUtil.getVirtualFile(psiFile);
  }
}

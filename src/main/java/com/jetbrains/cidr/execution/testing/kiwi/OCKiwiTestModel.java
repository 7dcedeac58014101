/*
 * Builds a tree of Kiwi specs for one class by walking the body of its static buildExampleGroups
 * method. Calls to describe and context become group nodes, calls to specify, it and pending_
 * become test nodes, and the tree's nesting follows how the calls are nested. Each node's name
 * comes from its first string argument or from a numbered default. Its method name and id are
 * built from the parent's base name plus a collision counter kept per model, so the order in which
 * nodes are created decides their suffixes. An optional consumer receives each node id together
 * with its call expression.
 */
package com.jetbrains.cidr.execution.testing.kiwi;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Couple;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.CommonProcessors;
import com.intellij.util.Consumer;
import com.intellij.util.SmartList;
import com.intellij.util.containers.SortedList;
import com.intellij.util.containers.Stack;
import com.jetbrains.cidr.execution.testing.xctest.XCTestCommonTestModel;
import com.jetbrains.cidr.lang.psi.OCBlockStatement;
import com.jetbrains.cidr.lang.psi.OCCallExpression;
import com.jetbrains.cidr.lang.psi.OCExpression;
import com.jetbrains.cidr.lang.psi.OCLiteralExpression;
import com.jetbrains.cidr.lang.psi.OCMethod;
import com.jetbrains.cidr.lang.psi.OCReferenceElement;
import com.jetbrains.cidr.lang.psi.OCReferenceExpression;
import com.jetbrains.cidr.lang.psi.visitors.OCRecursiveVisitor;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCClassSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCImplementationSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCMethodSymbol;
import com.jetbrains.cidr.lang.symbols.symtable.OCGlobalProjectSymbolsCache;

import gnu.trove.TObjectIntHashMap;

import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCKiwiTestModel extends XCTestCommonTestModel<OCKiwiTestNodeData> {
  public static class KiwiTestNode extends TestNode<OCKiwiTestNodeData> {

    public KiwiTestNode(@Nullable GroupNode<OCKiwiTestNodeData> parent, @NotNull OCKiwiTestNodeData data) {
      super(parent, data);
    }
  }

  public static class KiwiGroupNode extends GroupNode<OCKiwiTestNodeData> {
    private final List<Node<OCKiwiTestNodeData>> children;

    public KiwiGroupNode(@Nullable GroupNode<OCKiwiTestNodeData> parent, @NotNull OCKiwiTestNodeData data, boolean sortTests) {
      super(parent, data);
      // With sorting on, children stay ordered by methodName whatever the insertion order;
      // otherwise they keep the order in which they were added.
      children = sortTests
                 ? new SortedList<>(Comparator.comparing(o -> o.data.methodName))
                 : new SmartList<>();
    }

    @Override
    public List<Node<OCKiwiTestNodeData>> getChildren() {
      return children;
    }

    @Override
    public void addChild(@NotNull Node<OCKiwiTestNodeData> child) {
      children.add(child);
    }
  }

  /**
   * Counts how many times each generated test method name has been produced in this model; the
   * count becomes the suffix for ids and duplicate names.
   */
  @NotNull
  protected final TObjectIntHashMap<String> myNameCollisionsMap = new TObjectIntHashMap<>();
  @NotNull protected final KiwiGroupNode myRootNode;

  public OCKiwiTestModel(@NotNull String className, boolean sortTests, @NotNull KiwiGroupNode rootNode) {
    super(className, sortTests);
    myRootNode = rootNode;
  }

  /**
   * The root carries the class name as its presentable and method name, with empty description,
   * base name and id, so its children get no parent prefix.
   */
  public OCKiwiTestModel(@NotNull String className, boolean sortTests) {
    this(className, sortTests,
         new KiwiGroupNode(null,  new OCKiwiTestNodeData(className, className, "", "",""), sortTests));
  }

  @Override
  @NotNull
  public KiwiGroupNode getRootNode() {
    return myRootNode;
  }

  public void buildTestsTree(@NotNull Project project, @Nullable final Consumer<? super Pair<String, PsiElement>> nodeConsumer) {
    // PSI and the symbol cache are read under a read action; the lambda always returns null, since
    // only the side effects on the tree and the consumer matter.
    ReadAction.compute(() -> {
      OCMethod method = getMethod(project, getClassName());
      if (method == null) return null;

      OCBlockStatement body = method.getBody();
      if (body == null) return null;

      // The top of the stack is the group that new nodes are attached to; the root stays at the
      // bottom, so peek never runs on an empty stack.
      final Stack<KiwiGroupNode> groupsStack = new Stack<>();
      groupsStack.push(getRootNode());

      body.acceptChildren(new OCRecursiveVisitor() {
        @Override
        public void visitCallExpression(OCCallExpression expression) {
          Node newNode = null;
          KiwiGroupNode currentGroupNode = groupsStack.peek();

          final OCExpression functionReference = expression.getFunctionReferenceExpression();
          if (functionReference instanceof OCReferenceExpression) {
            final OCReferenceElement refElement = ((OCReferenceExpression)functionReference).getReferenceElement();
            if (refElement != null) {
              String funcName = refElement.getName();

              if ("describe".equals(funcName)) {
                // The display name is computed before the node is added to currentGroupNode, so
                // the numbering counts only earlier siblings.
                newNode = createGroupNode(currentGroupNode, getDescriptionAndPresentableName(expression, "unnamed spec", currentGroupNode));
              }
              else if ("context".equals(funcName)) {
                newNode = createGroupNode(currentGroupNode, getDescriptionAndPresentableName(expression, "unnamed context", currentGroupNode));
              }
              else if ("specify".equals(funcName)) {
                newNode = createTestNode(currentGroupNode, getDescriptionAndPresentableName(expression, "specification", currentGroupNode));
              }
              else if ("it".equals(funcName)) {
                newNode = createTestNode(currentGroupNode, getDescriptionAndPresentableName(expression, "unnamed it", currentGroupNode));
              }
              else if ("pending_".equals(funcName)) {
                newNode = createTestNode(currentGroupNode, getDescriptionAndPresentableName(expression, "pending", currentGroupNode));
              }
            }
          }

          if (newNode != null) {
            // The consumer is told about the node before the visitor descends into the call's
            // arguments, so parents are reported before their nested children.
            if (nodeConsumer != null) nodeConsumer.consume(Pair.create(newNode.data.id, expression));

            currentGroupNode.addChild(newNode);
            if (newNode instanceof KiwiGroupNode) {
              groupsStack.push((KiwiGroupNode)newNode);
            }
          }

          // Descending here visits nested calls, such as those inside block arguments, while a new
          // group is on top of the stack, which makes them its children.
          super.visitCallExpression(expression);

          // Pops only the group this call pushed; calls that created no group or a test node leave
          // the stack unchanged.
          if (groupsStack.peek() == newNode) {
            groupsStack.pop();
          }
        }
      });

      return null;
    });
  }

  @Nullable
  private static OCMethod getMethod(Project project, @NotNull String className) {
    final CommonProcessors.FindFirstProcessor<OCMethodSymbol> isStaticProcessor = new CommonProcessors.FindFirstProcessor<OCMethodSymbol>() {
      @Override
      protected boolean accept(OCMethodSymbol symbol) {
        return symbol.isStatic();
      }
    };

    final CommonProcessors.CollectProcessor<OCSymbol> classesProcessor = new CommonProcessors.CollectProcessor<OCSymbol>() {
      @Override
      protected boolean accept(OCSymbol symbol) {
        return symbol instanceof OCClassSymbol;
      }
    };

    // Gathers every top-level class symbol with the given name; each one is tried in turn until a
    // usable method definition is found.
    OCGlobalProjectSymbolsCache.processTopLevelSymbols(project, classesProcessor, className);

    for (OCSymbol symbol : classesProcessor.getResults()) {
      final OCClassSymbol classSymbol = (OCClassSymbol)symbol;
      final OCImplementationSymbol impl = classSymbol.getMainImplementation(project);
      // A class without a main implementation is skipped; later classes may still match.
      if (impl == null) continue;

      // Looks for a static member named buildExampleGroups in the class's main implementation and
      // resolves it to its definition before locating the PSI element.
      impl.processMembers("buildExampleGroups", OCMethodSymbol.class, isStaticProcessor);
      OCMethodSymbol method = isStaticProcessor.getFoundValue();
      method = (method == null) ? null : method.getDefinitionSymbol(project);
      if (method == null) continue;

      PsiElement methodElement = method.locateDefinition(project);
      // Only an OCMethod element is accepted; any other located element makes the search fall
      // through to the next class.
      if (methodElement instanceof OCMethod) {
        return (OCMethod)methodElement;
      }
    }

    return null;
  }

  @NotNull
  private static Couple<String> getDescriptionAndPresentableName(@NotNull OCCallExpression expression,
                                                                 @NotNull String defaultPresentableName,
                                                                 @Nullable KiwiGroupNode parent) {
    String description = null;
    // Takes the first argument typed as a string pointer. A literal gives its unescaped text, any
    // other expression gives its source text with macros, and with no such argument the
    // description stays null.
    for (OCExpression each : expression.getArguments()) {
      if (!each.getResolvedType().isPointerToString()) {
        continue;
      }

      if (each instanceof OCLiteralExpression) {
        description = ((OCLiteralExpression)each).getUnescapedLiteralText();
      }
      else {
        description = each.getTextWithMacros();
      }
      break;
    }

    String presentableName = description;
    if (presentableName == null) {
      presentableName = defaultPresentableName;
      // For example, a parent that already holds two test nodes without a description names the
      // next unnamed it call "unnamed it 3".
      if (parent != null) presentableName += " " + (getUnnamedSpecsCount(parent) + 1);
    }

    return Couple.of(description, presentableName);
  }

  /**
   * Counts only test-node children whose description is null; group nodes are never counted, even
   * unnamed ones.
   */
  public static int getUnnamedSpecsCount(@NotNull KiwiGroupNode node) {
    int result = 0;
    for (Node<OCKiwiTestNodeData> each : node.getChildren()) {
      if (each instanceof KiwiTestNode && each.data.description == null) {
        result++;
      }
    }
    return result;
  }

  @NotNull
  public KiwiGroupNode createGroupNode(@Nullable KiwiGroupNode parent,
                                       @NotNull Couple<String> descriptionAndPresentableName) {
    final OCKiwiTestNodeData data = createNodeData(parent, descriptionAndPresentableName);
    return new KiwiGroupNode(parent, data, mySortTests);
  }

  @NotNull
  public KiwiTestNode createTestNode(@Nullable KiwiGroupNode parent,
                                     @NotNull Couple<String> descriptionAndPresentableName) {
    final OCKiwiTestNodeData data = createNodeData(parent, descriptionAndPresentableName);
    return new KiwiTestNode(parent, data);
  }

  @NotNull
  private OCKiwiTestNodeData createNodeData(@Nullable KiwiGroupNode parent, @NotNull Couple<String> descriptionAndPresentableName) {
    final String description = descriptionAndPresentableName.getFirst();

    StringBuilder builder = new StringBuilder();
    String presentableName = descriptionAndPresentableName.getSecond();
    // The presentable name is stored with special characters turned into escape sequences; the
    // description itself is kept unchanged.
    presentableName = StringUtil.escapeStringCharacters(presentableName.length(), presentableName, null, false, builder).toString();

    final Pair<Couple<String>, String> nameAndID = buildTestNameAndID(description, parent);
    String baseMethodName = nameAndID.getFirst().getFirst();
    String methodName = baseMethodName + nameAndID.getFirst().getSecond();
    String id = nameAndID.getSecond();

    return new OCKiwiTestNodeData(presentableName, methodName, description, baseMethodName, id);
  }

  @NotNull
  private Pair<Couple<String>, String> buildTestNameAndID(@Nullable String description, @Nullable KiwiGroupNode parent) {
    StringBuilder builder = new StringBuilder();

    // A node without a parent gets empty method names and an empty id.
    if (parent == null) return Pair.create(Couple.of("", ""), "");

    String testMethod;
    if (description != null) {
      // Example: "adds two, numbers" is split on spaces and capitalized to "AddsTwo,Numbers", the
      // comma becomes an underscore to give "AddsTwo_Numbers", and the regex then drops every
      // character other than a letter, digit or underscore.
      List<String> wordsDemilitedByWhiteSpace = StringUtil.split(description, " ");
      for (String eachWord : wordsDemilitedByWhiteSpace) {
        builder.append(StringUtil.capitalize(eachWord));
      }
      testMethod = builder.toString();
      testMethod = testMethod.replace(",", "_");
      testMethod = testMethod.replaceAll("[^a-zA-Z0-9_]*", "");
    }
    else {
      testMethod = "";
    }

    // Children of the root skip this step because the root's base name is empty; deeper nodes get
    // "Parent_Child", and a node without a description gets "Parent_".
    final boolean shouldAppendParentInfo = !StringUtil.isEmptyOrSpaces(parent.data.baseMethodName);
    if (shouldAppendParentInfo) {
      builder.setLength(0);
      testMethod = builder.append(parent.data.baseMethodName).append("_").append(testMethod).toString();
    }

    // A name not yet seen reads as 0 from the Trove map. Because the map is shared by the whole
    // model, identical names anywhere in the tree are counted together.
    final int suffixCount = myNameCollisionsMap.get(testMethod);
    myNameCollisionsMap.put(testMethod, suffixCount + 1);

    String testMethodSuffix = "";
    // The id always ends with the count, for example "Calc_AddsTwo_Numbers0" for the first use and
    // "Calc_AddsTwo_Numbers1" for the second.
    String testID = testMethod + suffixCount;

    if (shouldAppendParentInfo) {
      // The method suffix is added only under a named parent and only on a repeat; the second
      // "Calc_AddsTwo_Numbers" becomes "Calc_AddsTwo_Numbers_2", and the second "Calc_" becomes
      // "Calc_2" with no extra underscore.
      if (suffixCount > 0) {
        builder.setLength(0);
        if (!testMethod.endsWith("_")) {
          builder.append("_");
        }
        testMethodSuffix = builder.append(suffixCount + 1).toString();
      }

      builder.setLength(0);
      // Prefixing the parent's id makes each id encode its full path through the named groups.
      testID = builder.append(parent.data.id).append("_").append(testID).toString();
    }


    return Pair.create(Couple.of(testMethod, testMethodSuffix), testID);
  }
}

package com.jetbrains.cidr.lang.symbols;

import com.intellij.psi.tree.IElementType;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MostlySingularMultiMap;
import com.jetbrains.cidr.lang.parser.OCElementTypes;
import com.jetbrains.cidr.lang.parser.OCTokenTypes;
import com.jetbrains.cidr.lang.symbols.objc.OCClassSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCClassSymbolImpl;
import com.jetbrains.cidr.lang.symbols.objc.OCGenericParameterSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCGenericParameterSymbolImpl;
import com.jetbrains.cidr.lang.symbols.objc.OCImplementationSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCInstanceVariableSymbolImpl;
import com.jetbrains.cidr.lang.symbols.objc.OCInterfaceSymbolImpl;
import com.jetbrains.cidr.lang.symbols.objc.OCMemberSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCPropertySymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCPropertySymbolImpl;
import com.jetbrains.cidr.lang.symbols.objc.OCProtocolSymbolImpl;
import com.jetbrains.cidr.lang.symbols.objc.OCSynthesizeSymbol;
import com.jetbrains.cidr.lang.symbols.symtable.OCNamesInterner;
import com.jetbrains.cidr.lang.types.OCIdType;
import com.jetbrains.cidr.lang.types.OCReferenceType;
import com.jetbrains.cidr.lang.types.OCType;
import com.jetbrains.cidr.lang.types.OCTypeBuilder;
import com.jetbrains.cidr.lang.types.OCUnknownType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCBuilderDriver<T> extends BuilderDriverBase<T> {
  private final boolean myHasClassPropertyFeature;
  protected boolean myAssumeNonNullOn = false;

  public void processClassDeclaration(@NotNull T classNode, @NotNull Processor<OCSymbol> builder, @Nullable IElementType predefClassType) {
    IElementType classType = type(classNode);

    String name = null;
    String category = null;
    T superClassRef = null;
    long nameOffset = -1;
    final Set<T> assumeNonNullNodes = new HashSet<>();
    final List<T> optionalMethodNodes = new ArrayList<>();
    final List<T> requiredMethodNodes = new ArrayList<>();
    final List<T> optionalPropertyNodes = new ArrayList<>();
    final List<T> requiredPropertyNodes = new ArrayList<>();
    final List<T> synthesizeNodes = new ArrayList<>();
    List<T> genericParameterNodes = new ArrayList<>();
    List<String> attList = Collections.emptyList();
    T ivarsNode = null;
    List<String> protocolNames = Collections.emptyList();

    boolean isOptional = false;
    for (T child : getChildren(classNode)) {
      final IElementType tt = type(child);

      if (tt == OCTokenTypes.IDENTIFIER) {
        final String id = nodeText(child);
        // Only the first IDENTIFIER directly under the class node is the class name; a second one
        // ends the whole child scan, so anything after it is not collected.
        if (name == null) {
          name = id;
          nameOffset = OCSymbolOffsetUtil.getComplexOffset(nodeStructure, child);
          continue;
        }
        break;

      }
      if (tt == OCElementTypes.CATEGORY_NAME) {
        // A category node with no identifier still yields "" rather than null, which separates an
        // unnamed category (class extension) from no category at all.
        category = "";
        for (T grChild : getChildren(child)) {
          if (type(grChild) == OCTokenTypes.IDENTIFIER) {
            category = nodeText(grChild);
          }
        }
      }
      else if (tt == OCElementTypes.OBJC_KEYWORD) {
        // @optional and @required switch the mode for every method and property that follows until
        // the next switch; the mode starts as required.
        for (T grChild : getChildren(child)) {
          if (type(grChild) == OCTokenTypes.OPTIONAL_KEYWORD) {
            isOptional = true;
          } else if (type(grChild) == OCTokenTypes.REQUIRED_KEYWORD) {
            isOptional = false;
          }
        }
      }
      else if (tt == OCElementTypes.SYNTHESIZED_PROPERTIES_LIST) {
        synthesizeNodes.add(child);
      }
      else if (tt == OCElementTypes.METHOD) {
        // Membership in this set is checked later by node identity, so each method or property
        // records whether assume-nonnull was on when it was reached in the scan.
        if (myAssumeNonNullOn) assumeNonNullNodes.add(child);
        if (isOptional) {
          optionalMethodNodes.add(child);
        }
        else {
          requiredMethodNodes.add(child);
        }
      }
      else if (tt == OCElementTypes.PROPERTY) {
        if (myAssumeNonNullOn) assumeNonNullNodes.add(child);
        if (isOptional) {
          optionalPropertyNodes.add(child);
        }
        else {
          requiredPropertyNodes.add(child);
        }
      }
      else if (tt == OCElementTypes.INSTANCE_VARIABLES_LIST) {
        ivarsNode = child;
      }
      else if (tt == OCElementTypes.SUPER_CLASS_REF) {
        // Only the first reference under the superclass node is used; an empty reference list
        // leaves superClassRef null.
        List<T> superRefs = collectReferences(child);
        if (superRefs.size() > 0) {
          superClassRef = superRefs.get(0);
        }
      }
      else if (tt == OCElementTypes.ATTRIBUTES) {
        // attList starts as an immutable empty list; the first ATTRIBUTES child replaces it, and
        // only later ones append to the list processAttributeList returned, so that list must be
        // mutable.
        if (attList.isEmpty()) {
          attList = processAttributeList(child);
        }
        else {
          attList.addAll(processAttributeList(child));
        }
      }
      else if (tt == OCElementTypes.PROTOCOL_LIST) {
        // A later protocol list replaces an earlier one rather than merging with it.
        protocolNames = collectReferenceNames(child);
      }
      else if (OCElementTypes.CPP_DECLARATIONS.contains(tt)) {
        // C/C++ declarations inside the class body are emitted straight to the builder as
        // top-level functions or globals, not as class members.
        final DeclarationContext<T> context = new DeclarationContext<>(
          tt == OCElementTypes.FUNCTION_DEFINITION ? OCSymbolKind.FUNCTION_DECLARATION : OCSymbolKind.GLOBAL_VARIABLE
        );
        context.setAssumeNonNull(myAssumeNonNullOn);
        processDeclaration(child, builder, context);
      }
      else if (tt == OCElementTypes.GENERIC_PARAMETERS_LIST) {
        genericParameterNodes = collectGenericParameters(child);
      }
      else {
        processDefines(child);
      }
    }
    // Without a name nothing is built and every collected node is dropped, but C/C++ declarations
    // met in the scan have already been sent to the builder.
    if (name != null) {
      final MostlySingularMultiMap<String, OCMemberSymbol> members = new MostlySingularMultiMap<>();
      // The list is given to the class constructor before it is filled, so the same instance must
      // be filled afterwards; the shared empty list is used only when there are no generic
      // parameter nodes.
      final List<OCGenericParameterSymbol> genericParameters = genericParameterNodes.isEmpty() ? ContainerUtil.emptyList() : new ArrayList<>();

      final OCClassSymbolImpl klass;
      if (classType == OCElementTypes.INTERFACE) {
        klass = new OCInterfaceSymbolImpl(myVirtualFile, nameOffset, name, attList, category, members, protocolNames, null, genericParameters);
      }
      else if (classType == OCElementTypes.IMPLEMENTATION) {
        klass = new OCImplementationSymbol(myVirtualFile, nameOffset, name, attList, category, members, null);
      }
      else if (classType == OCElementTypes.PROTOCOL) {
        klass = new OCProtocolSymbolImpl(myVirtualFile, nameOffset, name, attList, category, members, protocolNames, null);
      }
      else if (classType == OCElementTypes.CLASS_PREDEF) {
        if (predefClassType == OCTokenTypes.PROTOCOL_KEYWORD) {
          // A forward declaration gets null members and no category or protocols; only a protocol
          // keyword turns it into a protocol, and anything else becomes an interface.
          klass = new OCProtocolSymbolImpl(myVirtualFile, nameOffset, name, attList, null, null, Collections.emptyList(), null);
        } else {
          klass = new OCInterfaceSymbolImpl(myVirtualFile, nameOffset, name, attList, null, null, Collections.emptyList(), null, genericParameters);
        }
      }
      else {
        throw new AssertionError("Unknown class kind");
      }

      // The superclass and generic parameters are resolved before members, since members' types
      // may refer to the class as their context.
      processSuperClassRef(superClassRef, klass);
      for (T genericParameterNode : genericParameterNodes) {
        processGenericParameter(genericParameterNode, genericParameters, klass);
      }
      // The list is shrunk to its final size once, because it lives on in the class symbol.
      if (genericParameters instanceof ArrayList) {
        ((ArrayList) genericParameters).trimToSize();
      }

      // Members go in as required methods, optional methods, required properties, optional
      // properties, synthesizes, then ivars; the multimap keeps insertion order per name.
      for (T methodNode : requiredMethodNodes) {
        processMethod(methodNode, members, klass, false, assumeNonNullNodes.contains(methodNode));
      }

      for (T methodNode : optionalMethodNodes) {
        processMethod(methodNode, members, klass, true, assumeNonNullNodes.contains(methodNode));
      }

      for (T propertyNode : requiredPropertyNodes) {
        processProperty(propertyNode, members, klass, classType, false, assumeNonNullNodes.contains(propertyNode));
      }

      for (T propertyNode : optionalPropertyNodes) {
        processProperty(propertyNode, members, klass, classType, true, assumeNonNullNodes.contains(propertyNode));
      }

      for (T synthesizeNode : synthesizeNodes) {
        processSynthesizedProperties(synthesizeNode, members, klass);
      }

      if (ivarsNode != null) {
        handleInstanceVariables(ivarsNode, members, klass, builder);
      }

      // The class is handed to the builder only after its members map is complete.
      builder.process(klass);
    }
  }

  private void processSuperClassRef(@Nullable T superClassRef, @NotNull final OCClassSymbolImpl klass) {
    if (superClassRef != null) {
      final DeclarationContext<T> declarationContext = createDeclarationContext(withQualifiedNameOrNull(klass));
      OCTypeBuilder typeBuilder = createTypeBuilder(declarationContext);
      processReference(superClassRef, typeBuilder, builder, declarationContext);
      OCType result = typeBuilder.getResult(false);

      if (result instanceof OCReferenceType) {
        klass.setSuperType(((OCReferenceType)result));
      } else {
        // When the reference does not resolve to a reference type, the trimmed source text is used
        // as the superclass name.
        final String className = nodeText(superClassRef).trim();
        klass.setSuperType(OCReferenceType.fromText(className));
      }
    } else {
      // A class with no superclass still gets a super type, built from an empty name, never null.
      klass.setSuperType(OCReferenceType.fromText(""));
    }
  }

  public void processGenericParameter(@NotNull T genericParameterNode, @NotNull List<OCGenericParameterSymbol> members, @NotNull OCClassSymbol parent) {
    final DeclarationContext<T> context = new DeclarationContext<>(null, parent, null, null, null, myAssumeNonNullOn);
    OCGenericParameterSymbol symbol = processGenericParameter(genericParameterNode, context);

    if (symbol != null) {
      members.add(symbol);
    }
  }

  @Nullable
  public OCGenericParameterSymbol processGenericParameter(@NotNull T genericParameterNode, @NotNull DeclarationContext<T> context) {
    OCGenericParameterSymbol.Covariance covariance = OCGenericParameterSymbol.Covariance.INVARIANT;
    OCType constraintType = null;
    String name = null;
    long offset = -1;
    for (T child : getChildren(genericParameterNode)) {
      final IElementType tt = type(child);

      if (tt == OCTokenTypes.COVARIANT_KEYWORD) {
        covariance = OCGenericParameterSymbol.Covariance.COVARIANT;
      }
      else if (tt == OCTokenTypes.CONTRAVARIANT_KEYWORD) {
        covariance = OCGenericParameterSymbol.Covariance.CONTRAVARIANT;
      }
      else if (tt == OCElementTypes.TYPE_ELEMENT) {
        final OCTypeBuilder innerBuilder = createTypeBuilder(context);
        constraintType = processTypeElement(child, innerBuilder, builder, context);
      }
      else if (tt == OCTokenTypes.IDENTIFIER) {
        name = nodeText(child);
        offset = getComplexOffsetFromNode(genericParameterNode);
      }
    }

    // A parameter with no identifier is skipped; the offset is taken from the whole parameter
    // node, not from the identifier.
    if (name == null || offset == -1) {
      return null;
    }

    // A parameter with no explicit bound is bounded by id, for example a bare `T` in `<T>`.
    if (constraintType == null) {
      constraintType = OCIdType.pointerToID();
    }

    return new OCGenericParameterSymbolImpl(myVirtualFile, offset, name, Collections.emptyList(), covariance, constraintType);
  }

  private void processSynthesizedProperties(@NotNull T propertyNode, @NotNull MostlySingularMultiMap<String, OCMemberSymbol> members, @NotNull OCClassSymbol parent) {
    boolean isSynthesize = false;
    boolean isClass = false;

    for (T child : getChildren(propertyNode)) {
      IElementType tt = type(child);
      if (tt == OCElementTypes.PROPERTY_ATTRIBUTES_LIST) {
        for (T attr : getChildren(child)) {
          if (type(attr) == OCElementTypes.PROPERTY_ATTRIBUTE) {
            for (T attrKid : getChildren(attr)) {
              if (type(attrKid) == OCTokenTypes.IDENTIFIER) {
                final OCPropertySymbol.PropertyAttribute attribute = OCPropertySymbolImpl.parseAttribute(nodeText(attrKid));
                // The class attribute is recorded only when the class-property feature is off.
                if (!myHasClassPropertyFeature && attribute == OCPropertySymbol.PropertyAttribute.CLASS) {
                  isClass = true;
                }
              }
            }
          }
        }
      }
      else if (tt == OCElementTypes.OBJC_KEYWORD) {
        // A list is treated as @synthesize only if that keyword appears; otherwise the entries are
        // treated as @dynamic-style entries and no ivars are made.
        for (T grChild : getChildren(child)) {
          if (type(grChild) == OCTokenTypes.SYNTHESIZE_KEYWORD) {
            isSynthesize = true;
          }
        }
      }
      else if (tt == OCElementTypes.SYNTHESIZED_PROPERTY) {
        T prop = null;
        T ivar = null;
        for (T grChild : getChildren(child)) {
          // The first reference is the property and the second, if any, the ivar; in `@synthesize
          // foo = _foo;` prop is foo and ivar is _foo.
          if (type(grChild) == OCElementTypes.REFERENCE_ELEMENT) {
            if (prop == null) {
              prop = grChild;
            }
            else {
              ivar = grChild;
            }
          }
        }
        if (prop == null) throw new AssertionError("Property node is null");
        // Without `= ivar` the ivar has the property's name, and the synthesize symbol then stores
        // null as its ivar name.
        if (ivar == null) {
          ivar = prop;
        }
        final String propName = OCNamesInterner.intern(nodeText(prop));
        final String ivarName = nodeText(ivar);
        members.add(
          propName,
          new OCSynthesizeSymbol(
            parent.getContainingFile(),
            getComplexOffsetFromNode(child),
            propName,
            Collections.emptyList(),
            parent,
            isSynthesize,
            isClass,
            ivar != prop ? ivarName : null
          )
        );
        if (isSynthesize) {
          // The implicit ivar is private and of unknown type, and it is linked back to its
          // property by name.
          members.add(
            ivarName,
            new OCInstanceVariableSymbolImpl(
              parent.getContainingFile(),
              getComplexOffsetFromNode(ivar),
              ivarName,
              Collections.emptyList(),
              parent,
              OCUnknownType.INSTANCE,
              OCVisibility.PRIVATE,
              propName
            )
          );
        }
      }
    }
  }

  @NotNull
  private List<T> collectReferences(@NotNull T listNode) {
    List<T> answer = null;

    for (T child : getChildren(listNode)) {
      if (type(child) == OCElementTypes.REFERENCE_ELEMENT) {
        if (answer == null) {
          answer = new ArrayList<>();
        }
        answer.add(child);
      }
    }

    // The shared empty list is returned when nothing matches, so callers must not modify the
    // result.
    return answer != null ? answer : Collections.emptyList();
  }

  @NotNull
  private List<String> collectReferenceNames(@NotNull T protocolListNode) {
    return ContainerUtil.map(collectReferences(protocolListNode), t -> OCNamesInterner.intern(nodeText(t).trim()));
  }

  @NotNull
  private List<T> collectGenericParameters(@NotNull T genericParametersListNode) {
    List<T> answer = null;

    for (T child : getChildren(genericParametersListNode)) {
      if (type(child) == OCElementTypes.GENERIC_PARAMETER) {
        if (answer == null) {
          answer = new ArrayList<>();
        }
        answer.add(child);
      }
    }

    return answer != null ? answer : Collections.emptyList();
  }

  public void processProperty(@NotNull T propertyNode, @NotNull MostlySingularMultiMap<String, OCMemberSymbol> members, @NotNull OCClassSymbol parent,
                              @NotNull IElementType classType, boolean isOptional, boolean assumeNonNull) {
    final EnumSet<OCPropertySymbol.FlagAttribute> attributes = EnumSet.noneOf(OCPropertySymbol.FlagAttribute.class);
    final EnumMap<OCPropertySymbol.ValueAttribute, String> stringAttributes = new EnumMap<>(OCPropertySymbol.ValueAttribute.class);

    for (T child : getChildren(propertyNode)) {
      final IElementType elementType = type(child);
      if (elementType == OCElementTypes.PROPERTY_ATTRIBUTES_LIST) {
        for (T attr : getChildren(child)) {
          if (type(attr) == OCElementTypes.PROPERTY_ATTRIBUTE) {
            processPropertyAttribute(attr, attributes, stringAttributes);
          }
        }
      }
      else if (elementType == OCElementTypes.DECLARATION || elementType == OCElementTypes.FUNCTION_DECLARATION) {
        // One property declaration can list several declarators, as in `@property int a, b;`, and
        // each one becomes its own property symbol.
        processDeclaration(child, symbol -> {
          if (symbol instanceof OCDeclaratorSymbol) {
            final String name = ((OCDeclaratorSymbol)symbol).getName();
            final long complexOffset = symbol.getComplexOffset();
            final OCVisibility visibility;
            final OCType type;
            // A function declarator comes from a block or function-pointer property; its return
            // type is stored as the property type.
            if (symbol instanceof OCVarSymbol) {
              type = ((OCVarSymbol)symbol).getTypeObject();
              visibility = ((OCVarSymbol)symbol).getVisibility();
            }
            else if (symbol instanceof OCFunctionDeclaratorSymbol) {
              type = ((OCFunctionDeclaratorSymbol)symbol).getReturnType();
              visibility = ((OCFunctionDeclaratorSymbol)symbol).getVisibility();
            }
            else {
              throw new AssertionError("unexpected property symbol");
            }

            members.add(
              name,
              new OCPropertySymbolImpl(
                parent.getContainingFile(), complexOffset,
                name, symbol.getAttributes(),
                parent, isOptional, type, visibility,
                stringAttributes,
                attributes,
                classType == OCElementTypes.IMPLEMENTATION)
            );
          }
          // Returning true keeps processDeclaration going through the remaining declarators.
          return true;
        }, new DeclarationContext<T>(null, null, withQualifiedNameOrNull(parent), null, null, assumeNonNull));
      }
    }
  }
}

/*
 * Represents one entry in a test scope (a suite, a test, a whole file, a raw pattern or a virtual
 * path) for the C/C++ test tooling. Most queries go to an AbstractPropertiesGenerator that a
 * factory builds from the element during construction; the default generator joins the suite and
 * test names with '/'. Static factories return anonymous subclasses that override the pattern,
 * configuration name or PSI element. Equality, hashing, ordering and toString all derive from
 * getPattern. A Kryo serializer persists only the caching variant, behind an int watermark, and
 * reads it back against a PsiFile as an element that finds its PSI lazily.
 */
package com.jetbrains.cidr.execution.testing;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.Function;
import com.intellij.util.SofterReference;
import com.jetbrains.cidr.CidrBundle;
import com.jetbrains.cidr.lang.OCTestFrameworks;
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContextUtil;
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.symbols.OCQualifiedName;
import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.OCSymbolHolderVirtualPsiElement;
import com.jetbrains.cidr.lang.symbols.OCSymbolKind;
import com.jetbrains.cidr.lang.symbols.OCSymbolOffsetUtil;
import com.jetbrains.cidr.lang.symbols.OCSymbolReference;

import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CidrTestScopeElementImpl implements CidrTestScopeElement, Comparable<CidrTestScopeElement> {
  /**
   * Both names are stored after StringUtil.nullize(..., true), so empty or blank names become null
   * and the null checks below treat them as absent.
   */
  @Nullable protected final String mySuiteName;
  @Nullable protected final String myTestName;
  /**
   * Null only when the constructor got a null factory, as the no-arg constructor passes; every
   * method guarded by checkDelegateNotNull then throws "Not defined" unless a subclass overrides
   * it.
   */
  @Nullable protected final AbstractPropertiesGenerator myDelegate;
  /**
   * Returned by getSortIndex for elements that carry no source position; the caching variant
   * returns its stored offset instead.
   */
  public static final long DEFAULT_TEST_ORDER = -1L;

  public static class DefaultPropertiesGenerator extends AbstractPropertiesGenerator {
    /**
     * Reads the owner's name fields directly and calls back into the owner, so one generator
     * serves exactly one owner.
     */
    protected CidrTestScopeElementImpl myOwner;

    public DefaultPropertiesGenerator(CidrTestScopeElementImpl owner) {
      myOwner = owner;
    }

    @Override
    public boolean isTest() {
      return myOwner.myTestName != null;
    }

    @Override
    public boolean isPatternLike() {
      return false;
    }

    @NotNull
    @Override
    public String getTestPath() {
      // Virtual path holders override getTestPath without consulting the delegate, so this returns
      // the stored virtual path and does not recurse back here.
      if (myOwner.isVirtualPathHolder()) {
        return myOwner.getTestPath();
      }
      // Suite "S" and test "t" give "S/t"; suite alone gives "S"; test alone gives "t"; neither
      // gives "".
      StringBuilder testName = new StringBuilder();
      if (myOwner.mySuiteName != null) {
        testName.append(myOwner.mySuiteName);
      }
      if (myOwner.myTestName != null) {
        if (testName.length() != 0) {
          testName.append('/');
        }
        testName.append(myOwner.myTestName);
      }
      return testName.toString();
    }

    @NotNull
    @Override
    public String getPattern() {
      return getTestPath();
    }

    @NotNull
    @Override
    public String getConfigurationName() {
      // The test name wins; otherwise the last '/'-separated segment of the suite name is used, so
      // suite "a/b/S" gives "S", and an element with no names gives "".
      if (myOwner.myTestName != null) {
        return myOwner.myTestName;
      }
      if (myOwner.mySuiteName != null) {
        int index = myOwner.mySuiteName.lastIndexOf('/');
        return index < 0 ? myOwner.mySuiteName : myOwner.mySuiteName.substring(index + 1);
      }
      return "";
    }
  }

  @Nullable
  @Override
  public String getSuiteName() {
    return mySuiteName;
  }

  @Nullable
  @Override
  public String getTestName() {
    return myTestName;
  }

  @Override
  public boolean isTest() {
    // Throws "Not defined" when there is no delegate, as for the file and pattern elements created
    // below.
    checkDelegateNotNull();
    return myDelegate.isTest();
  }

  @Override
  public boolean isPatternLike() {
    checkDelegateNotNull();
    return myDelegate.isPatternLike();
  }

  /**
   * Overridden to true only by the virtual test path element; getTestPath and the default
   * generator branch on it.
   */
  public boolean isVirtualPathHolder() {
    return false;
  }

  protected CidrTestScopeElementImpl(@Nullable String suiteName, @Nullable String testName) {
    this(suiteName, testName, (owner) -> new DefaultPropertiesGenerator(owner));
  }

  protected CidrTestScopeElementImpl(@Nullable String suiteName,
                                     @Nullable String testName,
                                     @Nullable Function<CidrTestScopeElementImpl, AbstractPropertiesGenerator> factory) {
    mySuiteName = StringUtil.nullize(suiteName, true);
    myTestName = StringUtil.nullize(testName, true);
    // The names are assigned before the factory runs, so a generator reading them during
    // construction sees the normalized values.
    myDelegate = factory == null ? null : factory.fun(this);
  }

  public CidrTestScopeElementImpl() {
    this(null, null, null);
  }

  @NotNull
  @Override
  public PsiElement getElement() {
    // The base class has no PSI element or id; only the subclasses built by the factories below
    // supply them, and calling these on a plain instance throws.
    throwNotDefined();
    return null;
  }

  @Nullable
  @Override
  public String getId() {
    throwNotDefined();
    return null;
  }

  @Override
  public long getSortIndex() {
    return DEFAULT_TEST_ORDER;
  }

  @Contract(" -> fail")
  private static void throwNotDefined() {
    throw new RuntimeException("Not defined");
  }

  @NotNull
  @Override
  public String getTestPath() {
    // A virtual holder must supply its own path, so reaching the base computation for one fails
    // instead of building a path from null names.
    if (isVirtualPathHolder()) {
      throwNotDefined();
    }
    checkDelegateNotNull();
    return myDelegate.getTestPath();
  }

  @NotNull
  @Override
  public String getPattern() {
    checkDelegateNotNull();
    return myDelegate.getPattern();
  }

  @Nullable
  @Override
  public String getConfigurationName() {
    checkDelegateNotNull();
    return myDelegate.getConfigurationName();
  }

  private void checkDelegateNotNull() {
    if (myDelegate == null) throwNotDefined();
  }

  @NotNull
  @Override
  public String toString() {
    // Goes through getPattern, so toString throws for an instance with no delegate that does not
    // override getPattern.
    return getPattern();
  }

  @Contract(value = "null -> false", pure = true)
  @Override
  public boolean equals(@Nullable Object o) {
    if (this == o) return true;
    // Any CidrTestScopeElement with the same pattern is equal, whatever its kind; hashCode uses
    // the same pattern so the two stay consistent.
    if (!(o instanceof CidrTestScopeElement)) return false;

    return getPattern().equals(((CidrTestScopeElement)o).getPattern());
  }

  @Override
  public int hashCode() {
    return getPattern().hashCode();
  }

  @Override
  public int compareTo(CidrTestScopeElement o) {
    // The false argument makes the comparison case-sensitive, so "B" and "a" are ordered by
    // character value rather than alphabetically.
    return StringUtil.compare(getPattern(), o.getPattern(), false);
  }

  @NotNull
  public static String createPathFromParts(Collection<String> prefix) {
    return createPathFromParts(ArrayUtilRt.toStringArray(prefix));
  }

  @NotNull
  public static String createPathFromParts(@NotNull String ... prefix) {
    var path = new StringBuilder();
    for (String part : prefix) {
      // The separator is added only after a non-empty prefix, so ("a", "b") gives "a/b" and ("",
      // "x") gives "x".
      if (path.length() != 0) {
        path.append('/');
      }
      path.append(part);
    }
    return path.toString();
  }

  @NotNull
  @Contract(pure = true)
  public static List<String> splitPath(@NotNull String pathWithoutProtocolPrefix) {
    return StringUtil.split(pathWithoutProtocolPrefix, SEPARATOR);
  }

  @NotNull
  @Contract(pure = true)
  public static CidrTestScopeElement createTestScopeElementForFile(@NotNull PsiFile file,
                                                                   @NotNull Supplier<String> patternForFile) {

    // Has no delegate, so isTest and getTestPath throw; the pattern supplier is called on every
    // getPattern, including each equals, hashCode and compareTo.
    return new CidrTestScopeElementImpl() {
      @Override
      public boolean isPatternLike() {
        return true;
      }

      @NotNull
      @Override
      public String getConfigurationName() {
        return CidrBundle.message("test.defaultName.allTestsIn", file.getName());
      }

      @NotNull
      @Override
      public String getPattern() {
        // A null pattern from the supplier becomes "".
        return StringUtil.notNullize(patternForFile.get());
      }

      @NotNull
      @Override
      public PsiElement getElement() {
        return file;
      }
    };
  }

  @NotNull
  @Contract(pure = true)
  public static CidrTestScopeElement createTestScopeElementForSuiteAndTest(@Nullable String suiteName,
                                                                           @Nullable String testName,
                                                                           @NotNull Function<CidrTestScopeElementImpl, AbstractPropertiesGenerator> generator) {
    return new CidrTestScopeElementImpl(suiteName, testName, generator);
  }

  @NotNull
  @Contract(pure = true)
  public static CidrTestScopeElement createTestScopeElementForVirtualTestPath(@NotNull String virtualTestPath,
                                                                              @NotNull String configurationName,
                                                                              @NotNull Supplier<? extends PsiElement> realElement,
                                                                              @Nullable Function<CidrTestScopeElementImpl, AbstractPropertiesGenerator> factory
  ) {
    // Both names are null, so with the default generator isTest is false and getPattern reaches
    // the generator's getTestPath, which calls back to the override below and yields the virtual
    // path.
    return new CidrTestScopeElementImpl(null, null, factory) {
      @Override
      public boolean isPatternLike() {
        return true;
      }

      @NotNull
      @Override
      public String getConfigurationName() {
        return configurationName;
      }

      @NotNull
      @Override
      public String getTestPath() {
        return virtualTestPath;
      }

      @Override
      public boolean isVirtualPathHolder() {
        return true;
      }

      @NotNull
      @Override
      public PsiElement getElement() {
        return realElement.get();
      }
    };
  }

  @NotNull
  @Contract("_ -> new")
  public static CidrTestWithScopeElementsFramework.CidrTestScopeSerializer<CidrTestScopeElement> getTestSerializer(Function<CidrTestScopeElementImpl, AbstractPropertiesGenerator> generator) {
    return new CidrTestWithScopeElementsSerializer(generator);
  }

  public static class CidrTestWithScopeElementsSerializer implements CidrTestWithScopeElementsFramework.CidrTestScopeSerializer<CidrTestScopeElement> {
    Function<CidrTestScopeElementImpl, AbstractPropertiesGenerator> myGenerator;

    public CidrTestWithScopeElementsSerializer() {
      myGenerator = null;
    }

    public CidrTestWithScopeElementsSerializer(@NotNull Function<CidrTestScopeElementImpl, AbstractPropertiesGenerator> generator) {
      myGenerator = generator;
    }

    public void setGenerator(@NotNull Function<CidrTestScopeElementImpl, AbstractPropertiesGenerator> generator) {
      myGenerator = generator;
    }

    /**
     * Every element other than the caching variant is written as this marker alone; read returns
     * null for any marker except TEST_WITH_SCOPE_ELEMENTS_SERIALIZER.
     */
    private static final int SKIP_WATERMARK = -1;
    private static final int TEST_WITH_SCOPE_ELEMENTS_SERIALIZER = 0;

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull CidrTestScopeElement testScope) {
      if (testScope instanceof CidrTestScopeElementWithSerializerImpl) {
        output.writeInt(TEST_WITH_SCOPE_ELEMENTS_SERIALIZER);
        ((CidrTestScopeElementWithSerializerImpl)testScope).write(output);
        return;
      }
      output.writeInt(SKIP_WATERMARK);
    }

    @Override
    @Nullable
    public CidrTestScopeElement read(@NotNull Kryo kryo, @NotNull Input input, @NotNull PsiFile psiFileWithTest) {
      int watermark = input.readInt();
      if (watermark == TEST_WITH_SCOPE_ELEMENTS_SERIALIZER) {
        // getGenerator asserts a generator is set, so an instance built with the no-arg
        // constructor needs setGenerator before reading.
        return CidrTestScopeElementImpl.CidrTestScopeElementWithSerializerImpl.read(input, psiFileWithTest, getGenerator());
      }
      return null;
    }

    @NotNull
    @Contract(pure = true)
    public Function<CidrTestScopeElementImpl, AbstractPropertiesGenerator> getGenerator() {
      assert myGenerator != null;
      return myGenerator;
    }
  }

  private static abstract class CidrTestScopeElementWithSerializerImpl extends CidrTestScopeElementImpl {
    CidrTestScopeElementWithSerializerImpl(@Nullable String suiteName,
                                           @Nullable String testName,
                                           @NotNull Function<CidrTestScopeElementImpl, CidrTestScopeElementImpl.AbstractPropertiesGenerator> generator) {
      super(suiteName, testName, generator);
    }

    public abstract void write(@NotNull Output output);

    @NotNull
    public static CidrTestScopeElement read(@NotNull Input input,
                                            @NotNull PsiFile psiFileWithTest,
                                            @NotNull Function<CidrTestScopeElementImpl, CidrTestScopeElementImpl.AbstractPropertiesGenerator> generator) {
      // The read order must match the write order in the caching element: test name, suite name,
      // offset, body id, then kind name.
      String testName = input.readString();
      String suiteName = input.readString();
      long offsetAsNaturalOrder = input.readLong();
      String uniqueTestBodyElementId = input.readString();
      String name = input.readString();
      // An empty or null kind name reads back as no kind; a name that is not an OCSymbolKind
      // constant makes valueOf throw IllegalArgumentException.
      OCSymbolKind kind = StringUtil.isEmpty(name) ? null : OCSymbolKind.valueOf(name);
      return createTestScopeElementForCaching(testName, suiteName, offsetAsNaturalOrder, uniqueTestBodyElementId, psiFileWithTest, kind, generator);
    }
  }

  public abstract static class AbstractPropertiesGenerator implements CidrTestScopeElement {
    @NotNull
    @Override
    public PsiElement getElement() {
      throwNotDefined();
      return null;
    }

    @Nullable
    @Override
    public String getId() {
      throwNotDefined();
      return null;
    }

    @Nullable
    @Override
    public String getSuiteName() {
      throwNotDefined();
      return null;
    }

    @Nullable
    @Override
    public String getTestName() {
      throwNotDefined();
      return null;
    }
  }

  @Contract(pure = true)
  @NotNull
  public static CidrTestScopeElement createTestScopeElementForCaching(@Nullable String testName,
                                                                      @Nullable String suiteName,
                                                                      long offsetAsNaturalOrder,
                                                                      @Nullable String uniqueTestBodyElementId,
                                                                      @NotNull PsiFile pfile,
                                                                      @Nullable OCSymbolKind kind,
                                                                      @NotNull Function<CidrTestScopeElementImpl, CidrTestScopeElementImpl.AbstractPropertiesGenerator> generator) {
    // The file and project are captured now so getElement can find the current PSI file again
    // after the original one becomes stale.
    VirtualFile virtualFile = pfile.getVirtualFile();
    Project project = pfile.getProject();

    return new CidrTestScopeElementWithSerializerImpl(suiteName, testName, generator) {
      @Nullable
      SofterReference<PsiElement> myPsiElement;

      @Override
      public void write(@NotNull Output output) {
        output.writeString(testName);
        output.writeString(suiteName);
        output.writeLong(offsetAsNaturalOrder);
        output.writeString(uniqueTestBodyElementId);
        output.writeString(kind == null ? null : kind.toString());
      }

      @Override
      public long getSortIndex() {
        return offsetAsNaturalOrder;
      }

      @NotNull
      @Override
      public PsiElement getElement() {
        // Lookup order is the cached valid element, then a symbol search by body id when this
        // thread may wait, then the leaf at the stored offset, and finally the whole file.
        if (myPsiElement != null) {
          PsiElement element = myPsiElement.get();
          if (element != null && element.isValid()) return element;
          myPsiElement = null;
        }
        PsiFile psiFile = PsiManager.getInstance(project).findFile(virtualFile);
        // Logs a failed assertion if the file cannot be found, then goes on and would fail on the
        // next call to psiFile.
        CidrTestLog.LOG.assertTrue(psiFile != null);
        if (OCTestFrameworks.canWaitInThisThread()) {
          PsiElement element = getElementSlow(psiFile);
          if (element != null) {
            CidrTestListUpdater.log("Moved element was found");
            myPsiElement = new SofterReference<>(element);
            return element;
          }
        }
        // The stored natural-order offset is turned back into a text offset; elements found this
        // way are not cached, so each call repeats the lookup.
        PsiElement element = psiFile.findElementAt(OCSymbolOffsetUtil.getTextOffset(offsetAsNaturalOrder));
        if (element != null) {
          CidrTestListUpdater.log("Element from position");
          return element;
        }
        CidrTestListUpdater.log("File as element");
        return psiFile;
      }

      @Nullable
      private PsiElement getElementSlow(@NotNull PsiFile psiFile) {
        // The search is possible only in an OCFile and only when a body id was recorded.
        if (!(psiFile instanceof OCFile) || uniqueTestBodyElementId == null) return null;
        var bodyRef = OCSymbolReference.getDummyGlobalReference(OCQualifiedName.parse(uniqueTestBodyElementId));
        OCFile source = (OCFile)psiFile;
        // When the file needs an inclusion root, resolution runs in its associated file so the
        // body symbol is resolved in that file's context.
        if (OCInclusionContextUtil.isNeedToFindRoot(psiFile)) {
          OCFile realSource = ((OCFile)psiFile).getAssociatedFile();
          if (realSource != null) {
            source = realSource;
          }
        }
        List<OCSymbol> symbols = bodyRef.resolveToSymbols(OCResolveContext.forPsi(source));
        OCSymbol preDeclaration = null;

        // Returns the first resolved symbol whose kind matches the stored kind, and remembers the
        // first function predeclaration to try its definition if nothing matches directly.
        for (OCSymbol symbol : symbols) {
          PsiElement element = extractElement(symbol);
          if (element != null) return element;
          if (preDeclaration == null && symbol.getKind() == OCSymbolKind.FUNCTION_PREDECLARATION) {
            preDeclaration = symbol;
          }
        }
        if (preDeclaration != null) {
          PsiElement element = extractElement(preDeclaration.getDefinitionSymbol(source.getProject()));
          if (element != null) return element;
        }
        return null;
      }

      @Nullable
      @Override
      public String getId() {
        return uniqueTestBodyElementId;
      }

      @Nullable
      @Contract("null -> null")
      private PsiElement extractElement(@Nullable OCSymbol symbol) {
        // Symbols of any other kind are rejected, so a matching name with a different kind does
        // not count as the moved test.
        if (symbol != null && symbol.getKind() == kind) {
          return OCSymbolHolderVirtualPsiElement.create(symbol, project);
        }
        return null;
      }
    };
  }

  @Contract(pure = true)
  @NotNull
  public static CidrTestScopeElement createTestScopeWithPatternAndConfigurationName(@NotNull String configurationName,
                                                                                    @NotNull String pattern) {
    // Has no delegate, so isTest and getTestPath throw; the fixed pattern also drives equals,
    // hashCode and ordering.
    return new CidrTestScopeElementImpl() {
      @NotNull
      @Override
      public String getConfigurationName() {
        return configurationName;
      }

      @NotNull
      @Override
      public String getPattern() {
        return pattern;
      }

      @Override
      public boolean isPatternLike() {
        return true;
      }
    };
  }
}

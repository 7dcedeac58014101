/*
 * Decides whether string literals in Objective-C messages should be read as key-value coding keys
 * or key paths. A fixed table pairs each known selector with the kind of string it takes and the
 * zero-based position of the argument that carries it. Callers test a selector with isKVCMethod,
 * check a literal's slot with isLiteralOnRightPlace, get the receiver class with getReceiverClass,
 * and filter out keys or classes with isValidPairForReferring, which walks the class's superclass
 * chain by name.
 */
package com.jetbrains.objc.lang.references.kvc;

import com.intellij.psi.PsiElement;
import com.jetbrains.objc.psi.OCFile;
import com.jetbrains.objc.psi.OCLiteralExpression;
import com.jetbrains.objc.psi.OCMessageArgument;
import com.jetbrains.objc.psi.OCSendMessageExpression;
import com.jetbrains.objc.psi.types.OCObjectType;
import com.jetbrains.objc.psi.types.OCPointerType;
import com.jetbrains.objc.psi.types.OCType;
import com.jetbrains.objc.symbols.OCClassSymbol;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class KVCUtil {


  /**
   * One table row: the full selector, the kind of string it takes, and the zero-based index of
   * that argument among the message's arguments.
   */
  private static class KVCMethod {
    private String myMessageSelector;
    private KVCType myType;
    private int myArgumentIndex;

    public String getMessageSelector() {
      return myMessageSelector;
    }

    public KVCType getType() {
      return myType;
    }

    public int getArgumentIndex(){
      return myArgumentIndex;
    }

    private KVCMethod(String messageSelector, KVCType type, int argumentIndex) {
      myMessageSelector = messageSelector;
      myType = type;
      myArgumentIndex = argumentIndex;
    }
  }

  /**
   * Lookups scan this array in order. getKVCMethod needs both selector and kind to match, while
   * isLiteralOnRightPlace stops at the first selector match. For setValue:forKey: the index 1
   * points at the key, not the value.
   */
  static KVCMethod[] KVC_METHODS = new KVCMethod[]{
    // - (id)valueForKey:(NSString *)key
    new KVCMethod("valueForKey:", KVCType.KEY, 0),
    new KVCMethod("valueForKeyPath:", KVCType.KEY_PATH, 0),
    // - (NSArray *)mutableArrayValueForKey:(NSString *)key
    new KVCMethod("mutableArrayValueForKey:", KVCType.KEY, 0),
    new KVCMethod("mutableArrayValueForKeyPath:", KVCType.KEY_PATH, 0),
    // - (NSSet *)mutableSetValueForKey:(NSString *)key
    new KVCMethod("mutableSetValueForKey:", KVCType.KEY, 0),
    new KVCMethod("mutableSetValueForKeyPath:", KVCType.KEY_PATH, 0),
    // - (void)setValue:(id)value forKey:(NSString *)key

    new KVCMethod("setValue:forKeyPath:", KVCType.KEY_PATH, 1),
    new KVCMethod("setNilValueForKey:", KVCType.KEY, 0),
    new KVCMethod("setValue:forKey:", KVCType.KEY, 1),

    // - (void)addObserver:(NSObject *)observer forKeyPath:(NSString *)keyPath options:(NSKeyValueObservingOptions)options context:(void *)context
    new KVCMethod("addObserver:forKeyPath:options:context:", KVCType.KEY_PATH, 1),
    new KVCMethod("removeObserver:forKeyPath:", KVCType.KEY_PATH, 1),
    // - (void)willChangeValueForKey:(NSString *)key
    // - (void)didChangeValueForKey:(NSString *)key
    // - (void)willChange:(NSKeyValueChange)changeKind valuesAtIndexes:(NSIndexSet *)indexes forKey:(NSString *)key
    new KVCMethod("willChangeValueForKey:", KVCType.KEY, 0),
    new KVCMethod("didChangeValueForKey:", KVCType.KEY, 0),
    new KVCMethod("willChange:valuesAtIndexes:forKey:", KVCType.KEY, 2),
    new KVCMethod("didChange:valuesAtIndexes:forKey:", KVCType.KEY, 2),
    // - (void)willChangeValueForKey:(NSString *)inKey withSetMutation:(NSKeyValueSetMutationKind)inMutationKind usingObjects:(NSSet *)inObjects
    new KVCMethod("willChangeValueForKey:withSetMutation:usingObjects:", KVCType.KEY, 0),
    new KVCMethod("didChangeValueForKey:withSetMutation:usingObjects:", KVCType.KEY, 0)
  };

  /**
   * A receiver whose class is, or inherits from, any of these names is rejected for every key.
   */
  private static final String[] EXCLUDED_CLASSES = new String[]{"NSDictionary", "NSArray", "NSUserDefaults"};
  // Flat list of (class, key) pairs
  private static final String[] EXCLUDED_PAIRS = new String[]{"NSManagedObject", "timeStamp"};

  static public boolean isValidKeyForReferring(@NotNull String key) {
    // Any key containing '@' is refused, whatever the receiver.
    return !key.contains("@");
  }

  static public boolean isValidPairForReferring(@Nullable OCClassSymbol aClass, @NotNull String key, @NotNull OCFile context) {
    if (!isValidKeyForReferring(key)) {
      return false;
    }
    // A receiver class that is not known cannot be excluded, so any key that passes the '@' check
    // is accepted.
    if (aClass == null) {
      return true;
    }
    if (classIsKindOfClasses(EXCLUDED_CLASSES, aClass, context)) {
      return false;
    }

    // EXCLUDED_PAIRS is read two entries at a time, class then key, so its length must stay even.
    // checkClassPair is true when the class does not descend from the forbidden one, so only a
    // match is rejected. For example, "timeStamp" on a subclass of NSManagedObject gives false,
    // while the same key on an unrelated class passes.
    for (int i = 0; i < EXCLUDED_PAIRS.length; i += 2) {
      String forbiddenClass = EXCLUDED_PAIRS[i];
      String forbiddenKey = EXCLUDED_PAIRS[i + 1];
      if (forbiddenKey.equals(key) && !checkClassPair(aClass, forbiddenClass, context)) {
        return false;
      }
    }
    return true;
  }

  private static boolean checkClassPair(OCClassSymbol aClass, String forbiddenClass, OCFile context) {
    if (!classIsKindOfClasses(new String[]{forbiddenClass}, aClass, context)){
      return true;
    }
    return false;
  }

  public enum KVCType {KEY, KEY_PATH}

  @Nullable
  private static KVCMethod getKVCMethod(String selector, KVCType type) {
    for (KVCMethod kvcMethod : KVC_METHODS) {
      if (kvcMethod.getMessageSelector().equals(selector) && kvcMethod.getType() == type) {
        return kvcMethod;
      }
    }
    return null;
  }

  private KVCUtil() {
  }

  /**
   * The argument index comes from the first row with this selector, whatever its kind. An unlisted
   * selector leaves index at -1, so the result is false. The literal must be the same object
   * (identity) as the argument expression at that position.
   */
  public static boolean isLiteralOnRightPlace(@NotNull OCLiteralExpression literal, @NotNull OCSendMessageExpression sendMessageExpression) {
    String selector = sendMessageExpression.getMessageSelector();
    int index = -1;
    for (KVCMethod kvcMethod : KVC_METHODS) {
      if (kvcMethod.getMessageSelector().equals(selector)) {
        index = kvcMethod.getArgumentIndex();
        break;
      }
    }
    int i = 0;
    for (OCMessageArgument argument : sendMessageExpression.getArguments()) {
      if (argument.getArgumentExpression() == literal && i == index) {
        return true;
      }
      i++;
    }
    return false;
  }


  /**
   * The type is resolved in the file. A type that does not resolve to an object type counts as no
   * match.
   */
  private static boolean classIsKindOfClasses(String[] classes, OCClassSymbol classSymbol, OCFile context) {
    OCType type = classSymbol.getType().resolve(context);
    if (type instanceof OCObjectType) {
      OCObjectType objectType = findAncestorOfClass((OCObjectType)type, classes, context);
      return objectType != null;
    }
    return false;
  }

  @Nullable
  private static OCObjectType findAncestorOfClass(@NotNull OCObjectType decl,
                                                  @NotNull String[] classes,
                                                  @Nullable PsiElement context) {
    // The class itself is checked by name before recursing through its superclasses. The nearest
    // match is returned, or null once the chain ends.
    String name = decl.getName(context);
    for (String aClass : classes) {
      if (aClass.equals(name)) {
        return decl;
      }
    }

    OCObjectType superType = decl.getSuperType();
    if (superType != null) {
      return findAncestorOfClass(superType, classes, context);
    }
    return null;
  }

  /**
   * Both selector and kind must match, so valueForKey: with KEY_PATH gives false.
   */
  public static boolean isKVCMethod(String messageSelector, KVCType type) {
    return getKVCMethod(messageSelector, type) != null;
  }

  @Nullable
  public static OCClassSymbol getReceiverClass(OCType receiverType, OCFile file) {
    // Only a pointer whose target resolves to an object type yields a class. Any other receiver
    // type gives null.
    if (receiverType instanceof OCPointerType) {
      OCType refType = ((OCPointerType)receiverType).getRefType().resolve(file);
      if (refType instanceof OCObjectType) {
        return ((OCObjectType)refType).getClassSymbol();
      }
    }
    return null;
  }
}

// Stand-in for the host platform's LookupElementBuilder: a completion item with its icon and type text.
package com.intellij.codeInsight.lookup;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public final class LookupElementBuilder extends LookupElement {
  private final String myLookupString;
  private final Icon myIcon;
  private final String myTypeText;

  private LookupElementBuilder(@NotNull String lookupString, @Nullable Icon icon, @Nullable String typeText) {
    myLookupString = lookupString;
    myIcon = icon;
    myTypeText = typeText;
  }

  public static @NotNull LookupElementBuilder create(@NotNull String lookupString) {
    return new LookupElementBuilder(lookupString, null, null);
  }

  public @NotNull LookupElementBuilder withIcon(@Nullable Icon icon) {
    return new LookupElementBuilder(myLookupString, icon, myTypeText);
  }

  public @NotNull LookupElementBuilder withTypeText(@Nullable String typeText) {
    return new LookupElementBuilder(myLookupString, myIcon, typeText);
  }

  @Override
  public @NotNull String getLookupString() {
    return myLookupString;
  }

  public @Nullable Icon getIcon() {
    return myIcon;
  }

  public @Nullable String getTypeText() {
    return myTypeText;
  }

  private boolean myBold;
  private @Nullable String myTailText;

  private @NotNull LookupElementBuilder copy() {
    LookupElementBuilder copy = new LookupElementBuilder(myLookupString, myIcon, myTypeText);
    copy.myBold = myBold;
    copy.myTailText = myTailText;
    copy.myInsertHandler = myInsertHandler;
    copy.myPresentableText = myPresentableText;
    copy.myRenderer = myRenderer;
    return copy;
  }

  public @NotNull LookupElementBuilder bold() {
    LookupElementBuilder copy = copy();
    copy.myBold = true;
    return copy;
  }

  /**
   * The grayed flag is ignored in this stub, so only the tail text is kept, unlike the platform,
   * which shows grayed tail text in a lighter colour.
   */
  public @NotNull LookupElementBuilder withTailText(@Nullable String tailText, boolean grayed) {
    LookupElementBuilder copy = copy();
    copy.myTailText = tailText;
    return copy;
  }

  public boolean isBold() {
    return myBold;
  }

  public @Nullable String getTailText() {
    return myTailText;
  }

  private @Nullable com.intellij.codeInsight.completion.InsertHandler<LookupElement> myInsertHandler;

  public @NotNull LookupElementBuilder withInsertHandler(@Nullable com.intellij.codeInsight.completion.InsertHandler<LookupElement> insertHandler) {
    LookupElementBuilder copy = copy();
    copy.myInsertHandler = insertHandler;
    return copy;
  }

  public @Nullable com.intellij.codeInsight.completion.InsertHandler<LookupElement> getInsertHandler() {
    return myInsertHandler;
  }

  private @Nullable String myPresentableText;
  private @Nullable LookupElementRenderer<LookupElement> myRenderer;

  public @NotNull LookupElementBuilder withBoldness(boolean bold) {
    LookupElementBuilder copy = copy();
    copy.myBold = bold;
    return copy;
  }

  public @NotNull LookupElementBuilder withTailText(@Nullable String tailText) {
    return withTailText(tailText, false);
  }

  /**
   * The grayed flag is ignored here, so this call keeps the same state as withTypeText(typeText),
   * unlike the platform, which shows grayed type text in a lighter colour.
   */
  public @NotNull LookupElementBuilder withTypeText(@Nullable String typeText, boolean grayed) {
    LookupElementBuilder typed = new LookupElementBuilder(myLookupString, myIcon, typeText);
    typed.myBold = myBold;
    typed.myTailText = myTailText;
    typed.myInsertHandler = myInsertHandler;
    typed.myPresentableText = myPresentableText;
    typed.myRenderer = myRenderer;
    return typed;
  }

  /** The text the lookup shows in place of the lookup string. */
  public @NotNull LookupElementBuilder withPresentableText(@NotNull String presentableText) {
    LookupElementBuilder copy = copy();
    copy.myPresentableText = presentableText;
    return copy;
  }

  public @Nullable String getPresentableText() {
    return myPresentableText;
  }

  /** A renderer that fills the item's presentation when the lookup shows it. */
  public @NotNull LookupElementBuilder withExpensiveRenderer(@Nullable LookupElementRenderer<LookupElement> renderer) {
    LookupElementBuilder copy = copy();
    copy.myRenderer = renderer;
    return copy;
  }

  public @Nullable LookupElementRenderer<LookupElement> getExpensiveRenderer() {
    return myRenderer;
  }
}

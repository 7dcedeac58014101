/*
 * Declares five Objective-C editor actions that generate Kiwi spec blocks: context, specify, it,
 * beforeEach and afterEach. Each is a nested class whose no-argument constructor gives the shared
 * base action a Kiwi handler and the OBJ_C language kind. The handler gets a localized command
 * title from the bundle and the template name to expand, so the actions differ only in those two
 * strings.
 */
package com.jetbrains.cidr.generate.actions;

import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.generate.handlers.OCKiwiGenerateTestHandler;
import com.jetbrains.cidr.lang.CLanguageKind;

/**
 * Only a container. Each nested action is public and static, so it can be created without an
 * instance of this class.
 */
public class OCKiwiGenerateActions
{
  public static class OCKiwiGenerateContextAction extends OCBaseGenerateTestAction
  {
    public OCKiwiGenerateContextAction()
    {
      super(new OCKiwiGenerateTestHandler(AppCodeBundle.message("generate.action.context"), "Kiwi Context.m"), CLanguageKind.OBJ_C);
    }
  }

  public static class OCKiwiGenerateSpecifyAction extends OCBaseGenerateTestAction
  {
    public OCKiwiGenerateSpecifyAction()
    {
      super(new OCKiwiGenerateTestHandler(AppCodeBundle.message("generate.action.specify"), "Kiwi Specify.m"), CLanguageKind.OBJ_C);
    }
  }

  public static class OCKiwiGenerateItAction extends OCBaseGenerateTestAction
  {
    public OCKiwiGenerateItAction()
    {
      super(new OCKiwiGenerateTestHandler(AppCodeBundle.message("generate.action.it"), "Kiwi It.m"), CLanguageKind.OBJ_C);
    }
  }

  public static class OCKiwiGenerateBeforeEachAction extends OCBaseGenerateTestAction
  {
    public OCKiwiGenerateBeforeEachAction()
    {
      super(new OCKiwiGenerateTestHandler(AppCodeBundle.message("generate.action.before.each"), "Kiwi BeforeEach.m"),
            CLanguageKind.OBJ_C);
    }
  }

  public static class OCKiwiGenerateAfterEachAction extends OCBaseGenerateTestAction
  {
    public OCKiwiGenerateAfterEachAction()
    {
      super(new OCKiwiGenerateTestHandler(AppCodeBundle.message("generate.action.after.each"), "Kiwi AfterEach.m"), CLanguageKind.OBJ_C);
    }
  }
}

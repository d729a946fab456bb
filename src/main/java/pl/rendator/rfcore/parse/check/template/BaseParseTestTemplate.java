/*
 * Abstract root of the test templates: a parse object typed by a parse test and a subtest type,
 * carrying only a log tag.
 */
package pl.rendator.rfcore.parse.check.template;

import pl.rendator.rfcore.check.Subtest;
import pl.rendator.rfcore.parse.BaseParseObject;
import pl.rendator.rfcore.parse.check.BaseParseTest;

@SuppressWarnings("UnusedDeclaration")
public abstract class BaseParseTestTemplate<T extends BaseParseTest, I extends Subtest> extends BaseParseObject {
  @SuppressWarnings("UnusedDeclaration")
  public static final String TAG = BaseParseTestTemplate.class.getSimpleName();
}

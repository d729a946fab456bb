/*
 * Abstract generic base that binds a target test type and a reportable result type to the parse
 * test template, adding only a log tag.
 */
package pl.rendator.rfcore.parse.check.template;

import pl.rendator.rfcore.check.Reportable;
import pl.rendator.rfcore.parse.check.BaseTargetTest;

@SuppressWarnings("UnusedDeclaration")
public abstract class BaseParseServerTestTemplate<T extends BaseTargetTest, I extends Reportable> extends BaseParseTestTemplate<T, I> {
  @SuppressWarnings("UnusedDeclaration")
  public static final String TAG = BaseParseServerTestTemplate.class.getSimpleName();
}

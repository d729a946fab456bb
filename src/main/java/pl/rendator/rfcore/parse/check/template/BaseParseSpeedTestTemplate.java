/*
 * Abstract template for speed tests, fixing the result type to an HTTP transfer check for any
 * speed test type.
 */
package pl.rendator.rfcore.parse.check.template;

import pl.rendator.rfcore.check.HttpTransferCheck;
import pl.rendator.rfcore.parse.check.BaseParseSpeedTest;

@SuppressWarnings("UnusedDeclaration")
public abstract class BaseParseSpeedTestTemplate<T extends BaseParseSpeedTest> extends BaseParseServerTestTemplate<T, HttpTransferCheck> {
}

/*
 * Parse-registered template class for upload tests, using the speed test template base.
 */
package pl.rendator.rfcore.parse.check.template;

import com.parse.ParseClassName;

import pl.rendator.rfcore.parse.check.Upload;

@ParseClassName("UploadTemplate")
public class UploadTemplate extends BaseParseSpeedTestTemplate<Upload> {
}

/*
 * Parse-registered template class for download tests, using the speed test template base.
 */
package pl.rendator.rfcore.parse.check.template;

import com.parse.ParseClassName;

import pl.rendator.rfcore.parse.check.Download;

@ParseClassName("DownloadTemplate")
public class DownloadTemplate extends BaseParseSpeedTestTemplate<Download> {
}

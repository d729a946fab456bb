/*
 * Parse-registered template class for latency tests, using the server template with a UDP ping
 * result type.
 */
package pl.rendator.rfcore.parse.check.template;

import com.parse.ParseClassName;

import pl.rendator.rfcore.check.UdpPingCheck;
import pl.rendator.rfcore.parse.check.Latency;

@ParseClassName("LatencyTemplate")
public class LatencyTemplate extends BaseParseServerTestTemplate<Latency, UdpPingCheck> {
}

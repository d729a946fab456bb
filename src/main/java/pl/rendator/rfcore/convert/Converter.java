/*
 * Declares a two-parameter generic interface with no methods.
 */
package pl.rendator.rfcore.convert;

public interface Converter<FROM, TO>
{
}

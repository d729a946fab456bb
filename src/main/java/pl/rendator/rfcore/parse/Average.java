/*
 * Parse record type "Average" that adds no fields of its own to BaseParseObject.
 */
package pl.rendator.rfcore.parse;

import com.parse.ParseClassName;

@ParseClassName("Average")
public class Average extends BaseParseObject {

}

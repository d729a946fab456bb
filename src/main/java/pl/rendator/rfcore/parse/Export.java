/*
 * Parse record "Export" with a user, a dateFrom to dateTo range, an ACL-typed data field, a data
 * version, a count and a state integer. It has no methods, so all access goes through inherited
 * BaseParseObject machinery.
 */
package pl.rendator.rfcore.parse;

import com.parse.ParseClassName;

@ParseClassName("Export")
public class Export extends BaseParseObject {

    private ParseField.UserField user = new ParseField.UserField(this, "user");
    private ParseField.DateField dateFrom = new ParseField.DateField(this, "dateFrom");
    private ParseField.DateField dateTo = new ParseField.DateField(this, "dateTo");
    private ParseField.ParseAclField data = new ParseField.ParseAclField(this, "data");
    private ParseField.IntegerField dataVersion = new ParseField.IntegerField(this, "dataVersion");
    private ParseField.IntegerField count = new ParseField.IntegerField(this, "count");
    private ParseField.IntegerField state = new ParseField.IntegerField(this, "state");

}

/*
 * Abstract report base that adds a report time and a position sample to every BaseParseReport:
 * longitude, latitude, accuracy, fix time and two mock flags. It also adds connection type,
 * network type and network operator fields. It declares field descriptors only, and subclasses
 * such as AppUsage inherit all of these keys.
 */
package pl.rendator.rfcore.parse;

public abstract class BaseReport extends BaseParseReport {

    private ParseField.DateField time = new ParseField.DateField(this, "time");

    private ParseField.DoubleField posLongitude = new ParseField.DoubleField(this, "posLongitude");
    private ParseField.DoubleField posLatitude = new ParseField.DoubleField(this, "posLatitude");
    private ParseField.IntegerField posAccuracy = new ParseField.IntegerField(this, "posAccuracy");
    private ParseField.DateField posTime = new ParseField.DateField(this, "posTime");
    private ParseField.BooleanField posIsFromMock = new ParseField.BooleanField(this, "posIsFromMock");
    private ParseField.BooleanField posMockEnabled = new ParseField.BooleanField(this, "posMockEnabled");

    private ParseField.IntegerField conType = new ParseField.IntegerField(this, "conType");

    private ParseField.IntegerField netType = new ParseField.IntegerField(this, "netType");
    private ParseField.StringField netOperator = new ParseField.StringField(this, "netOperator");

}

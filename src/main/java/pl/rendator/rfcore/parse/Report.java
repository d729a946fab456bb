/*
 * Declares the "Report" Parse record with category, place, address, info and line1Number fields.
 * createExporter builds its exporter through createQuery, using the same class name as
 * @ParseClassName.
 */
package pl.rendator.rfcore.parse;

import com.parse.ParseClassName;

import pl.rendator.rfcore.holder.ValueHolder;

@ParseClassName("Report")
public class Report extends BaseReport {
    private ParseField.IntegerField category = new ParseField.IntegerField(this, "category");
    private ParseField.IntegerField place = new ParseField.IntegerField(this, "place");
    private ParseField.StringField address = new ParseField.StringField(this, "address");
    private ParseField.StringField info = new ParseField.StringField(this, "info");
    private ParseField.StringField line1Number = new ParseField.StringField(this, "line1Number");

    public static ValueHolder<Report> createExporter() {
        return createQuery(Report.class, "Report");
    }

    /**
     * Returns the inherited object id unchanged.
     */
    @Override
    public String getObjectId() {
        return super.getObjectId();
    }
}

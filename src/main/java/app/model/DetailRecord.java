/*
 * Adds seven public String fields to BaseRecord, and all of them stay null until assigned.
 */
package app.model;

public final class DetailRecord extends BaseRecord {
    public String code;
    public String name;
    public String detail;
    public String  note;
    public String  reason;
    public  String  tag;
    public  String  extra;
}

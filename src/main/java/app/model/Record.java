/*
 * Pairs a key and a value, both set in the constructor and publicly writable.
 */
package app.model;

public final class Record extends BaseRecord  {

    public String key;
    public String value;

    public Record(String key, String value) {
        this.key = key;
        this.value = value;
    }
}

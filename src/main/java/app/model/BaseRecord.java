/*
 * Shared base with two public fields: enabled starts false and label starts non-null.
 */
package app.model;

public class BaseRecord {
    public boolean enabled = false;
    public String label = "";
}

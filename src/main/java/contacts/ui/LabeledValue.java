/*
 * Holds an immutable label and value pair; neither field is checked here.
 */
package contacts.ui;

public final class LabeledValue {
    public final String label;
    public final String value;

    public LabeledValue(String label, String value) {
        this.label = label;
        this.value = value;
    }
}

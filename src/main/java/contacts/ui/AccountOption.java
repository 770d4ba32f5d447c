package contacts.ui;

import java.util.Locale;

/**
 * A label shown to the user with the key it is matched by.
 */
public final class AccountOption {
    public final String label;
    public final String key;

    public AccountOption(String label, String key) {
        this.label = label;
        this.key = key;
    }

    /** Trimmed and lowercased in Locale.US; null gives "". */
    public static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.US);
    }
}

/*
 * Holds an immutable snapshot of one contact. Null account parts become empty strings, the phone
 * set is copied, and a lowercase search string is built once. isGoogleAccount combines the flag
 * passed in with a check on the account address.
 */
package contacts.ui;

import java.util.LinkedHashSet;
import java.util.Locale;

public final class Contact {
    public final long id;
    public final String displayName;
    public final String photoUri;
    public final String photoThumb;
    public final String accountName;
    public final String accountType;
    public final LinkedHashSet<String> phoneNumbers;
    public final String searchText;
    public final boolean googleAccount;

    public Contact(long id, String displayName, String extraSearchText, String photoUri, String photoThumb,
            String accountName, String accountType, LinkedHashSet<String> phoneNumbers, boolean googleAccount) {
        this.id = id;
        this.displayName = displayName;
        this.photoUri = photoUri;
        this.photoThumb = photoThumb;
        this.accountName = accountName == null ? "" : accountName;
        this.accountType = accountType == null ? "" : accountType;
        // The copy keeps later changes to the caller's set from reaching this contact; a null set
        // throws here.
        this.phoneNumbers = new LinkedHashSet<String>(phoneNumbers);
        this.googleAccount = googleAccount;
        // Locale.US keeps lowercasing stable across device locales; null parts count as empty.
        this.searchText = ((displayName == null ? "" : displayName) + " " + (extraSearchText == null ? "" : extraSearchText) + " " + this.accountName + " " + this.accountType).toLowerCase(Locale.US);
    }

    public final boolean isGoogleAccount() {
        String account = accountName.toLowerCase(Locale.US);
        // Uses contains rather than the endsWith test in AccountCollector, so the Gmail domain
        // anywhere in the name counts.
        return googleAccount || account.contains("@gmail.com") || account.contains("@googlemail.com");
    }
}

/*
 * Collects account details one addAccount call at a time into three insertion-ordered sets and a
 * sticky Google flag, and summarize turns any such set into a short display string. Because the
 * sets drop duplicates, an account added twice is counted once.
 */
package contacts.ui;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;

public final class AccountCollector {
    public final LinkedHashSet<String> sources = new LinkedHashSet<String>();
    public final LinkedHashSet<String> names = new LinkedHashSet<String>();
    public final LinkedHashSet<String> accountKeys = new LinkedHashSet<String>();
    public boolean hasGoogleAccount;

    public final void addAccount(String accountName, String accountType) {
        String cleanAccount = accountName == null ? "" : accountName.trim();
        String cleanType = accountType == null ? "" : accountType.trim();
        String accountKey = cleanAccount + "|" + cleanType;
        // Only the separator left: both name and type are empty
        if (accountKey.length() == 1) {
            accountKey = "unknown|unknown";
        }
        accountKeys.add(accountKey.toLowerCase(Locale.US));
        String lowerType = cleanType.toLowerCase(Locale.US);
        String lowerName = cleanAccount.toLowerCase(Locale.US);
        // Once any account matches, the flag stays true; later non-Google accounts never clear it.
        if (lowerType.contains("google") || lowerName.endsWith("@gmail.com") || lowerName.endsWith("@googlemail.com")) {
            hasGoogleAccount = true;
        }
        // The name is preferred and the type is the fallback; when both are empty nothing is added
        // to names.
        if (cleanAccount.length() > 0) {
            names.add(cleanAccount);
        } else if (cleanType.length() > 0) {
            names.add(cleanType);
        }
    }

    public static String summarize(LinkedHashSet<String> values) {
        ArrayList<String> limited = new ArrayList<String>();
        int count = 0;
        for (String value : values) {
            // With five values the result is the first two followed by "+3 more". With two or
            // fewer values, all of them are shown with no suffix. An empty set gives an empty
            // string.
            if (count >= 2) {
                limited.add("+" + (values.size() - 2) + " more");
                break;
            }
            limited.add(value);
            count++;
        }
        return TextUtils.join(", ", limited);
    }
}

package contacts.ui;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public final class ContactBuilder {
    public String name;
    public String nickname;
    public String organization;
    public String title;
    public String note;
    public String website;
    public String birthday;
    public String address;
    public String photoUri;
    public String ringtone;
    public String group;
    public String prefix;
    public String suffix;
    public final ArrayList<LabeledValue> names = new ArrayList<LabeledValue>();
    public final ArrayList<LabeledValue> emails = new ArrayList<LabeledValue>();
    public final ArrayList<LabeledValue> phones = new ArrayList<LabeledValue>();
    public final ArrayList<LabeledValue> addresses = new ArrayList<LabeledValue>();
    public final ArrayList<LabeledValue> events = new ArrayList<LabeledValue>();
    public final LinkedHashSet<String> seenKeys = new LinkedHashSet<String>();

    public final void addUnique(ArrayList<LabeledValue> target, String label, String value) {
        if (value == null || value.trim().length() == 0) {
            return;
        }
        String cleanValue = value.trim();
        String key = label + "\u0000" + cleanValue;
        if (seenKeys.add(key)) {
            target.add(new LabeledValue(label, cleanValue));
        }
    }
}

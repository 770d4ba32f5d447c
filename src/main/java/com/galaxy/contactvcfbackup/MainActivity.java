/*
 * Lists the device's contacts in a searchable list and writes the ticked ones to a vCard 3.0 file.
 * Once READ_CONTACTS is granted, loadContacts reads every data row in one pass into allContacts.
 * rebuild then copies the contacts that match the search box into visibleContacts and refreshes
 * the status line and the adapter, and each change of the search text calls rebuild again. The
 * Export button runs exportSelected, which walks allContacts and re-queries each ticked contact
 * through buildContact. It renders each one with appendVCard into a single string and writes that
 * string as UTF-8. selectedIds is shared state read by rebuild and exportSelected, and it is kept
 * across searches.
 */
package com.galaxy.contactvcfbackup;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import contacts.ui.AccountCollector;
import contacts.ui.Contact;
import contacts.ui.ContactAdapter;
import contacts.ui.ContactBuilder;
import contacts.ui.LabeledValue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;

/**
 * The start: lists the phone's contacts, filters them by the search box, keeps the ticked ids and
 * backs the ticked contacts up to a .vcf file.
 */
public class MainActivity extends Activity {
    /**
     * Every loaded contact, ordered by the display name of its first data row; rebuild and
     * exportSelected both walk this list, so the export order follows it.
     */
    public final ArrayList<Contact> allContacts = new ArrayList<Contact>();
    /**
     * The subset of allContacts that matched the last search; rebuild clears and refills it on
     * every call.
     */
    public final ArrayList<Contact> visibleContacts = new ArrayList<Contact>();
    /**
     * Ids of the ticked contacts (in the tests, clicking a row's check box adds or removes an id
     * here). Filtering does not touch this set, so a contact hidden by the search stays ticked, is
     * counted in the status line and is still exported.
     */
    public final HashSet<Long> selectedIds = new HashSet<Long>();
    public TextView statusView;
    public EditText searchBox;
    public ListView listView;
    public ContactAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Bottom padding is 0 so that the list, which takes the leftover height, runs to the
        // bottom edge.
        root.setPadding(dp(16), dp(16), dp(16), 0);
        root.setBackgroundColor(Color.parseColor("#F1F5F9"));

        statusView = new TextView(this);
        statusView.setTextColor(Color.parseColor("#0F172A"));
        statusView.setTextSize(14);
        root.addView(statusView);

        LinearLayout bar = new LinearLayout(this);
        bar.setPadding(0, dp(10), 0, dp(10));
        searchBox = new EditText(this);
        searchBox.setHint("Search name, number or account");
        searchBox.setSingleLine(true);
        searchBox.setBackground(makeRoundedBackground(Color.WHITE, Color.parseColor("#EEF2F7"), dp(20)));
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, including setText called from code, so the list is
                // refiltered at once and scrolled back to the first row.
                rebuild(false);
            }
        });
        // Width 0 with weight 1 lets the search box take all the width the Export button leaves.
        bar.addView(searchBox, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button export = new Button(this);
        export.setText("Export");
        export.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exportSelected();
            }
        });
        bar.addView(export);
        root.addView(bar);

        listView = new ListView(this);
        listView.setDivider(null);
        adapter = new ContactAdapter(this);
        listView.setAdapter(adapter);
        // Height 0 with weight 1 gives the list whatever height the status line and the bar leave.
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        // Without the permission nothing is loaded until the answer comes back; until then the
        // status line is empty and the list has no rows.
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        } else {
            // Request code 1 is not checked in onRequestPermissionsResult, which treats any answer
            // the same way.
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, since one permission was asked for; an empty array, as
        // on a cancelled request, counts as refused and leaves the list empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        } else {
            statusView.setText("Contacts access is needed to list and back up contacts.");
        }
    }

    /** One query of the data rows, sorted by name, gives one Contact per contact id. */
    public void loadContacts() {
        // Four maps keyed by contact id, all LinkedHashMap so that iteration keeps the order in
        // which each id first appeared in the name-sorted cursor.
        LinkedHashMap<Long, String[]> rows = new LinkedHashMap<Long, String[]>();
        LinkedHashMap<Long, AccountCollector> accounts = new LinkedHashMap<Long, AccountCollector>();
        LinkedHashMap<Long, LinkedHashSet<String>> phones = new LinkedHashMap<Long, LinkedHashSet<String>>();
        LinkedHashMap<Long, StringBuilder> extras = new LinkedHashMap<Long, StringBuilder>();
        // Data.CONTENT_URI gives one row per data item (name, phone, email and so on) with its raw
        // contact's account columns, so one contact spans many rows, possibly from several
        // accounts.
        try (Cursor cursor = getContentResolver().query(Data.CONTENT_URI, new String[]{Data.CONTACT_ID,
                Data.DISPLAY_NAME, Data.PHOTO_URI, Data.PHOTO_THUMBNAIL_URI, RawContacts.ACCOUNT_NAME,
                RawContacts.ACCOUNT_TYPE, Data.MIMETYPE, Data.DATA1}, null, null, Data.DISPLAY_NAME)) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                // Name and photo URIs come only from an id's first row; later rows of the same id
                // only add accounts, phone numbers and search words.
                if (!rows.containsKey(id)) {
                    rows.put(id, new String[]{cursor.getString(1), cursor.getString(2), cursor.getString(3)});
                    accounts.put(id, new AccountCollector());
                    phones.put(id, new LinkedHashSet<String>());
                    extras.put(id, new StringBuilder());
                }
                String type = cursor.getString(5);
                // Called for every row, so an account that appears on many rows is offered many
                // times; RulesTest expects keys that differ only in case or spaces to be kept
                // once.
                accounts.get(id).addAccount(cursor.getString(4), type);
                if (!isBlank(type)) {
                    // Non-blank account types, trimmed, form the second summary passed to Contact.
                    accounts.get(id).sources.add(type.trim());
                }
                String mimetype = cursor.getString(6);
                String value = cursor.getString(7);
                // Numbers are trimmed into a LinkedHashSet, so an exact repeat is dropped but "555
                // 0404" and "5550404" both stay.
                if (Phone.CONTENT_ITEM_TYPE.equals(mimetype) && !isBlank(value)) {
                    phones.get(id).add(value.trim());
                }
                if ((Phone.CONTENT_ITEM_TYPE.equals(mimetype) || Email.CONTENT_ITEM_TYPE.equals(mimetype)) && !isBlank(value)) {
                    extras.get(id).append(' ').append(value.trim());
                }
            }
        }
        for (Long id : rows.keySet()) {
            String[] row = rows.get(id);
            AccountCollector collector = accounts.get(id);
            // row holds the display name, photo URI and thumbnail URI of the first row; the two
            // summaries are of account names and of account types.
            allContacts.add(new Contact(id, row[0], extras.get(id).toString().trim(), row[1], row[2],
                    AccountCollector.summarize(collector.names), AccountCollector.summarize(collector.sources),
                    phones.get(id), collector.hasGoogleAccount));
        }
        rebuild(false);
    }

    /**
     * Re-applies the search, then refreshes the status line and the list; keepScroll false goes
     * back to the top.
     */
    public void rebuild(boolean keepScroll) {
        // The query is trimmed and lowercased with Locale.US, so " 0404 " searches for "0404" and
        // "EXCHANGE" for "exchange"; an empty query keeps every contact.
        String query = searchBox.getText().toString().trim().toLowerCase(Locale.US);
        visibleContacts.clear();
        for (Contact contact : allContacts) {
            if (query.length() == 0 || contact.searchText.contains(query)) {
                visibleContacts.add(contact);
            }
        }
        // The count includes ticked contacts the search hides, so with one tick on a hidden
        // contact the line still ends in "1 ticked".
        statusView.setText(visibleContacts.size() + " of " + allContacts.size() + " contacts shown, "
                + selectedIds.size() + " ticked");
        adapter.notifyDataSetChanged();
        if (!keepScroll) {
            listView.setSelection(0);
        }
    }

    /** Writes every ticked contact, in list order, as one vCard 3.0 entry of a new .vcf file. */
    public void exportSelected() {
        // With nothing ticked no file is created and the status line asks for ticks.
        if (selectedIds.isEmpty()) {
            statusView.setText("Tick the contacts to back up first.");
            return;
        }
        StringBuilder out = new StringBuilder();
        int count = 0;
        // Walks allContacts, not visibleContacts, so ticked contacts hidden by the search are
        // exported too, in list order whatever the order of ticking.
        for (Contact contact : allContacts) {
            if (selectedIds.contains(contact.id)) {
                // Each contact's fields are read fresh from the provider rather than taken from
                // the Contact shown in the list.
                appendVCard(out, buildContact(contact.id));
                count++;
            }
        }
        // The file goes in the app's external files folder, named contacts-yyyyMMdd-HHmmss.vcf
        // from the current local time to the second.
        File file = new File(getExternalFilesDir(null),
                "contacts-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".vcf");
        try (OutputStream stream = new FileOutputStream(file)) {
            // The whole backup is built in memory first and then written in one call as UTF-8, so
            // characters outside ASCII are kept.
            stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
            statusView.setText("Saved " + count + " contacts to " + file.getPath());
        } catch (IOException e) {
            statusView.setText("Backup failed: " + e.getMessage());
        }
    }

    /** Fills one ContactBuilder from one query of the contact's data rows. */
    public ContactBuilder buildContact(long contactId) {
        ContactBuilder builder = new ContactBuilder();
        Resources res = getResources();
        // One query of all of this contact's data rows; columns 4 to 9 are DATA1 to DATA6, whose
        // meaning depends on each row's MIMETYPE.
        try (Cursor cursor = getContentResolver().query(Data.CONTENT_URI, new String[]{Data.DISPLAY_NAME,
                Data.PHOTO_URI, Data.CUSTOM_RINGTONE, Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4,
                Data.DATA5, Data.DATA6, GroupMembership.GROUP_SOURCE_ID}, Data.CONTACT_ID + "=?",
                new String[]{String.valueOf(contactId)}, null)) {
            while (cursor.moveToNext()) {
                // Name, photo URI and ringtone are overwritten on every row, so the last row's
                // values are kept, including null.
                builder.name = cursor.getString(0);
                builder.photoUri = cursor.getString(1);
                builder.ringtone = cursor.getString(2);
                String mimetype = cursor.getString(3);
                String data1 = cursor.getString(4);
                // For phone, email, postal and event rows DATA2 is the type code; a NULL becomes
                // 0, which for these kinds is TYPE_CUSTOM, labelled from DATA3 by getTypeLabel.
                int type = cursor.isNull(5) ? 0 : cursor.getInt(5);
                String label = cursor.getString(6);
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    // For name rows DATA2 is the given name, DATA3 the family name, DATA4 the
                    // prefix, DATA5 the middle name and DATA6 the suffix, which is why indexes 5
                    // to 9 are used here.
                    builder.prefix = first(builder.prefix, cursor.getString(7));
                    builder.suffix = first(builder.suffix, cursor.getString(9));
                    builder.addUnique(builder.names, "family", cursor.getString(6));
                    builder.addUnique(builder.names, "given", cursor.getString(5));
                    builder.addUnique(builder.names, "middle", cursor.getString(8));
                } else if (Nickname.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    builder.nickname = first(builder.nickname, data1);
                } else if (Organization.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    builder.organization = first(builder.organization, data1);
                    // DATA4 of an organization row is the job title.
                    builder.title = first(builder.title, cursor.getString(7));
                } else if (Note.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    builder.note = first(builder.note, data1);
                } else if (Website.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    builder.website = first(builder.website, data1);
                } else if (Event.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    // Birthdays go to BDAY; every other event type is kept as a labelled value, so
                    // an anniversary row becomes X-EVENT;TYPE=Anniversary.
                    if (type == Event.TYPE_BIRTHDAY) {
                        builder.birthday = first(builder.birthday, data1);
                    } else {
                        builder.addUnique(builder.events, Event.getTypeLabel(res, type, label).toString(), data1);
                    }
                } else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    builder.addUnique(builder.addresses, StructuredPostal.getTypeLabel(res, type, label).toString(), data1);
                    builder.address = first(builder.address, data1);
                } else if (Email.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    builder.addUnique(builder.emails, Email.getTypeLabel(res, type, label).toString(), data1);
                } else if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    builder.addUnique(builder.phones, Phone.getTypeLabel(res, type, label).toString(), data1);
                } else if (GroupMembership.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    // GROUP_SOURCE_ID of the first membership row that has a non-blank value
                    // becomes CATEGORIES.
                    builder.group = first(builder.group, cursor.getString(10));
                }
            }
        }
        return builder;
    }

    /** Appends one vCard 3.0 entry; lines end in CRLF and the base64 photo is folded. */
    public void appendVCard(StringBuilder out, ContactBuilder builder) {
        // Every line ends in CRLF, as vCard requires.
        out.append("BEGIN:VCARD\r\nVERSION:3.0\r\n");
        out.append("FN:").append(escape(builder.name)).append("\r\n");
        out.append("N:");
        // N has five parts, family;given;middle;prefix;suffix. Each of the first three is the
        // first names entry with that label, or empty, followed by ';', so a contact with only a
        // given name writes N:;Ann;;;
        for (String part : new String[]{"family", "given", "middle"}) {
            for (LabeledValue value : builder.names) {
                if (value.label.equals(part)) {
                    out.append(escape(value.value));
                    break;
                }
            }
            out.append(';');
        }
        out.append(escape(builder.prefix)).append(';').append(escape(builder.suffix)).append("\r\n");
        appendProperty(out, "NICKNAME", builder.nickname);
        appendProperty(out, "ORG", builder.organization);
        appendProperty(out, "TITLE", builder.title);
        appendProperty(out, "BDAY", builder.birthday);
        appendList(out, "TEL", builder.phones, "", "");
        appendList(out, "EMAIL", builder.emails, "", "");
        // ADR has seven parts (PO box, extended, street, locality, region, code, country). The
        // whole formatted address goes in the street part, with two empty parts before it and four
        // after, as in ADR;TYPE=Work:;;1 Main St\, Springfield;;;;
        appendList(out, "ADR", builder.addresses, ";;", ";;;;");
        appendList(out, "X-EVENT", builder.events, "", "");
        appendProperty(out, "URL", builder.website);
        appendProperty(out, "NOTE", builder.note);
        appendProperty(out, "CATEGORIES", builder.group);
        appendProperty(out, "X-RINGTONE", builder.ringtone);
        // The photo is read in full before anything is appended, so a read failure leaves no
        // partial PHOTO lines.
        if (!isBlank(builder.photoUri)) {
            try (InputStream in = getContentResolver().openInputStream(Uri.parse(builder.photoUri))) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int read; (read = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, read);
                }
                // NO_WRAP keeps the base64 on one line, so the folding below makes every line
                // break.
                String line = "PHOTO;ENCODING=b:" + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
                // Cuts the line into 74-character pieces and starts every piece after the first
                // with one space, so no line is longer than 75 characters; a 200-character line
                // becomes 74, then 1+74, then 1+52.
                for (int start = 0; start < line.length(); start += 74) {
                    out.append(start == 0 ? "" : " ").append(line, start, Math.min(line.length(), start + 74)).append("\r\n");
                }
            } catch (IOException ignored) {
                // An unreadable photo leaves the entry without PHOTO.
            }
        }
        out.append("END:VCARD\r\n");
    }

    /** Single fields keep the first non-blank value of the contact's rows. */
    private static String first(String current, String value) {
        // Example: with current null and value "", the result is ""; a later row with "Acme"
        // replaces it because "" is blank, and a still later "Other" does not replace "Acme".
        return isBlank(current) ? value : current;
    }

    private static void appendProperty(StringBuilder out, String name, String value) {
        if (!isBlank(value)) {
            // The value is trimmed before it is escaped.
            out.append(name).append(':').append(escape(value.trim())).append("\r\n");
        }
    }

    private static void appendList(StringBuilder out, String name, ArrayList<LabeledValue> values, String before, String after) {
        for (LabeledValue value : values) {
            // The label is written as it is; only the value is escaped, and before and after are
            // added unescaped around it.
            out.append(name).append(";TYPE=").append(value.label).append(':').append(before)
                    .append(escape(value.value)).append(after).append("\r\n");
        }
    }

    /** vCard text escaping of backslash, comma, semicolon and line breaks; null gives "". */
    public static String escape(String value) {
        if (value == null) {
            return "";
        }
        // Backslash is doubled first, so that the backslashes added for the other characters are
        // not doubled again. CRLF is replaced before a lone LF or CR so that it yields one \n, not
        // two: "expo, 2019" + CRLF + "tea" becomes expo\, 2019\ntea.
        return value.replace("\\", "\\\\").replace(",", "\\,").replace(";", "\\;")
                .replace("\r\n", "\\n").replace("\n", "\\n").replace("\r", "\\n");
    }

    public int dp(int value) {
        // Converts density-independent pixels to pixels, rounded; at density 2.75, dp(16) is 44.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** A rounded drawable filled with fillColor and a thin strokeColor border. */
    public GradientDrawable makeRoundedBackground(int fillColor, int strokeColor, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(radius);
        // dp(1) rounds to 0 below density 0.5, so the stroke is held at 1 pixel or more.
        drawable.setStroke(Math.max(1, dp(1)), strokeColor);
        return drawable;
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }

    /** Moves each ARGB channel of color amount of the way toward target. */
    public static int blendColor(int color, float amount, int target) {
        // Walks the four bytes from shift 0 (blue) to shift 24 (alpha). Blending 0xFF000000
        // halfway to 0xFFFFFFFF gives 127.5, rounded to 128, for each colour channel and keeps
        // alpha at 255, giving 0xFF808080. For amount between 0 and 1 each result fits in 8 bits,
        // so the shifted ORs do not overlap.
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int from = (color >>> shift) & 0xFF;
            int to = (target >>> shift) & 0xFF;
            result |= Math.round(from + (to - from) * amount) << shift;
        }
        return result;
    }
}

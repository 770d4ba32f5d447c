/*
 * Drives MainActivity through the phone helpers on the contacts in stubs/contacts.csv and checks
 * the status line, the rendered rows and the exported vCard text. start loads the CSV into the
 * provider and grants READ_CONTACTS before creating the activity, unless told to refuse. row
 * renders one adapter position as text, and holder gives access to that position's check box.
 */
package com.galaxy.contactvcfbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static phone.Phone.holder;
import static phone.Phone.row;
import static phone.Phone.start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String CSV = "stubs/contacts.csv";

    @Test
    public void listsEveryContactWithItsAccountsAndAvatar() throws Exception {
        MainActivity activity = start(CSV, false);
        assertEquals("6 of 6 contacts shown, 0 ticked", activity.statusView.getText().toString());
        // Each row reads tick, name, detail line and avatar class; row 5 expects a letter avatar
        // even though its detail line says photo.
        assertEquals("[ ] Ann Lee | Gmail/Google | ann.owner@gmail.com | no photo | LetterAvatarDrawable", row(activity, 1));
        assertEquals("[ ] Bob Stone | Phone contact | no photo | LetterAvatarDrawable", row(activity, 2));
        assertEquals("[ ] Carol Diaz | com.example.exchange | carol@corp.example | photo | PhotoAvatarDrawable", row(activity, 3));
        assertEquals("[ ] Dan Park | Gmail/Google | dan@gmail.com, dan@work.example | no photo | LetterAvatarDrawable", row(activity, 4));
        assertEquals("[ ] Eve Moss | Phone contact | photo | LetterAvatarDrawable", row(activity, 5));
    }

    @Test
    public void refusedPermissionSaysSoAndListsNothing() throws Exception {
        MainActivity activity = start(CSV, true);
        assertEquals("Contacts access is needed to list and back up contacts.", activity.statusView.getText().toString());
        assertEquals(0, activity.adapter.getCount());
    }

    @Test
    public void searchMatchesNameNumberAndAccountAndTicksSurviveIt() throws Exception {
        MainActivity activity = start(CSV, false);
        // setText fires the activity's text watcher, so each call refilters at once; position 0 of
        // this result is the contact later found ticked at row 4, Dan Park.
        activity.searchBox.setText(" 0404 ");
        holder(activity, 0).checkBox.performClick();
        activity.searchBox.setText("EXCHANGE");
        // The tick made under the first search is still counted while a different search is
        // active.
        assertEquals("2 of 6 contacts shown, 1 ticked", activity.statusView.getText().toString());
        activity.searchBox.setText("");
        assertTrue(row(activity, 4).startsWith("[x] Dan Park"));
        holder(activity, 4).checkBox.performClick();
        assertEquals("6 of 6 contacts shown, 0 ticked", activity.statusView.getText().toString());
    }

    @Test
    public void exportWritesOneVCardPerTickedContact() throws Exception {
        MainActivity activity = start(CSV, false);
        File folder = activity.getExternalFilesDir(null);
        activity.exportSelected();
        assertEquals("Tick the contacts to back up first.", activity.statusView.getText().toString());
        // No file may be written when nothing is ticked.
        assertEquals(0, folder.list().length);

        holder(activity, 4).checkBox.performClick();
        holder(activity, 3).checkBox.performClick();
        // Both ticked contacts are hidden by this search and must still be exported.
        activity.searchBox.setText("bob");
        activity.exportSelected();
        assertTrue(activity.statusView.getText().toString().startsWith("Saved 2 contacts to "));
        String text = new String(Files.readAllBytes(new File(folder, folder.list()[0]).toPath()), "UTF-8");
        // split drops trailing empty strings, but text always follows each match, so the length
        // minus one counts the entries.
        assertEquals(2, text.split("BEGIN:VCARD\r\nVERSION:3.0\r\n").length - 1);
        assertTrue(text.indexOf("FN:Carol Diaz") < text.indexOf("FN:Dan Park"));
        // split takes a regex, hence the escaped plus; a count of one means the number is written
        // exactly once.
        assertEquals(1, text.split("TEL;TYPE=Mobile:\\+1 555 0404").length - 1);
        for (String line : new String[]{"N:Diaz;Carol;J;Dr.;PhD", "ORG:Acme\\, Inc.", "TITLE:Engineer\\; Lead",
                "NOTE:Met at the expo\\, 2019\\nLikes tea", "BDAY:1990-04-12", "X-EVENT;TYPE=Anniversary:2015-06-20",
                "ADR;TYPE=Work:;;1 Main St\\, Springfield;;;;", "CATEGORIES:friends", "EMAIL;TYPE=Office:dan@work.example",
                "PHOTO;ENCODING=b:iVBORw0KGgo"}) {
            assertTrue(line, text.contains(line));
        }
    }
}

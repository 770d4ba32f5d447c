/*
 * Unit checks of the contacts.ui helpers: the account summaries and account keys of
 * AccountCollector, ContactBuilder.addUnique, and that Contact and the avatar drawables cope with
 * missing names, missing bitmaps and odd hash values.
 */
package contacts.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.LinkedHashSet;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void summarizeListsTwoThenCountsTheRest() {
        // Up to two items are joined with ", "; beyond two, the rest is only counted.
        assertEquals("", AccountCollector.summarize(new LinkedHashSet<String>()));
        assertEquals("a, b", AccountCollector.summarize(new LinkedHashSet<String>(Arrays.asList("a", "b"))));
        assertEquals("a, b, +2 more", AccountCollector.summarize(new LinkedHashSet<String>(Arrays.asList("a", "b", "c", "d"))));
    }

    @Test
    public void addAccountKeysAndGoogleCases() {
        AccountCollector collector = new AccountCollector();
        collector.addAccount(" Bob@Work ", "Exchange");
        collector.addAccount("bob@work", "exchange");
        collector.addAccount(null, " ");
        collector.addAccount("", "local");
        // Keys are trimmed, lowercased name|type, so the first two calls give one key; a null name
        // with a blank type becomes unknown|unknown, while an empty name stays empty.
        assertEquals(Arrays.asList("bob@work|exchange", "unknown|unknown", "|local"), Arrays.asList(collector.accountKeys.toArray()));
        // Names keep their case, so Bob@Work and bob@work are both listed; nothing is listed for
        // the null name, and an empty name is listed by its type.
        assertEquals(Arrays.asList("Bob@Work", "bob@work", "local"), Arrays.asList(collector.names.toArray()));
        assertFalse(collector.hasGoogleAccount);
        collector.addAccount("", "com.google");
        // A com.google type sets hasGoogleAccount, and so does a Google mail address with no type,
        // as the second collector shows.
        assertTrue(collector.hasGoogleAccount);
        AccountCollector gmail = new AccountCollector();
        gmail.addAccount("Ann@GoogleMail.com", "");
        assertTrue(gmail.hasGoogleAccount);
    }

    @Test
    public void addUniqueSkipsBlanksTrimsAndKeepsRepeatsOnce() {
        ContactBuilder builder = new ContactBuilder();
        builder.addUnique(builder.phones, "Mobile", " 555 ");
        builder.addUnique(builder.phones, "Mobile", "555");
        builder.addUnique(builder.phones, "Mobile", "  ");
        builder.addUnique(builder.phones, "Work", "555");
        // The trimmed repeat and the blank value are dropped; the same number under another label
        // is kept.
        assertEquals(2, builder.phones.size());
        assertEquals("555", builder.phones.get(0).value);
        assertEquals("Work", builder.phones.get(1).label);
    }

    @Test
    public void namelessContactAndUnusualHashesAndMissingBitmapsAreSafe() {
        Contact nameless = new Contact(5, null, null, null, null, null, null, new LinkedHashSet<String>(), false);
        // A null name turned into the text "null" would contain "ll" and fail here.
        assertFalse(nameless.searchText.contains("ll"));
        // This string's hashCode is Integer.MIN_VALUE, whose Math.abs is still negative;
        // construction must not throw.
        new LetterAvatarDrawable("polygenelubricants");
        PhotoAvatarDrawable photo = new PhotoAvatarDrawable(null, "Ann");
        photo.setBounds(0, 0, 40, 40);
        // Drawing with a null bitmap must not throw.
        photo.draw(new Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
        photo.setAlpha(255);
        assertEquals(42, photo.shadowPaint.getAlpha());
        assertEquals(70, photo.highlightPaint.getAlpha());
    }
}

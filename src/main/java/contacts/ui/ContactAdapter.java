/*
 * Feeds the activity's visibleContacts list into list rows that are built in code, each with a
 * checkbox, an avatar, a name and a subtitle. A row is built once and then reused through the
 * ViewHolder stored in its tag. Every bind resets each field, because a reused row still carries
 * the previous contact's state. Checkbox clicks toggle the contact id in the activity's
 * selectedIds and call rebuild(true). Photos are read from the content resolver during each bind.
 */
package contacts.ui;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galaxy.contactvcfbackup.MainActivity;

import java.io.InputStream;

public final class ContactAdapter extends BaseAdapter {
    public final MainActivity activity;

    public ContactAdapter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // Reads the activity's list on every call and keeps no copy of its own.
        return activity.visibleContacts.size();
    }

    @Override
    public Object getItem(int position) {
        return activity.visibleContacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The contact id serves as the row id and is also the key used in selectedIds.
        return activity.visibleContacts.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(activity.dp(12), activity.dp(11), activity.dp(12), activity.dp(11));
            row.setBackground(activity.makeRoundedBackground(Color.WHITE, Color.parseColor("#EEF2F7"), activity.dp(20)));
            row.setElevation(activity.dp(3));

            CheckBox checkBox = new CheckBox(activity);
            checkBox.setClickable(true);
            // Keeps the checkbox from taking focus away from the list row.
            checkBox.setFocusable(false);
            row.addView(checkBox, new LinearLayout.LayoutParams(activity.dp(42), activity.dp(42)));

            ImageView avatar = new ImageView(activity);
            avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(activity.dp(54), activity.dp(54));
            avatarParams.setMargins(0, 0, activity.dp(12), 0);
            row.addView(avatar, avatarParams);

            LinearLayout text = new LinearLayout(activity);
            text.setOrientation(LinearLayout.VERTICAL);
            text.setGravity(Gravity.CENTER_VERTICAL);

            TextView name = new TextView(activity);
            name.setTextColor(Color.parseColor("#0F172A"));
            name.setTextSize(16);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setTypeface(Typeface.DEFAULT_BOLD);

            TextView detail = new TextView(activity);
            detail.setTextColor(Color.parseColor("#64748B"));
            detail.setTextSize(13);
            detail.setSingleLine(true);
            detail.setEllipsize(TextUtils.TruncateAt.END);
            detail.setPadding(0, activity.dp(3), 0, 0);

            text.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            text.addView(detail, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Zero width with weight 1 gives the text column whatever space the checkbox and
            // avatar leave, so long text is ellipsized instead of pushing them aside.
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            LinearLayout wrapper = new LinearLayout(activity);
            wrapper.setOrientation(LinearLayout.VERTICAL);
            // The wrapper's bottom padding creates the gap between the rounded row cards.
            wrapper.setPadding(0, 0, 0, activity.dp(10));
            wrapper.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            holder = new ViewHolder();
            holder.checkBox = checkBox;
            holder.avatar = avatar;
            holder.nameView = name;
            holder.detailView = detail;
            // The tag is set on the wrapper, which is the view returned, so getTag in the reuse
            // branch finds the holder.
            wrapper.setTag(holder);
            convertView = wrapper;
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Contact contact = activity.visibleContacts.get(position);
        holder.nameView.setText(contact.displayName);
        StringBuilder subtitle = new StringBuilder();
        if (contact.isGoogleAccount()) {
            subtitle.append("Gmail/Google");
        } else if (!TextUtils.isEmpty(contact.accountType)) {
            subtitle.append(contact.accountType);
        } else {
            subtitle.append("Phone contact");
        }
        if (!TextUtils.isEmpty(contact.accountName)) {
            subtitle.append(" | ").append(contact.accountName);
        }
        // Either photo field is enough for the label, but only photoUri is loaded below.
        subtitle.append(" | ").append(!TextUtils.isEmpty(contact.photoThumb) || !TextUtils.isEmpty(contact.photoUri) ? "photo" : "no photo");
        holder.detailView.setText(subtitle.toString());

        // The checked state is read from selectedIds on each bind, so a reused checkbox never
        // shows an old selection.
        holder.checkBox.setChecked(activity.selectedIds.contains(contact.id));
        // The listener is replaced on every bind so that it acts on the contact captured here, not
        // on one the row showed earlier.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity.selectedIds.contains(contact.id)) {
                    activity.selectedIds.remove(contact.id);
                } else {
                    activity.selectedIds.add(contact.id);
                }
                activity.rebuild(true);
            }
        });

        // The letter avatar is set first so a reused row never shows the previous contact's photo,
        // and it stays when there is no photo URI.
        holder.avatar.setImageDrawable(new LetterAvatarDrawable(contact.displayName));
        if (!MainActivity.isBlank(contact.photoUri)) {
            // A failure to open or decode shows the letter avatar. A null decode result still
            // reaches PhotoAvatarDrawable, which then draws the letter itself.
            try (InputStream in = activity.getContentResolver().openInputStream(Uri.parse(contact.photoUri))) {
                holder.avatar.setImageDrawable(new PhotoAvatarDrawable(BitmapFactory.decodeStream(in), contact.displayName));
            } catch (Exception ignored) {
                holder.avatar.setImageDrawable(new LetterAvatarDrawable(contact.displayName));
            }
        }
        return convertView;
    }
}

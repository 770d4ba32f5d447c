/*
 * Keeps a row's child views so a reused row can be rebound without searching its view tree.
 */
package contacts.ui;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public final class ViewHolder {
    public CheckBox checkBox;
    public ImageView avatar;
    public TextView nameView;
    public TextView detailView;
}

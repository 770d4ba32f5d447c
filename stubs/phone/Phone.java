package phone;

// Stand-in for the phone, run with Robolectric by the README's start command (not by the normal test
// run): starts MainActivity on the stand-in provider, does the actions and prints the screen.

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;

import com.galaxy.contactvcfbackup.MainActivity;

import contacts.ui.ViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    public static MainActivity start(String csv, boolean refuse) throws Exception {
        ContactsProviderStub.load(new File(csv));
        if (!refuse) {
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        }
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Unlike Android, where the activity's request shows a dialog and the answer arrives
        // later, here the request gets no answer and onRequestPermissionsResult is called directly
        // with a denial.
        if (refuse) {
            activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_CONTACTS},
                    new int[]{PackageManager.PERMISSION_DENIED});
        }
        return activity;
    }

    public static ViewHolder holder(MainActivity activity, int position) {
        return (ViewHolder) activity.adapter.getView(position, null, activity.listView).getTag();
    }

    /** What row position shows: tick, name, detail line and avatar drawable. */
    public static String row(MainActivity activity, int position) {
        ViewHolder holder = holder(activity, position);
        return "[" + (holder.checkBox.isChecked() ? "x" : " ") + "] " + holder.nameView.getText() + " | "
                + holder.detailView.getText() + " | " + holder.avatar.getDrawable().getClass().getSimpleName();
    }

    /** Actions, separated by ';': "type:TEXT" into the search box, "tick:N" (1 = first row), "click:TEXT". */
    @Test
    public void run() throws Exception {
        MainActivity activity = start(System.getProperty("contacts", "stubs/contacts.csv"), Boolean.getBoolean("refuse"));
        print(activity, "start");
        String actions = System.getProperty("actions", "");
        for (String action : actions.isEmpty() ? new String[0] : actions.split(";")) {
            File folder = activity.getExternalFilesDir(null);
            List<String> before = Arrays.asList(folder.list());
            String argument = action.substring(action.indexOf(':') + 1);
            if (action.startsWith("type:")) {
                activity.searchBox.setText(argument);
            } else if (action.startsWith("tick:")) {
                holder(activity, Integer.parseInt(argument.trim()) - 1).checkBox.performClick();
            } else if (action.startsWith("click:")) {
                ArrayList<View> views = new ArrayList<View>();
                activity.getWindow().getDecorView().findViewsWithText(views, argument, View.FIND_VIEWS_WITH_TEXT);
                for (View view : views) {
                    if (view instanceof Button) {
                        view.performClick();
                    }
                }
            } else {
                throw new IllegalArgumentException("unknown action: " + action);
            }
            ShadowLooper.idleMainLooper();
            print(activity, action);
            for (String name : folder.list()) {
                if (!before.contains(name)) {
                    System.out.println("--- file " + name + "\n"
                            + new String(Files.readAllBytes(new File(folder, name).toPath()), StandardCharsets.UTF_8));
                }
            }
        }
    }

    private static void print(MainActivity activity, String step) {
        System.out.println("=== " + step + "\nstatus: " + activity.statusView.getText() + "\nsearch: " + activity.searchBox.getText());
        for (int i = 0; i < activity.adapter.getCount(); i++) {
            System.out.println((i + 1) + ". " + row(activity, i));
        }
    }
}

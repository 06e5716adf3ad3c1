/*
 * Opens the start menu with Robolectric alone, without the test base. It checks the version label,
 * then clicks the children of the label's parent that follow it, expecting them in order to start
 * the document, schedule item and transaction forms.
 */
package lorbetec.example.com.supplos_q_track_client.activities;

import android.view.ViewGroup;
import android.widget.TextView;

import lorbetec.example.com.supplos_q_track_client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChooseTaskActivityTest {
    @Test
    public void showsTheVersionAndEachButtonOpensItsForm() {
        ChooseTaskActivity activity = Robolectric.setupActivity(ChooseTaskActivity.class);
        TextView version = activity.findViewById(R.id.text_view_version);
        assertEquals("Version 1.1.6", version.getText().toString());

        ViewGroup menu = (ViewGroup) version.getParent();
        Class<?>[] forms = {AddDocumentActivity.class, AddScheduleItemActivity.class, AddTransactionActivity.class};
        for (int i = 0; i < forms.length; i++) {
            // Offset i + 1 skips the parent's first child.
            menu.getChildAt(i + 1).performClick();
            assertEquals(forms[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}

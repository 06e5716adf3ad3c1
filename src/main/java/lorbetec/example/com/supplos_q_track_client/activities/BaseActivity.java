/*
 * Shared base for activities: cancel finishes the current activity, and goTo starts another
 * activity with FLAG_ACTIVITY_CLEAR_TOP.
 */
package lorbetec.example.com.supplos_q_track_client.activities;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public abstract class BaseActivity extends AppCompatActivity {
    public void cancel(View v) {
        finish();
    }

    protected void goTo(Class<?> clazz) {
        Intent intent = new Intent(getApplicationContext(), clazz);
        // With CLEAR_TOP, if the target activity is already in the task, the activities above it
        // are closed instead of a new copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}

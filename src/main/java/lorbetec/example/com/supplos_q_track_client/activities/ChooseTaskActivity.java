/*
 * Start screen that shows the version label and opens one of three task activities, one for each
 * View-argument method.
 */
package lorbetec.example.com.supplos_q_track_client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import lorbetec.example.com.supplos_q_track_client.R;

public class ChooseTaskActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_task);

        // Set the version string.
        TextView textViewVersion = findViewById(R.id.text_view_version);
        // The version literal is passed as the format argument of the app_version string resource.
        textViewVersion.setText(getResources().getString(R.string.app_version, "1.1.6"));
    }

    /**
     * Each start method takes a View, the signature a layout click handler needs, and pushes its
     * activity onto the back stack.
     */
    public void startAddDocument(View v) {
        startActivity(new Intent(this, AddDocumentActivity.class));
    }

    public void startAddScheduleItem(View v) {
        startActivity(new Intent(this, AddScheduleItemActivity.class));
    }

    public void startAddTransaction(View v) {
        startActivity(new Intent(this, AddTransactionActivity.class));
    }
}

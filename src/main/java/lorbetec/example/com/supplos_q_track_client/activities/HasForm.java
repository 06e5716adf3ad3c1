/*
 * Contract for form screens: validate, post and reset, the last two with click-handler signatures.
 */
package lorbetec.example.com.supplos_q_track_client.activities;

import android.view.View;

public interface HasForm {
    void resetForm(View v);
    void postForm(View v);
    boolean validateForm();
}

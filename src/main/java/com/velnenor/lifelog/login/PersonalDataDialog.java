/*
 * Provides a dialog fragment that shows the personal-data layout in a plain dialog without a title
 * bar.
 */
package com.velnenor.lifelog.login;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Window;

import com.velnenor.lifelog.R;

public class PersonalDataDialog extends DialogFragment {

    public static PersonalDataDialog newInstance() {
        return new PersonalDataDialog();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());

        // The title feature must be requested before setContentView, because the platform rejects
        // window feature requests after content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.login_personal_data_dialog);

        return dialog;
    }
}

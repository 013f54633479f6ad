/*
 * Shows a consent dialog that cannot be dismissed and whose single button accepts. Accepting
 * stores the flag in Settings, starts the journals list and finishes the hosting activity.
 */
package net.lanlemex.viewer.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import net.lanlemex.viewer.settings.Settings;
import net.lanlemex.viewer.utils.IntentUtils;
import net.lanlemex.viewer.weeklyfootball.R;

/**
 * Asks for consent to usage tracking; accepting records it and opens the journals list.
 */
public class AppsFlyerDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Not cancelable, so neither the back key nor a tap outside closes it without accepting.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.apps_flyer_dialog_message)
                .setPositiveButton(R.string.apps_flyer_dialog_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is saved before leaving, so later code can read that consent
                        // was given.
                        Settings.saveAppsFlyerDialogAccepted();
                        startActivity(IntentUtils.getJournalsListActivityIntent(getActivity()));
                        // Finishing the host takes it off the back stack, so pressing back in the
                        // list does not return to it.
                        getActivity().finish();
                    }
                })
                .create();
    }
}

/*
 * Builds the upgrade dialog: its message is the upgrade text followed by Notificator's promo text,
 * and its buy button starts the premium purchase through BillingUtils.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.fenlerel.billing.BillingUtils;

/**
 * The upgrade offer, with the promo of the day.
 */
public class BuyDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Kept final so the click listener can still use it after this method returns.
        final Activity activity = getActivity();
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.upgrade_title)
                .setMessage(getString(R.string.upgrade_text) + Notificator.getPromoText(activity))
                .setPositiveButton(R.string.buy, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // When purchase returns false, a long toast says the store is unavailable;
                        // the cancel button only closes the dialog.
                        if (!BillingUtils.purchase(activity, BillingUtils.PREMIUM))
                            Toast.makeText(activity, R.string.store_unavailable, Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}

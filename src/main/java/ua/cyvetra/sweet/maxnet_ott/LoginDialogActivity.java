/*
 * Shows a non-cancellable alert whose text follows the shared connection's dialogActivityMode. On
 * OK it closes itself and asks the activity held by that connection to load the channel list
 * again. While the activity exists it is registered on the connection.
 */
package ua.cyvetra.sweet.maxnet_ott;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

/**
 * Shown when the channel list cannot be loaded for company 1. dialogActivityMode 0 is a refused
 * access (HTTP 401), 1 an unreachable server and 2 no internet. OK loads the list again.
 */
public class LoginDialogActivity extends Activity {

    private TBillConnection billConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        billConnection = ((CustomApp) getApplicationContext()).getBillConnection();
        // Lets the connection reach this dialog while it is shown.
        billConnection.loginDialogActivity = this;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Any mode other than 0 or 1 falls to the no-internet message.
        switch (billConnection.dialogActivityMode) {
            case 0:
                builder.setTitle(R.string.тneavtdostup);
                builder.setMessage(R.string.oshibkazagruzkispiska1);
                break;
            case 1:
                builder.setMessage(R.string.servunavaiblestr);
                break;
            default:
                builder.setMessage(R.string.nointernet);
        }
        // Back cannot dismiss the alert, so OK is the only way out.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.окstr, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The activity finishes first, then the reload is started.
                finish();
                billConnection.activity.loadChannels();
            }
        });
        builder.show();
    }

    @Override
    protected void onDestroy() {
        // Cleared, so the connection keeps no finished activity.
        billConnection.loginDialogActivity = null;
        super.onDestroy();
    }
}

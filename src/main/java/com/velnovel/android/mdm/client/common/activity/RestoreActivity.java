/*
 * Hosts a RestoreFragment that lists backups, and runs the import of the one the user taps.
 * showMessage starts the import: it shows progress, disables the list, sets importInProgress and
 * sends the request. onImportComplete hides progress, shows an ImportResultDialog, clears the flag
 * and fires EventHub.spareSignal. The flag is saved in the instance state; after a recreation,
 * loadData closes the activity once the service is connected. Back presses are ignored while the
 * flag is set.
 */
package com.velnovel.android.mdm.client.common.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovel.android.mdm.client.common.data.ValueObject;
import com.velnovel.android.mdm.client.common.dialog.ImportResultDialog;
import com.velnovel.android.mdm.client.common.events.EventHub;
import com.velnovel.android.mdm.client.common.fragment.RestoreFragment;
import com.velnovel.android.mdm.client.common.interfaces.StringListener;
import com.velnovel.android.mdm.common.sdk.entities.ImportExportResponse;
import com.wifidata.view.R;

/*
 * Screen for importing a backup.
 */
public class RestoreActivity extends DrawerActivity implements StringListener
{
    /**
     * True from the import request until its result arrives; saved under "ImportInProgress".
     */
    private boolean importInProgress;
    private RestoreFragment restoreFragment;

    public RestoreActivity()
    {
        super(R.string.Title_Restore, R.drawable.settings, true, false, R.layout.phone_layout_standard, false);
        hasProgressBar = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Restores the flag before the fragment is attached; onRestoreInstanceState reads it again
        // later.
        restoreState(savedInstanceState);
        restoreFragment = new RestoreFragment();
        // replace, not add, so the content frame never holds more than one RestoreFragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, restoreFragment).commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("ImportInProgress", importInProgress);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
        restoreState(state);
    }

    @Override
    protected final boolean shouldRefresh() { return false; }

    @Override
    protected final void loadData()
    {
        // A flag still set here came from saved state, so the activity clears it and closes rather
        // than waiting; with no import running the screen stays open.
        if (isServiceConnected() && importInProgress)
        {
            importInProgress = false;
            finish();
        }
        setLoading(false);
    }

    @Override
    protected final ValueObject createDataRequest() { return null; }

    @Override
    public final void onImportComplete(ImportExportResponse response)
    {
        super.onImportComplete(response);
        setProgressVisible(false);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The dialog receives this activity along with the success flag and the message.
        ImportResultDialog dialog = ImportResultDialog.newInstance(response.isSuccess(), response.getMessage(), this);
        dialog.show(ft, "dialog");

        // The flag is cleared after the dialog is shown, which lets back presses work again.
        importInProgress = false;
        EventHub.spareSignal.fire();
    }

    @Override
    public final void showMessage(String message)
    {
        // Called with the tapped backup's timestamp: shows it as the title, locks the list, marks the
        // import as running and requests it; onImportComplete gets the result.
        setProgressVisible(true);
        setTitle(String.valueOf(message));
        restoreFragment.getRestoreList().setEnabled(false);
        importInProgress = true;
        cancelUsageRequest(message);

        // Make the background around the action bar title transparent.
        TextView actionBarTitleView = (TextView) findViewById(getResources().getIdentifier("action_bar_title", "id", "android"));
        // The action bar title is looked up by its framework id name; when the lookup finds
        // nothing, the view is null and the block is skipped.
        if (actionBarTitleView != null)
        {
            // Each level is tried in its own try block, so a cast or null failure on the outer
            // parent does not stop the inner parent from being styled.
            try
            {
                ((LinearLayout)actionBarTitleView.getParent().getParent().getParent()).setBackgroundColor(getResources().getColor(R.color.transparent));
            }
            catch (Exception ex)
            {
            }

            try
            {
                ((LinearLayout)actionBarTitleView.getParent().getParent()).setBackgroundColor(getResources().getColor(R.color.transparent));
            }
            catch (Exception ex)
            {
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back is swallowed during an import so the screen stays until the result dialog appears.
        if (importInProgress == false)
        {
            super.onBackPressed();
        }
    }

    public final void closeActivity() { finish(); }

    private void restoreState(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            // A missing key reads as false; a null bundle leaves the field as it is.
            importInProgress = savedInstanceState.getBoolean("ImportInProgress", false);
        }
    }
}

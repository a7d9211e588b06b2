/*
 * Reports whether a backup succeeded, using a result flag and a backup file name passed through
 * the fragment arguments. Success shows the default background and a message with the backup time.
 * Failure shows a warning background and a fixed failure message. A single OK button closes the
 * dialog.
 */
package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.mdm.client.common.view2.ListRowFactory;
import com.wifidata.view.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class BackupResultDialog extends CustomAlertDialog
{
    private boolean             result;
    private String              fileName;
  
    public static BackupResultDialog newInstance(boolean result, String fileName)
    {
    	BackupResultDialog frag = new BackupResultDialog();
    	Bundle args = new Bundle();
        args.putBoolean("Result", result);
        args.putString("FileName", fileName);
        frag.setArguments(args);
    	return frag;
    }
    
    /**
	 * Use {@code newInstance} to instantiate.
	 */
    public BackupResultDialog()
    {
    	super(DialogType.BackupResultDialog);
    }
    
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
    	Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		Bundle args = getArguments();
        
        this.result = args.getBoolean("Result", false);
        // A missing FileName yields null here, which getResultMessage handles through its
        // fallback.
        this.fileName = (String) args.get("FileName");

        setLeftImage(resources.getDrawable(R.drawable.logo_term_of_use));
        setHeading(this.result ? resources.getString(R.string.Backup_ResultSuccess) : resources.getString(R.string.Backup_ResultFail));
        setDescription(getResultMessage());
        setDescriptionColor(ListRowFactory.resolveThemeColor(getActivity(), R.attr.dialog_text_color));
        setBackgroundColor(this.result ? ListRowFactory.resolveThemeColor(getActivity(), R.attr.dialog_background_default) : ListRowFactory.resolveThemeColor(getActivity(), R.attr.dialog_background_warning));
        // OK takes the inherited positive path, which passes null arguments because
        // getPositiveArgs is not overridden.
        setButton1(resources.getString(R.string.OK));
		
		return dialog;
	}
    
    /**
     * Returns the result message to display based on the result of the attempted
     * backup.
     * @return The result message.
     */
    private String getResultMessage()
    {
        Date backupDate;
        try
        {
            // Reads the time from the file's base name, taking the part before the first
            // underscore as epoch milliseconds: a name like 1500_backup gives new Date(1500). A
            // null name, a missing prefix or a non-numeric prefix throws, and the time falls back
            // to the current time.
            backupDate = new Date(Long.valueOf(new File(this.fileName).getName().split("_")[0]));
        }
        catch(Exception e)
        {
            backupDate = new Date();
        }
        
        // hh together with a gives a 12-hour clock with an AM/PM marker.
        return this.result ? String.format(resources.getString(R.string.Settings_Message_BackupSuccess), new SimpleDateFormat ("yyyy-MM-dd hh:mm:ss a").format(backupDate))
                           : resources.getString(R.string.Backup_ResultFailMessage);
    }
}

package com.velnovel.android.mdm.client.common.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.velnovel.android.mdm.client.common.interfaces.FragmentCallbacks;

/**
 * Generic {@code DialogFragment} base.
 * 
 * The toplevel container Activity must implement {@link FragmentCallbacks} in
 * order for {@code AbstractBaseDialogFragment} to report events back to the activity.
 */
public abstract class AbstractBaseDialogFragment extends SherlockDialogFragment 
{
	/**
	 * Handle to the containing Activity which must implement {@link FragmentCallbacks}.
	 */
    protected FragmentCallbacks delegate;
    /**
     * The type is reported to the delegate so that the host activity can tell which dialog raised
     * an event.
     */
    protected DialogType type;
    protected Dialog dialog;
	
	public AbstractBaseDialogFragment(DialogType type)
	{
		this.type = type;
	}

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
        this.dialog = new Dialog(getActivity());
        return this.dialog;
    }
	
	/**
	 * Captures containing Activity and verifies that it implements {@link FragmentCallbacks}.
	 */
	@Override
    public void onAttach(Activity activity) 
	{
        super.onAttach(activity);

        try 
        {
        	// If the cast fails, the warning is only logged and delegate stays null, so every
        	// callback in this class and its subclasses is skipped.
        	delegate = (FragmentCallbacks) activity;
            
        } catch (ClassCastException e) 
        {
            Log.w("AbstractBaseDialogFragment", "Activity must implement IAbstractBaseDialogDelegate!");
        }
    }
    
    /**
     * Notifies the delegate that the dialog has been dismissed.
     */
    @Override
    public void onDismiss(DialogInterface dialog) 
    {
        super.onDismiss(dialog);
        
        if (delegate != null)
        {
        	// Dismissing reports through attachFragment, not through a separate dismiss callback.
        	delegate.attachFragment(type);
        }
    }
}

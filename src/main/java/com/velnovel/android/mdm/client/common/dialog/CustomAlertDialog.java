package com.velnovel.android.mdm.client.common.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovel.android.mdm.client.common.view2.ListRowFactory;
import com.wifidata.view.R;

/**
 * Represents a generic Custom Alert Dialog.
 */
public class CustomAlertDialog extends AbstractBaseDialogFragment 
{
	private ImageView 					leftImage;
	private ImageView 					rightImage;
	private LinearLayout 				root;
	private TextView 					description;
	private TextView 					heading;
	private TextView 					button1;
	private TextView 					button2;
	private LinearLayout	 			button1Container;
	private LinearLayout	 			button2Container;
	protected Resources 				resources;

	/**
	 * @see AbstractBaseDialogFragment#AbstractBaseDialogFragment(DialogType)
	 */
	public CustomAlertDialog(DialogType type) 
	{
		super(type);
	}
	

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		// Resources must be set before any subclass setter uses them, which is why subclasses call
		// this method before they set any content.
		this.resources = getResources();
        this.dialog = super.onCreateDialog(savedInstanceState);
        // The title feature has to be requested before setContentView, or the window may reject
        // the request.
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.dialog.setContentView(R.layout.custom_alert_dialog);
        this.dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        this.dialog.setCanceledOnTouchOutside(false);
        this.dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        
        // These view lookups assume the custom_alert_dialog layout; every setter below relies on
        // these fields being non-null.
        this.root 				= (LinearLayout) this.dialog.findViewById(R.id.root);
        this.leftImage			= (ImageView) 	 this.dialog.findViewById(R.id.left_image);
        this.rightImage			= (ImageView) 	 this.dialog.findViewById(R.id.right_image);
        this.description		= (TextView) 	 this.dialog.findViewById(R.id.description);
        this.heading 			= (TextView) 	 this.dialog.findViewById(R.id.heading);
        this.button1			= (TextView) 	 this.dialog.findViewById(R.id.btn1);
        this.button2			= (TextView) 	 this.dialog.findViewById(R.id.btn2);
        this.button1Container	= (LinearLayout) this.dialog.findViewById(R.id.btn1_container);
        this.button2Container	= (LinearLayout) this.dialog.findViewById(R.id.btn2_container);
        
        // Assumes both button container backgrounds are GradientDrawables; any other background
        // type throws ClassCastException.
        this.leftImage.setColorFilter(ListRowFactory.resolveThemeColor(getActivity(), R.attr.dialog_icon_color));
        ((GradientDrawable) this.button1Container.getBackground()).setStroke(1, ListRowFactory.resolveThemeColor(getActivity(), R.attr.button_border_inverted));
        ((GradientDrawable) this.button2Container.getBackground()).setStroke(1, ListRowFactory.resolveThemeColor(getActivity(), R.attr.button_border_inverted));
        
        this.heading.setTextColor(ListRowFactory.resolveThemeColor(getActivity(), R.attr.dialog_text_color));
        this.description.setTextColor(ListRowFactory.resolveThemeColor(getActivity(), R.attr.dialog_text_color));
        
        return this.dialog;
    }
	
	@Override
    public void onAttach(Activity activity) 
	{
        super.onAttach(activity);
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) 
    {
        super.onDismiss(dialog);
    }
    
    /**
     * Sets the text and onClickListener for the 1st button so that when the text is
     * clicked the <code>FragmentCallbacks.showFragment</code> method is called.
     * @param text The text to display for the 1st button.
     */
    public final void setButton1(String text)
    {
    	// A null label leaves the button as the layout defines it, with no listener attached.
    	if (text != null)
    	{
    		this.button1.setVisibility(View.VISIBLE);
    		this.button1.setText(text);
    		this.button1.setTextColor(ListRowFactory.resolveThemeColor(getActivity(), R.attr.dialog_text_color));
    		this.button1.setOnClickListener(new OnClickListener()
    		{
    			@Override
    			public final void onClick(View view)
    			{
    				if (delegate != null)
    				{
    					// The host's callback runs before dismiss, so onDismiss then also reports
    					// attachFragment for the same type.
    					delegate.showFragment(type, getPositiveArgs());
    				}
    				
    				dialog.dismiss();
    			}
    		});
    	}
    }
    
    /**
     * Sets the text and onClickListener for the 2nd button so that when the text is
     * clicked the <code>FragmentCallbacks.hideFragment</code> method is called.
     * @param text The text to display for the 2nd button.
     */
    public final void setButton2(String text)
    {
    	if (text != null)
    	{
    		this.button2.setVisibility(View.VISIBLE);
    		this.button2.setText(text);
    		this.button2.setTextColor(ListRowFactory.resolveThemeColor(getActivity(), R.attr.dialog_text_color));
    		this.button2.setOnClickListener(new OnClickListener()
    		{
    			@Override
    			public final void onClick(View view)
    			{
    				if (delegate != null)
    				{
    					delegate.hideFragment(type, getNegativeArgs());
    				}
    				
    				dialog.dismiss();
    			}
    		});
    	}
    }
    
    public final void setHeadingColor(int color)
    {
    	this.heading.setTextColor(color);
    }
    
    public final void setDescriptionColor(int color)
    {
    	this.description.setTextColor(color);
    }
    
    /**
     * Sets the text of the heading.
     * @param text The text to display for the heading.
     */
    public final void setHeading(String text)
    {
    	// Setters ignore null values, so earlier content and visibility stay unchanged.
    	if (text != null)
    	{
    		this.heading.setVisibility(View.VISIBLE);
    		this.heading.setText(text);
    	}
    }
    
    /**
     * Sets the text of the description.
     * @param text The text to display for the description.
     */
    public final void setDescription(String text)
    {
    	if (text != null)
    	{
	    	this.description.setVisibility(View.VISIBLE);
	    	this.description.setText(text);
    	}
    }
    
    /**
     * Sets the image shown in the left image view.
     * @param drawable The image to display on the left.
     */
    public final void setLeftImage(Drawable drawable)
    {
    	if (drawable != null)
    	{
    		this.leftImage.setImageDrawable(drawable);
    		this.leftImage.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Sets the background color of the dialog to the specified color.
     * @param color The color of the background.
     */
    public final void setBackgroundColor(int color)
    {
    	this.root.setBackgroundColor(color); 
    }
    
    /**
     * Any arguments that are required to be forwarded to the hosting FragmentActivity
     * when 1st Button is pressed on the dialog.
     * @return A bundle of arguments.
     */
    protected Bundle getPositiveArgs()
    {
    	// Returns no arguments by default; subclasses override this method to pass data to the
    	// host.
    	return null;
    }
    
    /**
     * Any arguments that are required to be forwarded to the hosting FragmentActivity
     * when 2nd Button is pressed on the dialog.
     * @return A bundle of arguments.
     */
    protected Bundle getNegativeArgs()
    {
    	return null;
    }
}

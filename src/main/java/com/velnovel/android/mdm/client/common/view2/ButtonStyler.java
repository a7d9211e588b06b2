package com.velnovel.android.mdm.client.common.view2;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.widget.Button;
import android.widget.LinearLayout;

import com.wifidata.view.R;

public final class ButtonStyler
{
    /**
     * Highlights a normal button with a thin coloured border.
     *
     * @param button      The button to be styled
     * @param hostContext The activity the button is in.
     */
    public static void applyBorderStyle(Button button, Activity hostContext)
    {
        // Apply the theme's border colour to the square border drawable
        LinearLayout layout = new LinearLayout(hostContext);
        // setBackground only exists from API 16, so older releases fall back to the deprecated
        // setBackgroundDrawable with the same drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            layout.setBackground(hostContext.getResources().getDrawable(R.drawable.square_border));
        }
        else
        {
            layout.setBackgroundDrawable(hostContext.getResources().getDrawable(R.drawable.square_border));
        }

        // The cast holds only while square_border inflates to a GradientDrawable; any other shape
        // type throws ClassCastException here.
        GradientDrawable gradientDrawable = ((GradientDrawable) layout.getBackground());
        // Stroke width is one raw pixel, not density scaled.
        gradientDrawable.setStroke(1, ListRowFactory.resolveThemeColor(hostContext, R.attr.button_border));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            // The button gets its own fresh drawable instance from getDrawable, not the layout's
            // stroked one.
            button.setBackground(hostContext.getResources().getDrawable(R.drawable.square_border));
        }
        else
        {
            button.setBackgroundDrawable(hostContext.getResources().getDrawable(R.drawable.square_border));
        }

        button.setTextColor(ListRowFactory.resolveThemeColor(hostContext, R.attr.text_auxiliary));
    }
}

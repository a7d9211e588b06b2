/*
 * Builds the rows of a themed plan card list: each create method inflates a row layout, fills its
 * text from string resources and colours its parts through resolveThemeColor, which reads colour
 * attributes from the context's current theme. Checkbox rows take their box image from a theme
 * attribute through loadCheckboxDrawable. The apply methods at the end re-colour rows that are
 * already inflated, using the theme of each view's own context. hideDivider and
 * createDividerDrawable are small helpers for the same rows.
 */
package com.velnovel.android.mdm.client.common.view2;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wifidata.view.R;

import java.util.Locale;

/**
 * Used for creating plan card rows populated with data.
 */
public final class ListRowFactory
{
    /**
     * Inflate an uppercase text-only list row
     */
    public static View createUppercaseRow(Context context, String label, LayoutInflater layoutInflater)
    {
        // With a null root, the layout's own layout_* attributes are not applied and the row is
        // not attached; the caller adds it to a parent.
        View v = layoutInflater.inflate(R.layout.time_scale_row, null);

        TextView textItem = (TextView) v.findViewById(R.id.menu_text);
        // The default locale drives the case mapping; a null label throws here.
        textItem.setText(label.toUpperCase(Locale.getDefault()));
        textItem.setTextColor(resolveThemeColor(context, R.attr.text_auxiliary));

        return v;
    }

    /**
     * Inflate a list row for a group title.
     */
    public static View createHeaderRow(Context context, int resId, LayoutInflater inflater)
    {
        View row = inflater.inflate(R.layout.plans_row_header, null);

        TextView title = (TextView) row.findViewById(R.id.header_title);
        View line = row.findViewById(R.id.header_line);

        // resId must name a string resource; the title and its underline both take the highlight
        // colour.
        title.setText(context.getResources().getString(resId));
        title.setTextColor(resolveThemeColor(context, R.attr.highlight));
        line.setBackgroundColor(resolveThemeColor(context, R.attr.highlight));
        return row;
    }

    /**
     * Inflate a list row for plan card.
     */
    public static View createTextRow(Context context, int resId, int resId2, LayoutInflater inflater)
    {
        View row = inflater.inflate(R.layout.plans_row_text, null);

        TextView title = (TextView) row.findViewById(R.id.title);
        TextView description = (TextView) row.findViewById(R.id.description);
        View line = row.findViewById(R.id.line_break);

        title.setText(context.getResources().getString(resId));
        description.setText(context.getResources().getString(resId2));
        // Only the description is recoloured here; the title keeps the colour set in the layout.
        description.setTextColor(resolveThemeColor(context, R.attr.text_auxiliary));
        line.setBackgroundColor(resolveThemeColor(context, R.attr.divider_line));

        return row;
    }

    /**
     * Inflate a list row for a checkbox.
     */
    public static View createCheckboxRow(Context context, int resId, LayoutInflater inflater)
    {
        View row = inflater.inflate(R.layout.plans_row_checkbox, null);

        TextView description = (TextView) row.findViewById(R.id.description);
        View line = row.findViewById(R.id.line_break);
        CheckBox checkbox = (CheckBox) row.findViewById(R.id.checkbox);

        // The checkbox image comes from the theme's checkbox_drawable attribute, so each theme can
        // supply its own box.
        Drawable d = loadCheckboxDrawable(context);
        checkbox.setButtonDrawable(d);
        description.setText(context.getResources().getString(resId));
        line.setBackgroundColor(resolveThemeColor(context, R.attr.divider_line));

        return row;
    }

    /**
     * Inflate a list row for a plan card with hidden description.
     */
    public static View createHiddenDescriptionRow(Context context, int resId, LayoutInflater inflater)
    {
        // Reuses the plans_row_text layout of createTextRow; GONE, unlike INVISIBLE, frees the
        // description's space so the row shrinks to the title.
        View row = inflater.inflate(R.layout.plans_row_text, null);

        TextView title = (TextView) row.findViewById(R.id.title);
        TextView description = (TextView) row.findViewById(R.id.description);
        View line = row.findViewById(R.id.line_break);

        description.setVisibility(View.GONE);
        title.setText(context.getResources().getString(resId));
        line.setBackgroundColor(resolveThemeColor(context, R.attr.divider_line));

        return row;
    }

    /**
     * Inflate a list row for a checkbox with two lines.
     */
    public static View createCheckboxRowTwoLines(Context context, int resId, int resId2, LayoutInflater inflater)
    {
        View row = inflater.inflate(R.layout.plans_row_checkbox, null);

        TextView description = (TextView) row.findViewById(R.id.description);
        TextView descriptionTwo = (TextView) row.findViewById(R.id.description_two);
        // Set visible explicitly so the second line shows whatever the layout declares.
        descriptionTwo.setVisibility(View.VISIBLE);
        View line = row.findViewById(R.id.line_break);
        CheckBox checkbox = (CheckBox) row.findViewById(R.id.checkbox);

        Drawable d = loadCheckboxDrawable(context);
        checkbox.setButtonDrawable(d);
        description.setText(context.getResources().getString(resId));
        descriptionTwo.setText(context.getResources().getString(resId2));
        line.setBackgroundColor(resolveThemeColor(context, R.attr.divider_line));
        descriptionTwo.setTextColor(resolveThemeColor(context, R.attr.text_auxiliary));

        return row;
    }

    /**
     * Fill a plans row with a custom checkbox image.
     */
    public static View fillCheckboxRow(Context context, int resId, int resId2, LayoutInflater inflater, View root)
    {
        // Passing root supplies the parent's layout params while attachToRoot false leaves adding
        // the row to the caller; root must be a ViewGroup or the cast throws.
        View row = inflater.inflate(R.layout.plans_row_checkbox, (ViewGroup) root, false);

        TextView description = (TextView) row.findViewById(R.id.description);
        TextView descriptionTwo = (TextView) row.findViewById(R.id.description_two);

        descriptionTwo.setVisibility(View.VISIBLE);
        descriptionTwo.setTextColor(resolveThemeColor(context, R.attr.text_auxiliary));
        View line = row.findViewById(R.id.line_break);
        CheckBox checkbox = (CheckBox) row.findViewById(R.id.checkbox);

        Drawable d = loadCheckboxDrawable(context);
        checkbox.setButtonDrawable(d);
        description.setText(context.getResources().getString(resId));
        descriptionTwo.setText(context.getResources().getString(resId2));
        line.setBackgroundColor(resolveThemeColor(context, R.attr.divider_line));

        return row;
    }

    /**
     * Inflate a button row for the given string.
     */
    public static View createButtonRow(Context context, int resId, LayoutInflater inflater)
    {
        View row = inflater.inflate(R.layout.plans_row_button, null);
        LinearLayout button = (LinearLayout) row.findViewById(R.id.button);
        EditText editText = (EditText) row.findViewById(R.id.edit_text);
        TextView buttonText = (TextView) row.findViewById(R.id.button_text);
        TextView descriptionButton = (TextView) row.findViewById(R.id.description);
        View line = row.findViewById(R.id.line_break);

        editText.setVisibility(View.GONE);
        buttonText.setVisibility(View.VISIBLE);
        // The button's background must be a GradientDrawable (a shape drawable) or the cast
        // throws; the border stroke is 1 pixel wide.
        GradientDrawable gradientDrawable = ((GradientDrawable) button.getBackground());
        gradientDrawable.setStroke(1, resolveThemeColor(context, R.attr.button_border));

        // The button label starts empty; only the description receives text here.
        buttonText.setText("");
        descriptionButton.setText(context.getResources().getString(resId));
        line.setBackgroundColor(resolveThemeColor(context, R.attr.divider_line));

        return row;
    }

    /**
     * Inflate a row for the switcher, displaying the given description.
     */
    public static View createSwitchRow(Context context, int resId, LayoutInflater inflater)
    {
        // Same layout as createButtonRow, but it reveals the switch container and borders the
        // button and both switch halves instead of toggling the edit text.
        View row = inflater.inflate(R.layout.plans_row_button, null);

        LinearLayout buttonLayout = (LinearLayout) row.findViewById(R.id.switch_container);
        LinearLayout button = (LinearLayout) row.findViewById(R.id.button);
        LinearLayout switch1 = (LinearLayout) row.findViewById(R.id.switch_one);
        LinearLayout switch2 = (LinearLayout) row.findViewById(R.id.switch_two);
        TextView descriptionButton = (TextView) row.findViewById(R.id.description);
        View line = row.findViewById(R.id.line_break);

        buttonLayout.setVisibility(View.VISIBLE);
        GradientDrawable buttonDrawable = ((GradientDrawable) button.getBackground());
        buttonDrawable.setStroke(1, resolveThemeColor(context, R.attr.button_border));
        GradientDrawable switchDrawable = ((GradientDrawable) switch1.getBackground());
        switchDrawable.setStroke(1, resolveThemeColor(context, R.attr.button_border));
        GradientDrawable switchDrawable2 = ((GradientDrawable) switch2.getBackground());
        switchDrawable2.setStroke(1, resolveThemeColor(context, R.attr.button_border));

        descriptionButton.setText(context.getResources().getString(resId));
        line.setBackgroundColor(resolveThemeColor(context, R.attr.divider_line));

        return row;
    }

    /**
     * Hides a row's divider.
     */
    public static void hideDivider(View row)
    {
        View line = row.findViewById(R.id.line_break);
        // Rows without a line_break view, such as header rows that use header_line, are left
        // unchanged; INVISIBLE keeps the divider's space so the row height stays the same.
        if (line != null)
            line.setVisibility(View.INVISIBLE);
    }

    /**
     * Generate a rectangle outlined in the theme's button border colour.
     */
    public static ShapeDrawable createDividerDrawable(Context context)
    {
        // Only the outline is painted because the style is STROKE; the width is the dimension in
        // whole pixels.
        ShapeDrawable result = new ShapeDrawable(new RectShape());
        result.getPaint().setColor(resolveThemeColor(context, R.attr.button_border));
        result.getPaint().setStyle(Paint.Style.STROKE);
        result.getPaint().setStrokeWidth(context.getResources().getDimensionPixelSize(R.dimen.custom_checkbox_border_thickness));
        return result;
    }

    /**
     * Return the color for the supplied theme attribute.
     */
    public static int resolveThemeColor(Context context, int attributeId)
    {
        Resources.Theme currentTheme = context.getTheme();
        TypedValue value = new TypedValue();
        // With resolveRefs true, attribute references are followed to the final value, so data
        // holds the colour as an ARGB int when the attribute ends in a colour.
        currentTheme.resolveAttribute(attributeId, value, true);
        return value.data;
    }

    /**
     * Returns the checkbox drawable for the current theme.
     *
     * @return The drawable for the current theme
     */
    private static Drawable loadCheckboxDrawable(Context context)
    {
        Resources.Theme currentTheme = context.getTheme();
        // The array holds one entry, read at index 0; if the theme lacks the attribute, resId is 0
        // and getDrawable throws Resources.NotFoundException.
        TypedArray attributes = currentTheme.obtainStyledAttributes(new int[] { R.attr.checkbox_drawable });
        final int resId = attributes.getResourceId(0, 0);
        Drawable result = context.getResources().getDrawable(resId);
        // Recycling returns the TypedArray to the framework pool and must come after the last read
        // from it.
        attributes.recycle();
        return result;
    }

    /**
     * Re-applies to an inflated header row the same highlight colours that createHeaderRow sets.
     */
    public static void applyHeaderTheme(View v)
    {
        TextView title = (TextView) v.findViewById(R.id.header_title);
        View line = v.findViewById(R.id.header_line);
        title.setTextColor(resolveThemeColor(v.getContext(), R.attr.highlight));
        line.setBackgroundColor(resolveThemeColor(v.getContext(), R.attr.highlight));
    }

    /**
     * Expects description, description_two and line_break, as the checkbox rows built here have;
     * the main description gets text_color, which the create methods leave to the layout.
     */
    public static void applyDescriptionTheme(View v)
    {
        TextView description = (TextView) v.findViewById(R.id.description);
        TextView descriptionTwo = (TextView) v.findViewById(R.id.description_two);
        View line = v.findViewById(R.id.line_break);
        description.setTextColor(resolveThemeColor(v.getContext(), R.attr.text_color));
        descriptionTwo.setTextColor(resolveThemeColor(v.getContext(), R.attr.text_auxiliary));
        line.setBackgroundColor(resolveThemeColor(v.getContext(), R.attr.divider_line));
    }

    /**
     * Needs only description and line_break, so it suits both checkbox rows and single-line rows.
     */
    public static void applyDescriptionOnlyTheme(View v)
    {
        TextView description = (TextView) v.findViewById(R.id.description);
        View line = v.findViewById(R.id.line_break);
        description.setTextColor(resolveThemeColor(v.getContext(), R.attr.text_color));
        line.setBackgroundColor(resolveThemeColor(v.getContext(), R.attr.divider_line));
    }

    /**
     * Needs title and line_break, as in the plans_row_text layout.
     */
    public static void applyTitleTheme(View v)
    {
        TextView title = (TextView) v.findViewById(R.id.title);
        View line = v.findViewById(R.id.line_break);
        title.setTextColor(resolveThemeColor(v.getContext(), R.attr.text_color));
        line.setBackgroundColor(resolveThemeColor(v.getContext(), R.attr.divider_line));
    }
}

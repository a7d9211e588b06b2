/*
 * Draws per-app usage as a rotatable pie chart with a paged legend below it, and switches the two
 * buttons between data and time views. showUsage groups the stats into at most five legend
 * entries, feeds their byte totals to the PieChartDrawable, formats the total on the buttons and
 * resets the rotation. Dragging the pie rotates it and pages the legend towards the slice at the
 * top. Releasing snaps the pie to the current page's slice, and selecting a legend page rotates
 * that slice into place. rotationAngle is the shared target angle that touch, paging and animation
 * callbacks all update.
 */
package com.velnovel.android.mdm.client.common.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.internal.nineoldandroids.animation.Animator;
import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;
import com.velnovel.android.mdm.client.common.AvenirFont;
import com.velnovel.android.mdm.client.common.FontLoader;
import com.velnovel.android.mdm.client.common.adapter.PieLegendAdapter;
import com.velnovel.android.mdm.client.common.data.UsageDetail;
import com.velnovel.android.mdm.client.common.interfaces.CategoryListener;
import com.velnovel.android.mdm.client.common.interfaces.IUsageStat;
import com.velnovel.android.mdm.client.common.view.InfiniteViewPager;
import com.velnovel.android.mdm.client.common.view.PieChartDrawable;
import com.velnovel.android.mdm.client.common.view2.RelativeSizeText;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.util.DataFormatter;
import com.wifidata.view.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * The Apps Pie Fragment which allows for rotation
 */
@SuppressLint("NewApi")
public class AppsPieFragment extends BaseFragment implements ViewPager.OnPageChangeListener, com.actionbarsherlock.internal.nineoldandroids.animation.Animator.AnimatorListener
{

    private TextView                           dataButton;
    private TextView                           timeButton;
    /**
     * Slice colours in order. The size of this list also caps how many legend entries
     * populateCategories creates, and the last entry collects the rest.
     */
    private List<Integer>                      colors;
    /**
     * The single colour used for the placeholder slice when there is no usage.
     */
    private List<Integer>                      disabledColors;
    /**
     * Legend entries keyed by slice index, which is also the legend page position. The map is
     * rebuilt on each populateCategories call.
     */
    private Map<Integer, UsageDetail >       categoryEntries;
    private LayoutInflater                     inflater;
    private Typeface                           avenirBold;
    private Typeface                           avenirRegular;
    PieChartDrawable                           pieDrawable;
    InfiniteViewPager                             viewPager;
    private PieLegendAdapter                       legendAdapter;
    ImageView                                  pieView;

    private FrameLayout pieRootLayout;
    private View                               rootView;
    private LinearLayout viewPagerContainer;
    private ObjectAnimator                     rotationAnimator;
    /**
     * Target rotation of the pie in degrees. On Honeycomb and later it can pass 360 while
     * animating, and it is normalized when the animation ends.
     */
    double                                     rotationAngle;
    CategoryListener categorySelector;
    /**
     * The finger's angle when the drag began, or at the last move on pre-Honeycomb devices, used
     * to compute each rotation step.
     */
    double                                     touchAngle     = 0;
    /**
     * True while a drag that began on the pie is in progress. During a drag, button clicks are
     * ignored and page selection does not animate.
     */
    boolean                                    touching       = false;
    /**
     * Before Honeycomb the view's rotation property is not used, so the drawable's start angle is
     * changed instead.
     */
    static final boolean                       isPreHoneycomb = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        Resources resources = getResources();
        // Theme colours are resolved here, once the activity theme is available.
        colors = new ArrayList<Integer>();
        colors.add(getThemeColor(R.attr.pie_chart_1));
        colors.add(getThemeColor(R.attr.pie_chart_2));
        colors.add(getThemeColor(R.attr.pie_chart_3));
        colors.add(getThemeColor(R.attr.pie_chart_4));
        colors.add(getThemeColor(R.attr.pie_chart_5));
        
        this.colors = colors;
        disabledColors = new ArrayList<Integer>();
        disabledColors.add(getThemeColor(R.attr.disabled));

        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.pie, container, false);
        viewPager = (InfiniteViewPager) rootView.findViewById(R.id.view_pager);
        viewPagerContainer = (LinearLayout) rootView.findViewById(R.id.viewpager_container);
        dataButton = (TextView) rootView.findViewById(R.id.data_button);
        dataButton.setTextColor(getThemeColor(R.attr.text_color));
        timeButton = (TextView) rootView.findViewById(R.id.time_button);
        timeButton.setTextColor(getThemeColor(R.attr.text_color));
        
        pieRootLayout = (FrameLayout) rootView.findViewById(R.id.frame_layout_root);
        
        pieView = (ImageView) rootView.findViewById(R.id.pie);
        pieDrawable = new PieChartDrawable();
        pieDrawable.setPadding(resources.getDimensionPixelSize(R.dimen.pie_chart_default_horizontal_padding),
                resources.getDimensionPixelSize(R.dimen.pie_chart_default_vertical_padding));
        pieDrawable.setStrokeWidth((float) resources.getDimensionPixelSize(R.dimen.app_pie_chart_stroke_width));
        pieDrawable.setBorderColor(getThemeColor(R.attr.app_background));
        pieView.setImageDrawable(pieDrawable);
        // One legend page is kept on each side of the one shown.
        viewPager.setOffscreenPageLimit(1);

        // Both buttons share one listener, so tapping either one flips the category between Data
        // and FaceTime through the category listener. Any running rotation is cancelled first.
        View.OnClickListener btnListener = new View.OnClickListener() {
            
            @Override
            public final void onClick(View v)
            {
                if (!touching)
                {
                    UsageCategoryEnum category = categorySelector.getCategory();
                    cancelAnimation();
                    if (category != UsageCategoryEnum.Data)
                    {
                        categorySelector.setCategory(UsageCategoryEnum.Data);
                    }
                    else
                    {
                        categorySelector.setCategory(UsageCategoryEnum.FaceTime);
                    }
                }
                
            }
        };
        
        dataButton.setOnClickListener(btnListener);
        timeButton.setOnClickListener(btnListener);
        
        viewPager.setOnPageChangeListener(this);
        pieView.setOnTouchListener(new View.OnTouchListener() {

            /**
             * Pages the legend step by step towards the slice that is currently at the top of the pie.
             */
            private void rotateToIndexIfNeeded()
            {
                // Looks up the slice at 90 minus the current rotation, normalized into 0 to 360.
                // For example, with rotationAngle 120 that is -30, which becomes 330.
                final int index = pieDrawable.indexAt(normalizeAngle(90 - rotationAngle));
                final InfiniteViewPager pager = viewPager;

                if (index != pager.getCurrentItem())
                {
                    // Each posted run moves one page and reposts itself while the gap measured at
                    // the start of that run is more than one page. Going from page 0 to page 3
                    // therefore takes three runs.
                    pager.post(new Runnable() {

                        @Override
                        public final void run()
                        {
                            int current = pager.getCurrentItem();
                            if (index > current)
                            {
                                pager.moveToNextPage();
                            }
                            else if (index < current)
                            {
                                pager.moveToPreviousPage();
                            }
                            if (Math.abs(index - current) > 1)
                            {
                                pager.post(this);
                            }
                        }
                    });
                }
            }

            @Override
            public final boolean onTouch(final View v, final MotionEvent event)
            {
                final int action = event.getAction();
                float x = event.getX();
                float y = event.getY();

                Rect rect = new Rect();
                pieView.getDrawingRect(rect);

                int width = rect.width();
                int height = rect.height();

                PieLayout layout = new PieLayout();
                layout.width = width;
                layout.height = height;
                layout.radius = Math.min(layout.width - layout.horizontalPadding, layout.height - layout.topPadding - layout.bottomPadding - layout.horizontalPadding) / 2f;
                // The PieLayout padding fields keep their default of zero, so the centre is simply
                // the middle of the view's drawing rectangle.
                layout.centerX = layout.width * 0.5f;
                layout.centerY = layout.height * 0.5f;

                switch (action)
                {
                case MotionEvent.ACTION_DOWN:
                    // Only a touch that lands on the pie starts a drag. Other touches leave
                    // touching false, so the later move and up events are ignored.
                    if (pieDrawable.containsPoint(x, y))
                    {
                        cancelAnimation();
                        touching = true;
                        // angle is measured clockwise from the top:
                        // top right: 0 < a < 90
                        // bottom right: 90 < a < 180
                        // top left: 0 > a > -90
                        // bottom left: -90 > a > -180
                        touchAngle = Math.toDegrees(Math.atan2(event.getX() - layout.centerX, layout.centerY - event.getY()));
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (touching)
                    {
                        double angle = Math.toDegrees(Math.atan2(event.getX() - layout.centerX, layout.centerY - event.getY()));
                        // The step is normalized into 0 to 360, so a backward drag of -5 degrees
                        // becomes 355, which gives the same orientation.
                        double delta = normalizeAngle(angle - touchAngle);
                        // Before Honeycomb only the drawable's start angle changes, so the
                        // reference angle must follow the finger to keep each step incremental. On
                        // later versions the view itself rotates, and touch coordinates arrive
                        // already in its rotated frame.
                        if (isPreHoneycomb)
                        {
                            touchAngle = angle;
                        }
                        // A zero duration applies the step at once, and then the legend is paged
                        // towards the slice now at the top.
                        animateRotation(delta, 0);
                        rotateToIndexIfNeeded();
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (touching)
                    {
                        touching = false;
                        // On release the pie is animated by the difference between the angle at
                        // the top and the current page's slice angle, which snaps that slice into
                        // place.
                        double angle = 90 - rotationAngle;
                        rotateTo(normalizeAngle(angle) - pieDrawable.angleOf(viewPager.getCurrentItem()));
                    }
                default:
                    break;
                }
                // Consuming every event keeps the pie receiving the move and up events of the
                // gesture.
                return true;
            }
        });
        
        // Touches anywhere in the container are forwarded to the pager, so swipes outside the
        // pager's own bounds still change pages.
        viewPagerContainer.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                return viewPager.dispatchTouchEvent(event);
            }
        });
        
        // The view stays invisible until showUsage has filled in data.
        rootView.setVisibility(View.INVISIBLE);
        
        return rootView;

    }

    @Override
    public void onAttach(final Activity activity)
    {
        super.onAttach(activity);
        // Fonts are loaded on attach because showUsage sets them on the buttons, so showUsage
        // needs the fragment to be attached.
        avenirBold = FontLoader.getTypeface(getActivity(), AvenirFont.AvenirBold);
        avenirRegular = FontLoader.getTypeface(getActivity(), AvenirFont.AvenirRegular);

    }

    @Override
    public final void onPageScrolled(final int arg0, final float arg1, final int arg2)
    {
        // Do Nothing
    }

    @Override
    public final void onPageSelected(final int position)
    {
        int index = viewPager.getCurrentItem();
        // Pages are keyed by slice index, so a missing entry leaves the pie where it is.
        UsageDetail entry = categoryEntries.get(index);

        if (entry != null)
        {
            // The angle returned by pieDrawable.rotateTo is added to rotationAngle over one
            // second. During a drag the touch code owns the rotation, so this only animates when
            // not touching.
            double angle = pieDrawable.rotateTo(entry.getSliceIndex());
            if (!touching)
            {
                rotateTo(angle);
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(final int page)
    {
        // Do nothing
    }

    /**
     * Set the category selection listener
     */
    public final void setCategoryListener(final CategoryListener l)
    {
        categorySelector = l;
    }

    /**
     * Sets whether or not paging is allowed
     */
    public final void setPagingEnabled(boolean paging)
    {
        // Needs the view from onCreateView to exist.
        viewPager.setSwipeEnabled(paging);
    }

    /**
     * In Data mode the total argument is formatted as bytes; otherwise it is read as seconds. Needs
     * a category listener and onCreateView to have run first.
     */
    public final void showUsage(final List<IUsageStat> usageStats, final long total)
    {
        // Slice values are gathered in reverse list order, matching the reverse walk in
        // populateCategories, so slice i and legend entry i describe the same stats.
        List<Double> uiList = new ArrayList<Double>();
        
        //Show the pieRootLayout
        pieRootLayout.setVisibility(View.VISIBLE);
        
        Context context = getActivity();
        legendAdapter = new PieLegendAdapter(inflater);
        // A fresh adapter is made on each call and set on the pager before populateCategories
        // fills it through setData.
        viewPager.setInfiniteAdapter(legendAdapter);
        populateCategories(usageStats, (double) total);
        // The category decides which button shows the formatted total in bold and which shows a
        // caption in the auxiliary colour.
        UsageCategoryEnum displayMode = categorySelector.getCategory();
        Resources resources = getResources();
        if (displayMode == UsageCategoryEnum.Data)
        {
            dataButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.pie_button_usage_text_size));
            dataButton.setTypeface(avenirBold);
            TextView widget = dataButton;
            long totalBytes = total;
            DataFormatter dataUnit = DataFormatter.forBytes(totalBytes);
            String unit = DataFormatter.format(getActivity(), totalBytes,dataUnit,false);
            // Unit labels are scaled by the ratio of the unit text size to the usage text size, so
            // they render smaller than the number.
            float labelRatio = getResources().getDimension(R.dimen.pie_button_unit_text_size) / getResources().getDimension(R.dimen.pie_button_usage_text_size);

            CharSequence usage = RelativeSizeText.relativeSize(unit, 1);
            CharSequence sizeSuffix = RelativeSizeText.relativeSize(dataUnit.getLabel(context), labelRatio);
            widget.setText(TextUtils.concat(TextUtils.concat("", usage), sizeSuffix));
            dataButton.setTextColor(getThemeColor(R.attr.text_color));
            timeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.pie_button_category_text_size));
            timeButton.setTypeface(avenirRegular);
            timeButton.setText(resources.getString(R.string.DataCaption));
            timeButton.setTextColor(getThemeColor(R.attr.text_auxiliary));
        }
        else
        {
            dataButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.pie_button_category_text_size));
            dataButton.setText(resources.getString(R.string.TimeCaption));
            dataButton.setTypeface(avenirRegular);
            dataButton.setTextColor(getThemeColor(R.attr.text_auxiliary));
            timeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.pie_button_usage_text_size));
            TextView widget = timeButton;
            CharSequence time = "";
            // For 3725 seconds this gives hours 1, minutes 2 and seconds 5, and only the hour and
            // minute parts are shown. For 45 seconds, hours and minutes are 0, so only seconds
            // show. For 3600, minutes is 0 but still shows because hour text already exists.
            long hours = total / 3600;
            long minutes = total % 3600 / 60;
            long seconds = total % 60;

            float labelRatio = getResources().getDimension(R.dimen.pie_button_unit_text_size) / getResources().getDimension(R.dimen.pie_button_usage_text_size);

            if (hours > 0)
            {
                CharSequence hoursText = RelativeSizeText.relativeSize(String.format("%d", hours), 1);
                CharSequence hoursSuffix = RelativeSizeText.relativeSize(resources.getString(R.string.TimeUnitAbbreviation_Hours), labelRatio);
                time = TextUtils.concat(TextUtils.concat(time, hoursText), hoursSuffix);
            }
            if (minutes > 0 || time.length() != 0)
            {
                CharSequence minutesText = RelativeSizeText.relativeSize(String.format("%d", minutes), 1);
                CharSequence minutesSuffix = RelativeSizeText.relativeSize(resources.getString(R.string.TimeUnitAbbreviation_Minutes), labelRatio);
                time = TextUtils.concat(TextUtils.concat(time, minutesText), minutesSuffix);
            }
            // Seconds appear only when there is less than an hour, so a total of 0 yields a zero
            // seconds part.
            if (hours == 0)
            {
                CharSequence secondsText = RelativeSizeText.relativeSize(String.format("%d", seconds), 1);
                CharSequence secondsSuffix = RelativeSizeText.relativeSize(resources.getString(R.string.TimeUnitAbbreviation_Seconds), labelRatio);
                time = TextUtils.concat(TextUtils.concat(time, secondsText), secondsSuffix);
            }
            widget.setText(time);
            timeButton.setTypeface(avenirBold);
            timeButton.setTextColor(getThemeColor(R.attr.text_color));
        }

        // Slice sizes come from getTotalBytes in both modes.
        for (int i = usageStats.size() - 1; i >= 0; i--)
        {
            uiList.add((double) usageStats.get(i).getTotalBytes());
        }

        // With no stats, a single slice of value 1.0 fills the whole pie in the disabled colour
        // with a white highlight.
        if (uiList.isEmpty())
        {
            pieDrawable.setColors(disabledColors);
            pieDrawable.setHighlightColor(Color.WHITE);
            uiList.add(1.0);
        }
        else
        {
            pieDrawable.setColors(colors);
            pieDrawable.setHighlightColor(getThemeColor(R.attr.pie_chart_highlight));
        }
        pieDrawable.setValues(uiList);
        // Rotation restarts from zero, then animates to the angle the drawable reports for slice
        // 0, and the legend returns to the first page.
        rotationAngle = 0;
        rotateTo(pieDrawable.rotateTo(0));
        viewPager.setCurrentItem(0);
        rootView.setVisibility(View.VISIBLE);
    }

    private void populateCategories(final List<IUsageStat> usageStats, final double total)
    {
        // Walks the stats from last to first. With five colours maxLength is 4, so the first four
        // visited get their own entries, while the fifth and any later ones merge into entry 4,
        // labelled Other.
        ListIterator<IUsageStat> it = usageStats.listIterator(usageStats.size());
        int maxLength = colors.size() - 1;
        categoryEntries = new LinkedHashMap<Integer, UsageDetail>();
        int count = 0;

        while (it.hasPrevious())
        {
            IUsageStat entry = it.previous();
            int index = Math.min(count, maxLength);
            UsageDetail detail = categoryEntries.get(index);

            if (detail == null)
            {
                detail = new UsageDetail();
                detail.setSliceIndex(index);
                detail.setColor(getThemeColor(R.attr.pie_legend_unselected));
                detail.setLabel(index == colors.size() - 1 ? getResources().getString(R.string.AppDisplayNames_Other) : entry.getApp().getName());
                // The ratio is a percentage of total; for example, 250 bytes out of 1000 gives
                // 25.0.
                detail.setRatio((double) entry.getTotalBytes() / total * 100);
                detail.setCategory(categorySelector.getCategory());
                detail.setTotal(entry.getTotalBytes());
                categoryEntries.put(index, detail);
            }
            else
            {
                // Merged stats add both their percentage and their byte total to the existing
                // entry.
                detail.setRatio(detail.getRatio() + (double) entry.getTotalBytes() / total * 100);
                detail.setTotal(detail.getTotal()+ entry.getTotalBytes());
            }
            count++;
        }

        View leftPad = rootView.findViewById(R.id.pager_pad_left);
        View rightPad = rootView.findViewById(R.id.pager_pad_right);

        // When there is no usage, show a single placeholder entry
        if (categoryEntries.isEmpty())
        {
            Resources resources = getResources();
            UsageDetail detail = new UsageDetail();
            detail.setSliceIndex(0);
            detail.setColor(getThemeColor(R.attr.text_color));
            detail.setLabel(resources.getString(R.string.NoUsage));
            detail.setCategory(categorySelector.getCategory());
            detail.setRatio(0.0);

            categoryEntries.put(0, detail);

            // Hide the pager padding
            leftPad.setVisibility(View.GONE);
            rightPad.setVisibility(View.GONE);
        }
        else
        {
            // The side pads are shown again once real entries exist, since an earlier call may
            // have hidden them.
            leftPad.setVisibility(View.VISIBLE);
            rightPad.setVisibility(View.VISIBLE);
        }

        // LinkedHashMap keeps insertion order, which here is ascending slice index, so legend
        // pages line up with slices.
        legendAdapter.setData(new ArrayList<UsageDetail>(categoryEntries.values()));
    }

    private void animateRotation(double delta, long duration)
    {
        // The drawable's selected state follows touching on every call, even when the step is
        // zero.
        pieDrawable.setSelected(touching);

        if (delta != 0)
        {
            // rotationAngle holds the target. On later versions the animator moves the view from
            // its current rotation to this value over duration, which is 0 for drag steps.
            rotationAngle += delta;
            if (isPreHoneycomb)
            {
                rotationAngle = normalizeAngle(rotationAngle);
                pieDrawable.setStartAngle((float) rotationAngle);
                pieView.invalidateDrawable(pieDrawable);
            }
            else
            {
                // Any running animator is cancelled first, so two animators never drive the
                // rotation property together.
                cancelAnimation();
                rotationAnimator = ObjectAnimator.ofFloat(pieView, "rotation", (float) rotationAngle);
                rotationAnimator.setDuration(duration);
                rotationAnimator.addListener(this);
                rotationAnimator.start();
            }
        }
    }

    /**
     * Only an animator that has started is cancelled; the reference itself is cleared in
     * onAnimationEnd.
     */
    final void cancelAnimation()
    {
        if (rotationAnimator != null)
        {
            if (rotationAnimator.isStarted())
            {
                rotationAnimator.cancel();
            }
        }
    }

 
    private void rotateTo(double angle)
    {
        // angle is a step added to rotationAngle, not an absolute angle. It animates over 1000 ms
        // and also starts the drawable's own animation.
        animateRotation(angle, 1000);
        pieDrawable.startAnimation();
    }

 

    /**
     * Maps any angle into the range 0 to 360; for example, -30 gives 330, 750 gives 30 and 360
     * gives 0.
     */
    private static double normalizeAngle(double a)
    {
        double angle = a % 360.0;

        if (angle < 0.0)
        {
            return 360.0 + angle;
        }

        return angle;
    }

    @Override
    public void onAnimationStart(Animator animator)
    {
        // Do nothing
    }

    @Override
    public void onAnimationEnd(Animator animator)
    {
        // Only the current animator normalizes rotationAngle and reapplies it to the view. This
        // keeps the same orientation while stopping the stored angle from growing past 360.
        animator.removeAllListeners();
        if (animator == rotationAnimator)
        {
            rotationAngle = normalizeAngle(rotationAngle);
            pieView.setRotation((float) rotationAngle);
            rotationAnimator = null;
        }
    }

    @Override
    public void onAnimationCancel(Animator animator)
    {
        // A cancelled animator only drops its listeners and leaves rotationAngle at its
        // unnormalized target.
        animator.removeAllListeners();
    }

    @Override
    public void onAnimationRepeat(Animator animator)
    {
        // Do nothing
    }

    //Local class
    static final class PieLayout {
        public float horizontalPadding;
        public float topPadding;
        public float bottomPadding;
        public float radius;
        public float centerX;
        public float centerY;
        public float width;
        public float height;
    }
}

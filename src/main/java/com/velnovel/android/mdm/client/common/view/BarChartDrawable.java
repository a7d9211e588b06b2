/*
 * Draws a stacked bar chart of byte usage per time interval, with y-axis grid lines labelled in
 * bytes and x-axis date labels, some of which are replaced by moon or sun icons. Callers call
 * setRange and addSeries, then clearCache, and draw renders everything once into a cached bitmap.
 * Bars are built as paths in a unit square: x is the fraction of the time span and y is one minus
 * the value over the axis maximum. These paths are then scaled to the chart area. Fields such as
 * stackedOffsets, maxBarTop, minX and maxX carry state from one drawing step to the next, so the
 * order of steps inside draw matters.
 */
package com.velnovel.android.mdm.client.common.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.velnovel.android.mdm.client.common.AvenirFont;
import com.velnovel.android.mdm.client.common.FontLoader;
import com.velnovel.android.mdm.client.common.activity.GraphActivity;
import com.velnovel.android.mdm.client.common.data.BarGraphSeries;
import com.velnovel.android.mdm.client.common.interfaces.IUsageStat;
import com.velnovel.android.mdm.client.common.view2.ListRowFactory;
import com.velnovel.android.mdm.client.common.view2.LocalizedDateFormat;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.util.BoundaryType;
import com.velnovel.android.mdm.common.util.CalendarUtils;
import com.velnovel.android.mdm.common.util.DataFormatter;
import com.wifidata.view.R;

import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public final class BarChartDrawable
  extends Drawable
{
  // Multipliers of the data unit tried in turn until the axis maximum covers the largest total
  private static final int[] bucketSizes = new int[] { 2, 4, 6, 8, 10, 20, 40, 60, 80, 100, 200, 400, 600, 800, 1024 };
  /**
   * Fractions of the axis maximum where drawGridLines draws lines and drawBarLabels draws byte
   * labels, at half and at full height.
   */
  private static final float[] gridFractions = new float[] { 0.5F, 1.0F };
  private GraphActivity activity;
  /**
   * Whole rendered chart, reused by every draw until clearCache recycles it and sets it to null.
   */
  private Bitmap cachedBitmap;
  private boolean showGridLines;
  private boolean showXAxis;
  private float padding;
  private float topPadding;
  private float bottomPadding;
  private float leftPadding;
  private float rightPadding;
  private float minDataPointSize;
  private float xAxisHeight;
  private float majorBubbleRadius;
  private float majorTickHeight;
  private float separatorLineWidth;
  /**
   * Leftmost and rightmost tick x positions from the last drawXAxisLabels call, used by
   * drawGridLines as the extent of its lines.
   */
  private float minX;
  private float maxX;
  private Typeface typeface;
  private float yAxisTextHPadding;
  private float yAxisTextVPadding;
  private Paint paint;
  private IntervalTypeEnum intervalType;
  private List<BarGraphSeries> seriesList;
  private Format dateFormat;
  /**
   * Largest per-bucket byte total, or zero when it must be recomputed. After the axis is raised it
   * holds the tallest stacked bar instead.
   */
  private long maxTotal;
  /**
   * Highest bar top in bytes from the last path build, counting stacking and minimum heights. Zero
   * means no bar was built.
   */
  private long maxBarTop;
  /**
   * Axis maximum in bytes, or zero when getAxisMax must recompute it.
   */
  private long axisMax;
  /**
   * Minimum bar height in bytes, so that small nonzero values still show at least minDataPointSize
   * pixels tall.
   */
  private long minBarValue;
  /**
   * Start, span, bin width and tick spacing are all in seconds.
   */
  private double startTime;
  private double timeSpan;
  private double binSize;
  private double tickStep;
  private Date endDate;
  /**
   * Running stacked top in bytes for each bucket start time, so each later series draws its bar on
   * top of the earlier ones in the same bucket.
   */
  private HashMap<Double, Long> stackedOffsets;
  /**
   * Cached hourly labels for midnight and noon, plus their icons. The labels are cleared when the
   * range or interval changes.
   */
  private String moonLabel;
  private Bitmap moonBitmap;
  private String sunLabel;
  private Bitmap sunBitmap;

  public BarChartDrawable(GraphActivity activity)
  {
    this.activity = activity;
    this.showGridLines = true;
    this.showXAxis = true;
    this.padding = this.activity.getResources().getDimensionPixelSize(R.dimen.bar_chart_padding);
    this.topPadding = this.activity.getResources().getDimensionPixelSize(R.dimen.bar_chart_default_top_padding);
    this.bottomPadding = this.activity.getResources().getDimensionPixelSize(R.dimen.bar_chart_default_bottom_padding);
    this.leftPadding = this.activity.getResources().getDimensionPixelSize(R.dimen.bar_chart_default_left_padding);
    this.rightPadding = this.activity.getResources().getDimensionPixelSize(R.dimen.bar_chart_default_right_padding);
    this.minDataPointSize = this.activity.getResources().getDimensionPixelSize(R.dimen.bar_chart_min_data_point_size);
    this.majorBubbleRadius = this.activity.getResources().getDimensionPixelSize(R.dimen.bar_chart_major_bubble_radius);
    this.majorTickHeight = this.activity.getResources().getDimensionPixelSize(R.dimen.bar_chart_major_tick_height);
    this.separatorLineWidth = this.activity.getResources().getDimensionPixelSize(R.dimen.bar_chart_separator_line_width);
    this.yAxisTextHPadding = this.activity.getResources().getDimensionPixelSize(R.dimen.bar_chart_y_axis_text_horizontal_padding);
    this.yAxisTextVPadding = this.activity.getResources().getDimensionPixelSize(R.dimen.bar_chart_y_axis_text_vertical_padding);
    // Reserves room for two label lines, each with padding, plus the separator line and the tick.
    this.xAxisHeight = (2.0F * (this.padding + getAxisTextSize()) + this.separatorLineWidth + this.majorTickHeight);
    reset();
  }

  @Override
  public final void draw(Canvas canvas)
  {
    // setRange must have been called before this point, because bucket times and label formats
    // depend on the interval type and time span it sets.
    if ((this.seriesList != null) && (this.seriesList.size() > 0))
    {
      if (this.cachedBitmap == null)
      {
        Rect bounds = copyBounds();
        if ((bounds.width() > 0) && (bounds.height() > 0))
        {
          float width = bounds.width();
          float height = bounds.height();
          RectF pathBounds = new RectF();
          Bitmap bitmap = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);
          Canvas bitmapCanvas = new Canvas(bitmap);
          float chartWidth = width - 0.0F - this.leftPadding - this.rightPadding;
          float chartHeight = height - this.topPadding - this.bottomPadding;
          this.stackedOffsets = new LinkedHashMap<>();
          this.maxBarTop = 0L;
          // Converts the minimum pixel height into bytes at the current scale. For example, 4 px
          // with an axis maximum of 1,000,000 and a chart height of 500 gives 8000 bytes. This
          // uses the height before the x-axis band is subtracted.
          this.minBarValue = (long)(this.minDataPointSize * getAxisMax() / chartHeight);
          if (this.showXAxis)
            chartHeight -= this.xAxisHeight + 0.0F;
          // Non-hourly charts give up the left padding a second time. drawXAxisLabels makes the
          // same adjustment so that ticks line up with the bars.
          if (this.intervalType != IntervalTypeEnum.Hourly)
            chartWidth -= this.leftPadding;
          createPath().computeBounds(pathBounds, true);
          // When stacked or minimum-raised bars rise above the axis maximum, the path is taller
          // than 1. The axis maximum is then raised to cover the tallest bar and the paths are
          // rebuilt, so the tallest bar still fits and the grid labels match the bars.
          if (pathBounds.height() > 1.0F)
          {
            // getAxisMax sees a nonzero maxTotal and skips rescanning the stats. It scales
            // straight from the tallest bar. minBarValue keeps the value it was given on the first
            // pass.
            this.maxTotal = this.maxBarTop;
            this.axisMax = 0L;
            this.stackedOffsets = new LinkedHashMap<>();
            this.maxBarTop = 0L;
            createPath().computeBounds(pathBounds, true);
          }
          if ((chartWidth > 0.0F) && (chartHeight > 0.0F))
          {
            Paint paint = getPaint();
            Bitmap barsBitmap = renderBars(chartWidth, chartHeight);
            // With no time span, x positions would divide by zero, so the axes and labels are
            // skipped and only the bars are drawn.
            if (this.timeSpan > 0.0D)
            {
              if (this.showXAxis)
                drawXAxisLabels(bitmapCanvas, width, height);
              if (this.showGridLines)
                drawGridLines(bitmapCanvas, height);
            }
            // Bars are drawn over the grid lines, and byte labels come after so they stay on top
            // of the bars.
            bitmapCanvas.drawBitmap(barsBitmap, this.leftPadding, this.topPadding, paint);
            if (this.timeSpan > 0.0D)
              drawBarLabels(bitmapCanvas, height);
            barsBitmap.recycle();
          }
          // The bitmap is cached even when the chart area was too small to draw into.
          this.cachedBitmap = bitmap;
        }
      }
      // Drawn at the canvas origin rather than at the left and top of the bounds.
      if (this.cachedBitmap != null)
        canvas.drawBitmap(this.cachedBitmap, 0.0F, 0.0F, getPaint());
    }
  }

  private static boolean isEnglish()
  {
    // Matches any default language code that contains "en". The result controls uppercasing and
    // line splitting of x-axis labels.
    return Locale.getDefault().getLanguage().contains("en");
  }

  private Paint getPaint()
  {
    if (this.paint == null)
      this.paint = new Paint(193);
    return this.paint;
  }

  @Override
  public final void setAlpha(int alpha)
  {
  }

  @Override
  public final void setColorFilter(ColorFilter colorFilter)
  {
  }

  @Override
  public final int getOpacity()
  {
    return 0;
  }

  private int getAxisColor()
  {
    return this.activity.getThemeColor(R.attr.axis);
  }

  private int getAxisLabelColor()
  {
    return this.activity.getThemeColor(R.attr.axis_label);
  }

  /**
   * The pattern depends on the interval: hour only for hourly charts, month and year for monthly
   * charts, and month and day otherwise. The result is cached until setRange changes the span or
   * interval.
   */
  private Format getDateFormat()
  {
    if (this.dateFormat == null)
    {
      String pattern = "MMMd";
      switch (this.intervalType)
      {
      case Hourly:
        pattern = "h";
        break;
      case Monthly:
        pattern = "MMMyyyy";
        break;
      default:
        break;
      }
      this.dateFormat = LocalizedDateFormat.getDateFormat(pattern);
    }
    return this.dateFormat;
  }

  /**
   * Computes the axis maximum lazily. It sums the bytes of all enabled series per bucket, keeps
   * the largest sum, and then rounds it up using the bucketSizes multipliers.
   */
  private long getAxisMax()
  {
    if (this.axisMax == 0L)
    {
      if (this.maxTotal == 0L)
      {
        HashMap<Double, Long> totals = new LinkedHashMap<>();
        for (BarGraphSeries series : this.seriesList)
        {
          if (series.isEnabled())
          {
            for (IUsageStat stat : series.getStats())
            {
              double bucket = toBucketTime(stat.getDate());
              long total = (totals.containsKey(Double.valueOf(bucket))
                      ? totals.get(Double.valueOf(bucket)).longValue() : 0L) + stat.getTotalBytes();
              this.maxTotal = Math.max(this.maxTotal, total);
              totals.put(bucket, total);
            }
          }
        }
      }
      long target = this.maxTotal;
      // With a unit multiplier U and a target of 5U, the loop tries 2U, 4U and then 6U, and stops
      // at 6U. A target above 1024U ends at 1024U.
      long unit = this.axisMax = DataFormatter.getUnitOfMeasure(target).getMultiplier();
      for (int i = 0; (i < bucketSizes.length) && (this.axisMax < target); i++)
        this.axisMax = bucketSizes[i] * unit;
    }
    return this.axisMax;
  }

  private int getAxisTextSize()
  {
    return this.activity.getResources().getDimensionPixelSize(R.dimen.bar_chart_axis_text_size);
  }

  private Typeface getTypeface()
  {
    // Falls back to a system typeface when the font loader returns null.
    if (this.typeface == null)
    {
      this.typeface = FontLoader.getTypeface(this.activity, AvenirFont.AvenirLight);
      if (this.typeface == null)
        this.typeface = Typeface.create("sans-serif-thin", 0);
    }
    return this.typeface;
  }

  /**
   * Empties the series and clears the axis scale. The cached bitmap stays until clearCache is
   * called.
   */
  public final void reset()
  {
    this.seriesList = new ArrayList<>();
    this.maxTotal = 0L;
    this.axisMax = 0L;
  }

  /**
   * draw only rebuilds when no bitmap is cached, so this must follow any change to series or range
   * for that change to show.
   */
  public final void clearCache()
  {
    if (this.cachedBitmap != null)
    {
      this.cachedBitmap.recycle();
      this.cachedBitmap = null;
    }
    invalidateSelf();
  }

  /**
   * Zeroing both totals makes the next getAxisMax rescan every series, including the new one.
   */
  public final void addSeries(BarGraphSeries series)
  {
    this.maxTotal = 0L;
    this.axisMax = 0L;
    this.seriesList.add(series);
  }

  /**
   * Sets the time window in seconds, the bin width and the tick spacing. referenceDate becomes the
   * anchor used by toBucketTime to find interval boundaries.
   */
  public final void setRange(Date startDate, Date endDate, IntervalTypeEnum intervalType, Date referenceDate)
  {
    int tickCount = 6;
    // The span is inclusive, in whole seconds: a window from midnight to 23:59:59 gives 86400.
    double span = (endDate.getTime() - startDate.getTime()) / 1000L + 1L;
    switch (intervalType)
    {
    case Hourly:
      tickCount = 8;
      this.binSize = 3600.0D;
      break;
    case Daily:
      this.binSize = 86400.0D;
      break;
    case Weekly:
      this.binSize = 604800.0D;
      break;
    default:
      // Monthly and other intervals use a sixth of the span as the bin width.
      this.binSize = (span / 6.0D);
      break;
    }
    this.startTime = (startDate.getTime() / 1000L);
    // Tick spacing, the date format and the icon labels are recomputed only when the span or
    // interval changes. The bin width and start time are updated on every call.
    if ((this.timeSpan != span) || (this.intervalType != intervalType))
    {
      this.dateFormat = null;
      this.moonLabel = null;
      this.sunLabel = null;
      this.timeSpan = span;
      this.intervalType = intervalType;
      // The tick step is rounded down to a whole number of bins, but is never smaller than one
      // bin. For a daily span of 604800 s, 604800 / 6 = 100800, and 100800 - 14400 gives 86400,
      // one tick per day. For an hourly span of 86400 s, the step is 10800, a tick every three
      // hours.
      this.tickStep = (this.timeSpan / tickCount);
      if (this.binSize > this.tickStep)
        this.tickStep = this.binSize;
      else
        this.tickStep -= this.tickStep % this.binSize;
    }
    this.endDate = referenceDate;
  }

  /**
   * Rebuilds the path of every enabled series, in list order, so stacking order follows the order
   * of addSeries. It returns their union, which is used only to measure bounds.
   */
  private Path createPath()
  {
    Path path = new Path();
    for (BarGraphSeries series : this.seriesList)
    {
      if (series.isEnabled())
      {
        buildBars(series);
        path.addPath(series.getPath());
      }
    }
    return path;
  }

  /**
   * Each stat with bytes becomes a closed rectangle covering 10% to 90% of its bin. It starts at
   * the bucket's current stacked top. For a daily bin of 86400 s, the bar spans 8640 s to 77760 s
   * past the bucket start.
   */
  private void buildBars(BarGraphSeries series)
  {
    series.setPath(new Path());
    for (IUsageStat stat : series.getStats())
    {
      if (stat.getTotalBytes() > 0L)
      {
        Path barPath = new Path();
        double bucket = toBucketTime(stat.getDate());
        // Zero-byte stats are skipped above. Any other value is raised to minBarValue.
        long value = Math.max(stat.getTotalBytes(), this.minBarValue);
        long offset = 0L;
        if (this.stackedOffsets.containsKey(bucket))
          offset = this.stackedOffsets.get(bucket).longValue();
        double left = bucket + 0.1F * this.binSize;
        // The rectangle is traced from the bottom-left corner, up, across and down, then closed.
        addPoint(barPath, left, offset, false);
        addPoint(barPath, left, offset + value, true);
        double right = left + 0.8F * this.binSize;
        addPoint(barPath, right, offset + value, true);
        addPoint(barPath, right, offset, true);
        long top = offset + value;
        this.stackedOffsets.put(bucket, top);
        this.maxBarTop = Math.max(this.maxBarTop, top);
        barPath.close();
        series.getPath().addPath(barPath);
      }
    }
  }

  /**
   * Maps a time in seconds and a byte value into the unit square used by all bar paths. A value of
   * half the axis maximum gives y = 0.5, and zero gives y = 1 at the baseline.
   */
  private void addPoint(Path path, double time, long value, boolean lineTo)
  {
    double x = (time - this.startTime) / this.timeSpan;
    double y = 1.0D - (double)value / getAxisMax();
    if (!lineTo)
      path.moveTo((float)x, (float)y);
    else
      path.lineTo((float)x, (float)y);
  }

  /**
   * Start of the interval containing the date, as whole seconds, so every stat in the same
   * interval shares one bucket key.
   */
  private double toBucketTime(Date date)
  {
    return CalendarUtils.getIntervalBoundary(date, this.intervalType, 1, this.endDate, BoundaryType.StartBoundary).getTime() / 1000L;
  }

  /**
   * The canvas is scaled by the chart size so the unit-square paths fill the whole bitmap.
   */
  private Bitmap renderBars(float width, float height)
  {
    Bitmap bitmap = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Paint paint = getPaint();
    canvas.scale(width, height);
    paint.setStyle(Paint.Style.FILL);
    for (BarGraphSeries series : this.seriesList)
    {
      if (series.isEnabled())
      {
        PlanModeTypeEnum mode = series.getMode();
        int color;
        switch (mode)
        {
        case Mobile:
          color = ListRowFactory.resolveThemeColor(this.activity, R.attr.mobile);
          break;
        case Roaming:
          color = ListRowFactory.resolveThemeColor(this.activity, R.attr.roaming);
          break;
        case Wifi:
          color = ListRowFactory.resolveThemeColor(this.activity, R.attr.wifi);
          break;
        default:
          // Series with any other mode are drawn with color 0.
          color = 0;
          break;
        }
        paint.setColor(color);
        Path path = series.getPath();
        if (path != null)
          canvas.drawPath(path, paint);
      }
    }
    return bitmap;
  }

  private void drawGridLines(Canvas canvas, float height)
  {
    float chartHeight = height - this.topPadding - this.bottomPadding;
    if (this.showXAxis)
      chartHeight -= this.xAxisHeight + 0.0F;
    Paint paint = getPaint();
    paint.setStrokeWidth(0.0F);
    paint.setStyle(Paint.Style.FILL_AND_STROKE);
    paint.setTypeface(getTypeface());
    paint.setTextAlign(Paint.Align.LEFT);
    paint.setTextSize(getAxisTextSize());
    paint.setColor(getAxisColor());
    // The half and full grid lines appear only when at least one bar was built. The baseline is
    // always drawn.
    if (this.maxBarTop != 0L)
      for (int i = 0; i < gridFractions.length; i++)
      {
        float lineY = this.topPadding + 0.0F + (1.0F - gridFractions[i]) * chartHeight;
        canvas.drawLine(this.minX, lineY, this.maxX, lineY, paint);
      }
    // The baseline is the chart bottom. The x-axis bubbles are placed at the same height.
    float baseY = this.topPadding + 0.0F + chartHeight;
    canvas.drawLine(this.minX, baseY, this.maxX, baseY, paint);
  }

  private void drawBarLabels(Canvas canvas, float height)
  {
    float chartHeight = height - this.topPadding - this.bottomPadding;
    if (this.showXAxis)
      chartHeight -= this.xAxisHeight + 0.0F;
    Paint paint = getPaint();
    paint.setStrokeWidth(0.0F);
    paint.setStyle(Paint.Style.FILL_AND_STROKE);
    paint.setTypeface(getTypeface());
    paint.setTextAlign(Paint.Align.LEFT);
    paint.setTextSize(getAxisTextSize());
    if (this.maxBarTop != 0L)
      for (int i = 0; i < gridFractions.length; i++)
      {
        // Labels are byte amounts at each grid fraction, for example half of the axis maximum for
        // the middle line.
        String text = DataFormatter.formatBytes(this.activity, (long)(gridFractions[i] * getAxisMax()));
        float lineY = this.topPadding + 0.0F + (1.0F - gridFractions[i]) * chartHeight;
        // A backdrop in the app background colour, at alpha 191, is drawn behind the text so the
        // label stays readable over bars.
        paint.setColor(this.activity.getThemeColor(R.attr.app_background));
        paint.setAlpha(191);
        float textWidth = paint.measureText(text);
        float left = this.yAxisTextHPadding;
        float top = lineY - this.separatorLineWidth - this.yAxisTextVPadding - getAxisTextSize();
        float bottom = getAxisTextSize() + top;
        canvas.drawRect(left, top, left + textWidth, this.separatorLineWidth + bottom, paint);
        paint.setColor(getAxisLabelColor());
        // The baseline sits just above the grid line, offset by the separator width twice plus the
        // vertical padding.
        canvas.drawText(text, 0, text.length(), this.yAxisTextHPadding, lineY - this.separatorLineWidth - this.yAxisTextVPadding - this.separatorLineWidth, paint);
      }
  }

  /**
   * Walks the ticks across the time span and places a bubble at each tick on the baseline. Each
   * tick gets a date label or an icon. All text labels are drawn afterwards at one shared size,
   * the smallest that made any label fit.
   */
  private void drawXAxisLabels(Canvas canvas, float width, float height)
  {
    RectF labelBounds = new RectF();
    List<Label> labels = new ArrayList<>();
    float labelTextSize = Float.MAX_VALUE;
    float chartWidth = width - this.leftPadding - this.rightPadding;
    this.minX = Float.MAX_VALUE;
    // Starting values at the extremes let the first tick set both minX and maxX.
    this.maxX = Float.MIN_VALUE;
    Paint paint = getPaint();
    paint.setStrokeWidth(1.0F);
    paint.setStyle(Paint.Style.FILL_AND_STROKE);
    paint.setTypeface(getTypeface());
    paint.setTextSize(getAxisTextSize());
    if (this.intervalType != IntervalTypeEnum.Hourly)
      chartWidth -= this.leftPadding;
    double start = this.startTime;
    Path bubbles = new Path();
    float axisTop = height - this.xAxisHeight + this.separatorLineWidth;
    float axisBottom = height - this.bottomPadding;
    // When the x axis is shown, this equals the grid baseline, height minus bottom padding minus
    // the x-axis band.
    float bubbleY = this.showXAxis ? axisBottom - (this.xAxisHeight + 0.0F) : axisBottom;
    // Each label gets an equal share of the chart width. With a width of 600 and seven tick steps,
    // it gets 600 / 8 minus twice the padding.
    float labelWidth = chartWidth / ((int)Math.ceil(this.timeSpan / this.tickStep) + 1) - 2.0F * this.padding;
    labelBounds.top = this.majorTickHeight + axisTop + this.padding;
    labelBounds.bottom = labelBounds.top + (this.xAxisHeight - 2.0F * this.padding - this.separatorLineWidth - this.majorTickHeight);
    double tickTime;
    // The next tick counts from the snapped tick time, so ticks stay on interval boundaries.
    for (double time = start; time <= this.timeSpan + start; time = this.tickStep + tickTime)
    {
      double midpoint = (time + this.binSize / 2.0D) * 1000.0D;
      // The bin midpoint is converted to milliseconds and snapped to its interval start. A daily
      // tick at midnight S checks S + 43200 and lands back on S.
      tickTime = toBucketTime(new Date((long)midpoint));
      // Hourly ticks past the end of the span are still labelled.
      if ((tickTime >= start) && ((tickTime <= this.timeSpan + start) || (this.intervalType == IntervalTypeEnum.Hourly)))
      {
        Date date = new Date((long)(1000.0D * tickTime));
        String text = getDateFormat().format(date);
        if (this.intervalType == IntervalTypeEnum.Hourly)
          text = text.toLowerCase();
        if (this.moonLabel == null)
        {
          if (this.intervalType == IntervalTypeEnum.Hourly)
          {
            // Today's midnight is formatted with the same pattern, so any tick whose label text
            // matches it gets the moon icon.
            Date midnight = CalendarUtils.getIntervalBoundary(new Date(), IntervalTypeEnum.Daily, 1, null, BoundaryType.StartBoundary);
            this.moonLabel = getDateFormat().format(midnight).toLowerCase();
          }
          else
          {
            this.moonLabel = "";
          }
        }
        // Midnight and noon ticks of hourly charts show a moon or sun icon instead of text
        Bitmap icon;
        if (text.compareTo(this.moonLabel) == 0)
        {
          if (this.moonBitmap == null)
            this.moonBitmap = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.graph_moon);
          icon = this.moonBitmap;
        }
        else
        {
          if (this.sunLabel == null)
          {
            if (this.intervalType == IntervalTypeEnum.Hourly)
            {
              Date midnight = CalendarUtils.getIntervalBoundary(new Date(), IntervalTypeEnum.Daily, 1, null, BoundaryType.StartBoundary);
              // Noon is midnight plus twelve hours.
              Date noon = new Date(midnight.getTime() + 43200000L);
              this.sunLabel = getDateFormat().format(noon).toLowerCase();
            }
            else
            {
              this.sunLabel = "";
            }
          }
          if (text.compareTo(this.sunLabel) == 0)
          {
            if (this.sunBitmap == null)
              this.sunBitmap = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.graph_sun);
            icon = this.sunBitmap;
          }
          else
          {
            icon = null;
          }
        }
        float contentWidth;
        List<String> lines;
        if (icon != null)
        {
          contentWidth = icon.getWidth();
          lines = null;
        }
        else
        {
          lines = splitLabel(text);
          contentWidth = 0.0F;
          for (String line : lines)
            contentWidth = Math.max(contentWidth, paint.measureText(line));
        }
        // Tick x position in pixels, using the same reduced chart width as the bars.
        float tickX = (float)(this.leftPadding + (tickTime - start) * chartWidth / this.timeSpan);
        this.minX = Math.min(tickX, this.minX);
        this.maxX = Math.max(tickX, this.maxX);
        Path bubble = new Path();
        bubble.addCircle(tickX, bubbleY, this.majorBubbleRadius, Path.Direction.CW);
        bubbles.addPath(bubble);
        Paint.Align align;
        if (icon != null)
        {
          align = Paint.Align.CENTER;
          // Icons are centred on the tick. Hourly text is centred in a label-width box, and other
          // text starts at the tick.
          labelBounds.left = tickX - contentWidth / 2.0F;
        }
        else if (this.intervalType == IntervalTypeEnum.Hourly)
        {
          align = Paint.Align.CENTER;
          labelBounds.left = tickX - labelWidth / 2.0F;
        }
        else
        {
          align = Paint.Align.LEFT;
          labelBounds.left = tickX;
        }
        paint.setTextAlign(align);
        if (icon != null)
        {
          // Puts the icon's vertical centre on the middle of the first text line. The ascent is
          // negative.
          float iconTop = labelBounds.top + getAxisTextSize() + paint.ascent() / 2.0F - icon.getHeight() / 2;
          canvas.drawBitmap(icon, labelBounds.left, iconTop, paint);
        }
        else if (lines != null)
        {
          float left = labelBounds.left;
          float top = labelBounds.top;
          // The fitted size is taken before the bounds check, so labels that are later dropped can
          // still shrink the shared size.
          labelTextSize = Math.min(labelTextSize, fitTextSize(lines, labelWidth));
          // Text labels whose box would cross the left or right padding are not drawn.
          if (!(labelBounds.left < this.leftPadding) && !(labelBounds.left + labelWidth > width - this.rightPadding))
          {
            if (align == Paint.Align.CENTER)
              left += labelWidth / 2.0F;
            for (String line : lines)
            {
              // Each line's baseline is one text size below the previous one, starting one text
              // size below the top of the label box.
              top += (float)getAxisTextSize();
              labels.add(new Label(line, new PointF(left, top), align));
            }
          }
        }
      }
    }
    paint.setColor(getAxisLabelColor());
    // Every label uses the smallest fitted size, so all x-axis text matches.
    paint.setTextSize(labelTextSize);
    paint.setStrokeWidth(0.0F);
    for (Label label : labels)
    {
      paint.setTextAlign(label.align);
      isEnglish();
      String text = label.text;
      if (isEnglish())
        text = text.toUpperCase();
      canvas.drawText(text, 0, label.text.length(), label.position.x, label.position.y, paint);
    }
    paint.setColor(getAxisColor());
    // Bubbles are drawn last in the axis colour, on top of the baseline.
    canvas.drawPath(bubbles, paint);
  }

  /**
   * English labels stay on one line. Other labels are split into at most two lines at whitespace.
   */
  private static List<String> splitLabel(String text)
  {
    List<Integer> spaces = new ArrayList<>();
    List<String> lines;
    if (isEnglish())
    {
      lines = Arrays.asList(new String[] { text });
    }
    else
    {
      for (int i = 0; i < text.length(); i++)
        if (text.charAt(i) == ' ')
          spaces.add(Integer.valueOf(i));
      if (spaces.size() > 1)
      {
        // Split at the space closest to the middle of the text
        int middle = text.length() / 2;
        int bestDistance = Integer.MAX_VALUE;
        int splitAt = 0;
        for (Integer space : spaces)
        {
          int index = space;
          int distance;
          if (index < middle)
            distance = middle - index;
          else
            distance = index - middle;
          if (distance < bestDistance)
            splitAt = index;
          else
            distance = bestDistance;
          bestDistance = distance;
        }
        lines = Arrays.asList(new String[] { text.substring(0, splitAt), text.substring(splitAt + 1, text.length()) });
      }
      else
      {
        // With one space, "ab cd" splits into "ab" and "cd". With no space, the text stays a
        // single line.
        lines = Arrays.asList(text.split("\\s", 2));
      }
    }
    return lines;
  }

  /**
   * Shrinks the text size one pixel at a time until the longest line fits within maxWidth. If
   * maxWidth cannot be met, the size stops at one pixel.
   */
  private float fitTextSize(List<String> lines, float maxWidth)
  {
    float textSize = getAxisTextSize();
    Paint paint = getPaint();
    paint.setTextSize(textSize);
    String longest = "";
    int longestLength = 0;
    // Picks the line with the most characters, the first one on ties, rather than the widest when
    // measured. An empty list leaves the longest line empty and returns the full size.
    for (String line : lines)
    {
      if (line.length() > longestLength)
        longestLength = line.length();
      else
        line = longest;
      longest = line;
    }
    if (longest != null)
    {
      float textWidth;
      do
      {
        textWidth = paint.measureText(longest);
        if ((textWidth > maxWidth) && (textSize > 1.0F))
        {
          textSize -= 1.0F;
          paint.setTextSize(textSize);
        }
      }
      while ((textWidth > maxWidth) && (textSize > 1.0F));
    }
    return textSize;
  }

  /**
   * A text line waiting to be drawn. position is its baseline point for drawText.
   */
  private final class Label
  {
    private String text;
    private PointF position;
    private Paint.Align align;

    public Label(String text, PointF position, Paint.Align align)
    {
      this.text = text;
      this.position = position;
      this.align = align;
    }
  }
}

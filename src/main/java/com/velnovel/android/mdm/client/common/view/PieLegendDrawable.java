/*
 * Draws a two-line text legend for one usage record: a formatted total above the record's label
 * with its percentage share. setData supplies the record and repaints. draw first shrinks the
 * label size until the longer string fits the legend width, then blends the color from baseColor
 * toward the record's color, and reduces both text sizes, by a fraction derived from
 * provider.getCategory() and the value given to setOffset. Paddings and text sizes come from
 * dimension resources read once in the constructor.
 */
package com.velnovel.android.mdm.client.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.velnovel.android.mdm.client.common.AvenirFont;
import com.velnovel.android.mdm.client.common.FontLoader;
import com.velnovel.android.mdm.client.common.data.UsageDetail;
import com.velnovel.android.mdm.client.common.interfaces.CategoryProvider;
import com.velnovel.android.mdm.client.common.view2.WeightedEntry;
import com.velnovel.android.mdm.common.util.DataFormatter;
import com.wifidata.view.R;

public final class PieLegendDrawable extends Drawable {

	//~Instance fields============================================================================================
	
	private Paint paint;
	
	/**
	 * Vertical gap between the value line and the label line.
	 */
	private float legendPadding;
	
	private float topPadding;
	
	private float bottomPadding;
	
	private float leftPadding;
	
	private float rightPadding;
	
	/**
	 * Starting size for the label, and the baseline step for both lines; draw shrinks only a local
	 * copy.
	 */
	private float nameTextSize;
	
	private float usageTextSize;
	
	private UsageDetail previousData;
	
	private UsageDetail currentData;

	private UsageDetail nextData;

	private Context context;
	
	private CategoryProvider provider;
	
	/**
	 * Color drawn at a blend fraction of 0; draw blends from it toward currentData's color.
	 */
	private int baseColor;
	
	/**
	 * Subtracted from category.count in draw to find whole widths of horizontal offset.
	 */
	private int offset;
	
	//~Types======================================================================================================
	
	private enum Position {
		
		Previous,
		Current,
		Next
		
	}
	
	//~Constructor================================================================================================
	
	public PieLegendDrawable(Context context, CategoryProvider provider) {
		this.context = context;
		this.provider = provider;
		// Dimensions are read as whole pixel sizes.
		legendPadding = context.getResources().
				getDimensionPixelSize(R.dimen.pie_legend_padding);
		topPadding = context.getResources().
				getDimensionPixelSize(R.dimen.pie_legend_default_top_padding);
		bottomPadding = context.getResources().
				getDimensionPixelSize(R.dimen.pie_legend_default_bottom_padding);
		leftPadding = context.getResources().
				getDimensionPixelSize(R.dimen.pie_legend_default_left_padding);
		rightPadding = context.getResources().
				getDimensionPixelSize(R.dimen.pie_legend_default_right_padding);
		nameTextSize = context.getResources().
				getDimensionPixelSize(R.dimen.pie_legend_app_name_text_size);
		usageTextSize = context.getResources().
				getDimensionPixelSize(R.dimen.pie_legend_usage_text_size);
		currentData = null;
	}
	
	//~Overridden methods=========================================================================================
	
	@Override
	public void draw(Canvas canvas) {
		if (currentData != null) {
			Rect bounds = copyBounds();
			float rectWidth = bounds.width();
			float rectHeight = bounds.height();
			Paint paint = getPaint();
			paint.setTextAlign(Paint.Align.CENTER);
			float baseTextSize = nameTextSize;
			// getPaint returns the one cached Paint, so measurePaint and paint are the same
			// object; the sizes set for measuring are replaced before any text is drawn.
			Paint measurePaint = getPaint();
			String mostWidth;
			measurePaint.setTextAlign(Paint.Align.CENTER);
			measurePaint.setTextSize(baseTextSize);
			if (currentData != null) {
				mostWidth = formatValue(currentData);
				String nameWithRatio = formatNameWithRatio(currentData);
				// The longer string is picked by character count, not by measured width, and then
				// used for fitting.
				if (mostWidth.length() <= nameWithRatio.length()) {
					mostWidth = nameWithRatio;
				}
				RectF legendRect = legendRect(availableWidth(rectWidth), 
						availableHeight(rectHeight));
				float legendWidth = legendRect.width();
				float mostWidthFloat;
				// Shrink the text until the longer label fits the legend width
				while (true) {
					mostWidthFloat = measurePaint.measureText(mostWidth);
					// Steps down 1 pixel at a time and stops at size 1. Example: a 200-pixel
					// legend and a label measuring 230 at size 20 shrink until the label is within
					// 200.
					if (mostWidthFloat > legendWidth && baseTextSize > 1) {
				        baseTextSize -= 1;
				        measurePaint.setTextSize(baseTextSize);
				    } else {
			            break;
			        }
				}
			}
			WeightedEntry category = provider.getCategory();
			int offset = category.count - this.offset;
			// translateX / rectWidth is the blend fraction f used below. Example: count equal to
			// offset, index 50 and width 200 give f = 0.25.
			float translateX = offset * rectWidth + category.index;
			// Blend from the base color toward the data color by the horizontal offset
			int endRed = (currentData.getColor() >> 16) & 0xFF;
			int endGreen = (currentData.getColor() >> 8) & 0xFF;
			int endBlue = (currentData.getColor() >> 0) & 0xFF;
			int baseRed = (baseColor >> 16) & 0xFF;
			int baseGreen = (baseColor >> 8) & 0xFF;
			int baseBlue = (baseColor >> 0) & 0xFF;
			int redDifference = baseRed - endRed;
			int greenDifference = baseGreen - endGreen;
			int blueDifference = baseBlue - endBlue;
			// Each channel is base - (base - end) * f: f 0 gives the base color and f 1 the
			// record's color; base 200 and end 100 at f 0.25 give 175.
			int r = (int)(baseRed - redDifference * Math.abs(translateX / rectWidth));
			int g = (int)(baseGreen - greenDifference * Math.abs(translateX / rectWidth));
			int b = (int)(baseBlue - blueDifference * Math.abs(translateX / rectWidth));
			int color = Color.argb(255, r, g, b);
			// Both sizes drop by 30% of f; at f 0.25 they are 7.5% smaller.
			float nameTextSize = baseTextSize - Math.abs(translateX / rectWidth * 0.3f) * baseTextSize;
			float usageTextSize = this.usageTextSize - Math.abs(translateX / rectWidth * 0.3f) * this.usageTextSize;
			RectF legendRect = legendRect(availableWidth(rectWidth), 
					availableHeight(rectHeight));
			float top;
			UsageDetail data;
			float left;
			data = currentData;
			paint.setColor(color);
			if (data != null) {
				String valueString = formatValue(data);
				String valueLabel = formatNameWithRatio(currentData);
				left = legendRect.width();
				top = legendRect.left;
				// Horizontal centre of the legend: its left edge plus half its width.
				float lcx = top + left / 2.0f;
				// The first baseline uses the unshrunk nameTextSize field, so line spacing stays
				// fixed while the text shrinks.
				float ty = legendRect.top + this.nameTextSize;
				paint.setTextSize(usageTextSize);
				paint.setTypeface(FontLoader.getTypeface(context, AvenirFont.AvenirBlack));
				canvas.drawText(valueString, 0, valueString.length(), lcx, ty, paint);
				// The label baseline sits one padding plus one name size below the value line.
				ty += legendPadding + this.nameTextSize;
				paint.setTextSize(nameTextSize);
				paint.setTypeface(FontLoader.getTypeface(context, AvenirFont.AvenirLight));
				canvas.drawText(valueLabel, 0, valueLabel.length(), lcx, ty, paint);				
			}
		}
	}

	@Override
	public void setAlpha(int alpha) {
		// not supported		
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		// not supported
	}

	@Override
	public int getOpacity() {
		return 0;
	}

	//~Methods====================================================================================================
	
	private Paint getPaint() {
		if (paint == null) {
			paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		}
		return paint;
	}

	public void setData(UsageDetail currentData, 
			UsageDetail previousData, UsageDetail nextData) {
		this.currentData = currentData;
		this.previousData = previousData;
		this.nextData = nextData;
		invalidateSelf();
	}

	/**
	 * Does not invalidate, so a new offset, like a new base color, shows on the next draw.
	 */
	public void setOffset(int offset) {
		this.offset = offset;
	}
	
	public void setBaseColor(int baseColor) {
		this.baseColor = baseColor;
	}

	private float availableWidth(float viewWidth) {
		return viewWidth - leftPadding - rightPadding;
	}

	private float availableHeight(float viewHeight) {
		return viewHeight - topPadding - bottomPadding;
	}

	private RectF legendRect(float availableWidth, float availableHeight) {
		RectF result = new RectF();
		// A new RectF starts at 0, so the legend spans x from 0 to availableWidth, starts at
		// topPadding and is availableHeight tall.
		result.right = result.left + availableWidth;
		result.top = topPadding;
		result.bottom = result.top + availableHeight;
		result.left = Math.max(0.0f, result.left);
		result.right = Math.min(availableWidth, result.right);
		return result;
	}

	private static String formatNameWithRatio(UsageDetail data) {
		String result;
		if (data.getRatio() != 0) {
			double ratio = data.getRatio();
			// The ratio is cut to an integer, and a whole part of 0 or less shows "< 1". Example:
			// 42.7 gives "Label (42%)"; a ratio of exactly 0 gives the label alone.
			String value = (int)ratio > 0 ? Integer.toString((int)ratio) : "< 1";
			result = String.format("%1$s (%2$s%%)", data.getLabel(), value);
		} else {
			result = data.getLabel();
		}
		return result;
	}

	private String formatValue(UsageDetail data) {
		String result = "";
		long value = data.getTotal();
		// A total of 0 or less, or a category other than Data and FaceTime, gives an empty string.
		if (value > 0) {
			switch (data.getCategory()) {
			case Data:
				result = DataFormatter.format(context, value);
				break;
			case FaceTime:
				// Splits a count of seconds. Example: 3725 gives 1 hour and 2 minutes with seconds
				// dropped; 125 gives 2 minutes and 5 seconds; 45 gives only seconds.
				long hours = value / 3600;
				long minutes = (value % 3600) / 60;
				long seconds = value % 60;
				String hoursString = "";
				if (hours > 0) {					
					hoursString = String.format("%d", hours) + 
							context.getResources().getString(R.string.TimeUnitAbbreviation_Hours) + " ";
				}
				String minutesString = "";				
				// Minutes show even when 0 once hours show, so 3605 gives 1 hour and 0 minutes.
				if (minutes > 0 || hoursString.length() != 0) {
					minutesString = String.format("%d", minutes) + 
							context.getResources().getString(R.string.TimeUnitAbbreviation_Minutes) + " ";
				}
				String secondsString = "";
				if (hours == 0) {
					 secondsString = String.format("%d", seconds) + 
							context.getResources().getString(R.string.TimeUnitAbbreviation_Seconds);
				}
				result = hoursString + minutesString + secondsString;
				break;
			default:				
			}
		}
		return result;
	}
	
}

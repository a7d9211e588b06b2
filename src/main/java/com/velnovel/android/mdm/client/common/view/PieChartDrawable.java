/*
 * Draws a donut chart as stroked arcs, one per value, and gives callers the angle maths to rotate
 * it and hit-test touches. setColors must come before setValues, which turns the values into
 * slices and a running total; every angle helper derives degrees from a slice's share of that
 * total. rotateTo remembers the slice it last turned to, setSelected copies that into the selected
 * index, and draw overlays the current highlight color on that slice. startAnimation fades that
 * highlight in through a Handler bound to the calling thread.
 */
package com.velnovel.android.mdm.client.common.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public final class PieChartDrawable extends Drawable {
	
	//~Instance fields============================================================================================

	private Paint paint;
	
	private float paddingX;
	
	private float paddingY;
	
	private float strokeWidth;
	
	/**
	 * Degrees where slice 0 starts when drawing; rotateTo, indexAt and angleOf measure from the
	 * start of slice 0 and do not add this value.
	 */
	private float startAngle = 0.0f;
	
	/**
	 * Sum of all values from setValues; while it is zero, every slice angle is 0.
	 */
	private double total;
		
	/**
	 * Slice last targeted by rotateTo; setValues resets it to -1 so the next rotation is absolute.
	 */
	private int lastIndex;

	private List<Integer> colors;
	
	private List<Slice> slices;
	
	private boolean selected;
	
	private boolean highlighted;
	
	private int borderColor;

	private int highlightColor;
	
	/**
	 * Highlight color as currently drawn; startAnimation ramps its alpha and ends on
	 * highlightColor.
	 */
	private int currentColor;

	/**
	 * Copied from lastIndex by setSelected; draw overlays the highlight on the slice with this
	 * index while highlighted is true.
	 */
	private int selectedIndex;

	/**
	 * Advanced by the animation thread and read by the runnables it posts, at the moment each one
	 * runs.
	 */
	private int animationStep;

	//~Types======================================================================================================

	private final class Slice {

		private double value;
		
		private int color;
		
		/**
		 * Position in colors and in the slice list; draw compares it with selectedIndex.
		 */
		private int index;

		public Slice() {
		}

		public double getValue() {
			return value;
		}

		public void setValue(double value) {
			this.value = value;
		}

		public int getColor() {
			return color;
		}

		public void setColor(int color) {
			this.color = color;
		}
		
		public int getIndex() {
			return index;
		}
		
		public void setIndex(int index) {
			this.index = index;
		}
	}
	
	//~Constructor================================================================================================

	public PieChartDrawable() {
	}
	
	//~Overridden methods=========================================================================================
	
	@Override
	public void draw(Canvas canvas) {
		if (getSlices().size() > 0) {
			Rect bounds = copyBounds();
			RectF arc = arcBounds(
					bounds.width(), bounds.height());
			Paint paint = getPaint();
			// The same Paint is used for the borders below, so stroke width and color are set
			// again on every draw.
			paint.setStrokeWidth(strokeWidth);
			float startAngle = this.startAngle;
			for (Slice slice : getSlices()) {
				paint.setColor(slice.getColor());
				// Each arc sweeps from its own start to the end of the full circle and the next
				// slice paints over the rest, so each visible segment ends where the next begins.
				// Example: with start 0 and slices of 90 and 270, the first arc sweeps 360 and the
				// second starts at 90 and sweeps 270.
				canvas.drawArc(arc, startAngle, this.startAngle + 360 - startAngle, false, paint);
				// The highlight is drawn over the slice's own color and is covered by later slices
				// in the same way.
				if (slice.getIndex() == selectedIndex && highlighted) {
					paint.setColor(currentColor);
					canvas.drawArc(arc, startAngle, this.startAngle + 360 - startAngle, false, paint);
				}
				startAngle += sliceAngle(slice);
			}
			arc = arcBounds(copyBounds().width(), copyBounds().height());
			float cx = arc.centerX();
			float cy = arc.centerY();
			// The stroke is centred on the arc path, so the ring's outer edge lies half a stroke
			// outside the arc rectangle and its inner edge a full stroke inside that.
			float outerRadius = 0.5f * arc.width() + 0.5f * strokeWidth;			
			float innerRadius = outerRadius - strokeWidth;
			Paint borderPaint = getPaint();
			borderPaint.setStrokeWidth(2);
			borderPaint.setColor(borderColor);		
			canvas.drawCircle(cx, cy, outerRadius, borderPaint);
			canvas.drawCircle(cx, cy, innerRadius, borderPaint);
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
			// STROKE style makes drawArc paint ring segments instead of filled wedges.
			paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
			paint.setStrokeWidth(strokeWidth);
			paint.setStyle(Paint.Style.STROKE);
		}
		return paint;
	}
	
	private List<Slice> getSlices() {
		if (slices == null) {
			slices = new ArrayList<Slice>();
		}
		return slices;
	}
	
	public void setColors(List<Integer> colors) {
		this.colors = colors;
	}
	
	// A color of -1 turns the highlight off.
	public void setHighlightColor (int color) {
		if (color != -1) {
			highlightColor = color;
			// currentColor is set to the full color, so the highlight shows at once without
			// startAnimation.
			currentColor = color;
			highlighted = true;
		} else {
			highlighted = false;
		}
	}
	
	public void setBorderColor(int color) {
		borderColor = color;
	}
	
	public void setPadding(float x, float y) {
		paddingX = x;
		paddingY = y;
	}
	
	public void setStrokeWidth(float width) {
		// Negative widths become 0.
		strokeWidth = Math.max(0.0f, width);
	}
	
	public void setValues(List<Double> values) {
		lastIndex = -1;
		// Cleared here and recreated lazily by getSlices; with no colors the list stays empty,
		// nothing is drawn and invalidateSelf is not called.
		slices = null;
		total = 0;
		if (colors != null && colors.size() > 0) {
			int colorCount = colors.size();
			int index = 0;
			Slice slice = null;
			for (double value : values) {
				if (index < colorCount) {
					slice = new Slice();
					slice.setColor(colors.get(index));
					slice.setValue(value);
					slice.setIndex(index);
					getSlices().add(slice);
					index++;
				} else {
					// Values beyond the color count are added to the last slice. Example: 3 colors
					// and values 1, 2, 3, 4, 5 give slices 1, 2 and 12, with a total of 15.
					slice.setValue(slice.getValue() + value);
				}
				total += value;
			}
			invalidateSelf();
		}
	}
	
	// Fades the highlight color in over 20 steps of 50 ms.
	public void startAnimation() {
		// The Handler uses the calling thread's Looper, so the color updates and invalidateSelf
		// run on that thread, and that thread must have a Looper.
		final Handler handler = new Handler();
		new Thread() {
			@Override
			public void run() {
				final int limit = 20;
				final int alpha = (highlightColor >> 24) & 0xFF;
				final int red = (highlightColor >> 16) & 0xFF;
				final int green = (highlightColor >> 8) & 0xFF;
				final int blue = (highlightColor >> 0) & 0xFF;
				animationStep = 0;
				while (animationStep < limit) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							currentColor = Color.argb(
									alpha * animationStep / limit, red, green, blue);
							invalidateSelf();
						}						
					});
					try {
						sleep(50);
					} catch (InterruptedException e) {
					}
					animationStep++;
				}
				// The loop's last step stops at 19/20 of the alpha, so a final post sets the exact
				// highlight color.
				handler.post(new Runnable() {
					@Override
					public void run() {
						currentColor = highlightColor;
						invalidateSelf();
					}						
				});				
			}
		}.start();
	}
	
	// Angle in degrees to turn from the last slice to the given one, kept within [-180, 180].
	public double rotateTo(int index) {
		List<Slice> slices = getSlices();
		double result = 0.0;
		int sliceCount = 0;
		double angle, left, right;
		int temp;
		// The same index or an index out of range returns 0 and leaves lastIndex unchanged.
		if (lastIndex != index) {
			if (index >= 0 && index < slices.size()) {
				sliceCount = slices.size();
				if (lastIndex == -1) {
					// First rotation: turns the given slice's centre to 90 degrees. Example: a 60
					// degree slice 0 gives 60.
					result = 90.0 - angleOf(index);
				} else if ((lastIndex == 0 && index == sliceCount-1) || 
						(lastIndex == sliceCount-1 && index == 0)) {
					// Slice 0 and the last slice touch across the start, so the turn is half of
					// each. Example: 90 and 60 give 75, and moving to slice 0 returns -75.
					left = sliceAngle(slices.get(0)) / 2.0;
					right = sliceAngle(slices.get(sliceCount-1)) / 2.0;
					angle = left + right;
					result = index == 0 ? -angle : angle; 
				} else {				
					left = 0.0;
					right = 0.0;
					// The turn is half the lower slice, plus every slice between, plus half the
					// upper slice. Example: slices 90, 60, 120 and 90, moving from 0 to 2, give 45
					// + 60 + 60 = 165, returned as -165 because the index increases.
					temp = Math.min(lastIndex, index) + 1;
					angle = sliceAngle(slices.get(temp-1)) / 2.0;
					left += angle;
					while (temp < Math.max(lastIndex, index)) {
						left += sliceAngle(slices.get(temp));
						temp++;
					}
					angle = sliceAngle(slices.get(temp)) / 2.0;
					right += angle;
					angle = left + right;
					result = lastIndex < index ? -angle : angle;
				}				
				lastIndex = index;
			}
		}
		// Folds the result into [-180, 180]; a first rotation of 90 - 315 = -225 becomes 135.
		while (result < -180.0) {
			result += 360.0;
		}
		while (result > 180.0) {
			result -= 360.0;
		}
		return result;
	}
	
	/**
	 * Returns the first slice whose end angle, counted from the start of slice 0, is at or past
	 * the given angle. Example: slices of 90 and 60 at angle 100 give 1. An angle past the end
	 * gives the last slice, and an empty chart gives -1.
	 */
	public int indexAt(double angle) {
		double sum = 0.0;
		int index = -1;
		List<Slice> slices = getSlices();
		for (Slice slice : slices) {
			sum += sliceAngle(slice);
			index++;
			if (angle <= sum) {
				break;
			}
		}
		return index;
	}
	
	/**
	 * Centre angle of a slice, counted from the start of slice 0. Example: slices of 90 and 60 at
	 * index 1 give 90 + 30 = 120; an index out of range gives the sum of all slice angles.
	 */
	public double angleOf(int index) {
		double result = 0.0;
		List<Slice> slices = getSlices();
		int i = 0;
		for (Slice slice : slices) {
			if (index == i) {
				result += sliceAngle(slice) / 2.0;
				break;
			}
			result += sliceAngle(slice);
			i++;
		}
		return result;
	}
	
	/**
	 * Uses draw's ring geometry: true when the squared distance from the centre is within the
	 * outer radius (inclusive) and beyond the inner radius (exclusive); a zero outer radius always
	 * gives false.
	 */
	public boolean containsPoint(float x, float y) {		
		boolean result = false;
		RectF arc = arcBounds(copyBounds().width(), copyBounds().height());
		float cx = arc.centerX();
		float cy = arc.centerY();
		float outerRadius = 0.5f * arc.width() + 0.5f * strokeWidth;
		float innerRadius = outerRadius - strokeWidth;
		float or2 = outerRadius * outerRadius;
		float ir2 = innerRadius * innerRadius;
		if (or2 != 0) {
			float r2 = (x - cx) * (x - cx) + (y - cy) * (y - cy);
			if (r2 <= or2 && r2 > ir2) result = true;
		}
		return result;
	}
	
	public void setStartAngle(float startAngle) {
		this.startAngle = startAngle;
	}
	
	public void setSelected(boolean selected) {
		// Updates on any change and on every deselect, so selecting twice in a row keeps the index
		// captured the first time.
		if (this.selected != selected || !selected) {
			selectedIndex = lastIndex;
			this.selected = selected;
		}
	}
	
	private double sliceAngle(Slice slice) {
		// A zero or negative total gives 0 degrees rather than dividing by it.
		return total > 0.0 ? slice.getValue() / total * 360.0 : 0.0;
	}

	private RectF arcBounds(float w, float h) {
		// Subtracts padding on both sides and one full stroke (half on each side) so the ring
		// fits. Example: 200 by 100 with padding 10 and stroke 20 gives 160 and 60, a 60-pixel
		// square at left 70, top 20.
		float availableWidth = w - 2.0f * paddingX - strokeWidth;
		float availableHeight = h - 2.0f * paddingY - strokeWidth;
		float preferredWidth = Math.min(availableHeight, availableWidth);
		float left = (w - preferredWidth) / 2.0f;
		float top = (h - preferredWidth) / 2.0f;		
		return new RectF(left, top, preferredWidth + left, preferredWidth + top);
	}
	
}

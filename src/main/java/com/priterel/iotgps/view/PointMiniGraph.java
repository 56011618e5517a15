package com.priterel.iotgps.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * View to display a circular progress bar.
 *
 */
public class PointMiniGraph extends View {
	public float center;

	private float valueStartAngle = 270;
	private float valueSweepAngle = 50;


	public int radius = 95;

	Context mContext;

	public PointMiniGraph(Context context) {
		super(context);
		mContext = context;
	}

	public PointMiniGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public void set(float a) {
		valueSweepAngle = a;
		isAngleSet = true;
		invalidate();
	}

	float minAngle = 0;
	float maxAngle = 360;
	float minVal = 0;
	float maxVal = 360;
	float val = 300;
	// set() and setAngle() draw their angles as given; the value and range setters go back to
	// angles computed from the value.
	boolean isAngleSet = false;

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if(!isAngleSet) computeAngle();

		RectF arc = new RectF(convertDpToPixel(5), convertDpToPixel(5), this.getWidth()-convertDpToPixel(5), this.getHeight()-convertDpToPixel(5));

		Paint paintFilled = new Paint();
		paintFilled.setStrokeWidth(6);
		paintFilled.setColor(Color.parseColor("#efefef"));
		paintFilled.setStyle(Paint.Style.STROKE);
		paintFilled.setAntiAlias(true);

		canvas.drawArc(arc, 0, 360, false, paintFilled); // Draw the arc around the center of the view.

		paintFilled = new Paint();
		paintFilled.setStrokeWidth(6);
		paintFilled.setColor(Color.parseColor("#f03e00"));
		paintFilled.setStyle(Paint.Style.STROKE);
		paintFilled.setStrokeJoin(Paint.Join.ROUND);
		paintFilled.setStrokeCap(Paint.Cap.ROUND);
		paintFilled.setAntiAlias(true);

		canvas.drawArc(arc, valueStartAngle, valueSweepAngle, false, paintFilled); // Draw the arc around the center of the view.
	}

	public void setAngleRange(float minAngle, float maxAngle, boolean isRefresh) {
		this.minAngle = minAngle;
		this.maxAngle = maxAngle;
		isAngleSet = false;

		if(isRefresh) {
			invalidate();
		}
	}

	public void setValueRange(float minVal, float maxVal, boolean isRefresh) {
		this.minVal = minVal;
		this.maxVal = maxVal;
		isAngleSet = false;

		if(isRefresh) {
			invalidate();
		}
	}

	public void setValue(float val, boolean isRefresh) {
		this.val = val;
		isAngleSet = false;

		if(isRefresh) {
			invalidate();
		}
	}

	public void setAngle(float startAngle, float sweepAngle, boolean isRefresh) {
		valueStartAngle = startAngle;
		valueSweepAngle = sweepAngle;
		isAngleSet = true;

		if(isRefresh) {
			invalidate();
		}
	}

	private void computeAngle() {
		valueStartAngle = minAngle;
		valueSweepAngle = (maxAngle - minAngle) * ((val - minVal) / (maxVal - minVal));
	}

	/**
	 * This method converts dp unit to equivalent pixels, depending on device
	 * density.
	 *
	 * @param dp
	 *            A value in dp (density independent pixels) unit. Which we need
	 *            to convert into pixels
	 * @return A float value to represent px equivalent to dp depending on
	 *         device density
	 */
	public static float convertDpToPixel(float dp) {
		float px = Math.round(dp
				* (Resources.getSystem().getDisplayMetrics().densityDpi / 160f));
		return px;
	}

}

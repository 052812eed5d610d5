/*
 * Fills the view with a background color, clears a square window qrSize pixels wide to
 * transparent, and strokes an L-shaped bracket at each corner. The window's center sits at a
 * percentage of the view's width and height, 50 by default. onSizeChanged builds both paths, and
 * onDraw only draws them.
 */
package com.norletor.kapp.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import com.norletor.kapp.R;

/**
 * Draws an overlay on top of the camera image to highlight the area that will scan the
 * QR code when placed in the frame area.
 */
public class QROverlay extends View {
	private int viewWidth;
	private int viewHeight;
	private int verticalPercentOffset;
	private int horizontalPercentOffset;
	private final int backgroundColor;
	private final Paint clearPaint;
	private final Paint framePaint;
	private final int qrSize;
	private final int finderLineLength;
	private Path framePath;
	private Path finderPath;

	public QROverlay(Context context, AttributeSet props) {
		super(context, props);

		TypedArray ta = context.obtainStyledAttributes(props, R.styleable.QROverlay);
		// Index 0 and 1 of the styleable array hold the vertical and horizontal percentages, and a
		// missing attribute centers the window.
		verticalPercentOffset = ta.getInt(0, 50);
		horizontalPercentOffset = ta.getInt(1, 50);
		ta.recycle();

		Resources resources = getResources();

		backgroundColor = resources.getColor(R.color.kapp2_qr_background);

		clearPaint = new Paint();
		clearPaint.setColor(Color.TRANSPARENT);
		// CLEAR mode erases whatever the path covers, making the window transparent rather than
		// painting a color.
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		framePaint = new Paint();
		framePaint.setColor(resources.getColor(R.color.camera_frame_color));
		framePaint.setStyle(Paint.Style.STROKE);


		qrSize = resources.getDimensionPixelSize(R.dimen.qr_code_size);
		finderLineLength = resources.getDimensionPixelSize(R.dimen.qr_finder_line_length);

		int qrFindLineWidth = resources.getDimensionPixelSize(R.dimen.qr_finder_line_width);

		framePaint.setStrokeWidth(qrFindLineWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		canvas.drawColor(backgroundColor);
		// The clear must follow the background fill or the fill would cover the window again, and
		// the brackets go last so they sit on top.
		canvas.drawPath(framePath, clearPaint);
		canvas.drawPath(finderPath, framePaint);

	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		viewWidth = width;
		viewHeight = height;

		int frameTop = (int) (viewHeight * ((float) verticalPercentOffset / 100.0)) - qrSize / 2;
		int frameLeft = (int) (viewWidth * ((float) horizontalPercentOffset / 100.0)) - qrSize / 2;
		int frameRight = (int) (viewWidth * ((float) horizontalPercentOffset / 100.0)) + qrSize / 2;
		int frameBottom = (int) (viewHeight * ((float) verticalPercentOffset / 100.0)) + qrSize / 2;
		// Half the stroke width, rounded; shifting the brackets inward by it keeps the stroke's
		// outer edge on the window edge. Example: a 1080 by 1920 view with offsets 50 and qrSize
		// 600 gives left 240, right 840, top 660, bottom 1260.
		int offset = Math.round(framePaint.getStrokeWidth() / 2.0f);

		framePath = new Path();
		framePath.addRect(frameLeft, frameTop, frameRight, frameBottom, Path.Direction.CW);

		finderPath = new Path();
		// Each moveTo starts a bracket: top-left goes up then right, top-right right then down,
		// bottom-right down then left, bottom-left left then up.
		finderPath.moveTo(frameLeft + offset, frameTop + finderLineLength);
		finderPath.rLineTo(0, -finderLineLength + offset);
		finderPath.rLineTo(finderLineLength - offset, 0);

		finderPath.moveTo(frameRight - finderLineLength, frameTop + offset);
		finderPath.rLineTo(finderLineLength - offset, 0);
		finderPath.rLineTo(0, finderLineLength - offset);

		finderPath.moveTo(frameRight - offset, frameBottom - finderLineLength);
		finderPath.rLineTo(0, finderLineLength - offset);
		finderPath.rLineTo(-finderLineLength + offset, 0);

		finderPath.moveTo(frameLeft + finderLineLength, frameBottom - offset);
		finderPath.rLineTo(-finderLineLength + offset, 0);
		finderPath.rLineTo(0, -finderLineLength + offset);
	}

	/**
	 * Changes only the field, so the window moves when onSizeChanged next rebuilds the paths.
	 */
	public void setHorizontalPercentOffset(int offset) {
		horizontalPercentOffset = offset;
	}

	public void setVerticalPercentOffset(int offset) {
		verticalPercentOffset = offset;
	}
}

/*
 * A circular seek bar whose progress is drawn as a circle whose radius grows from a third of the
 * outer radius up to the outer radius. Centre and radii are recomputed from the view size on every
 * draw, and the touch handler maps the finger's distance from that centre back to progress. A
 * single SonarSeekBarListener receives key events first and is told when tracking starts and stops
 * and when progress changes.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

public class SonarSeekBar extends View {

	public static interface SonarSeekBarListener {
		boolean onKey(SonarSeekBar seekBar, int keyCode, KeyEvent event);

		void onProgressChanged(SonarSeekBar seekBar, float progress,
				boolean fromUser);

		void onStartTrackingTouch(SonarSeekBar seekBar);

		void onStopTrackingTouch(SonarSeekBar seekBar);
	}

	private Paint sliderPaint;
	private Paint backgroundPaint;
	private float cx, cy;
	private float max = 100;
	private float progress = 30;
	private float minProgress = 0;
	private float minRadius = 50;
	private float maxRadius;
	private static final int STROKE_WIDTH = 5;
	private SonarSeekBarListener seekBarListener;
	private static final int TIP_LENGTH = 10;
	private static final int TIP_HEIGHT = 8;

	public SonarSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		setFocusable(true);
		setFocusableInTouchMode(true);

		/**
		 * Paint for the slider circle
		 */
		sliderPaint = new Paint();
		sliderPaint.setARGB(255, 120, 120, 120);
		sliderPaint.setStyle(Paint.Style.STROKE);
		sliderPaint.setAntiAlias(true);
		sliderPaint.setStrokeWidth(STROKE_WIDTH);

		backgroundPaint = new Paint();
		backgroundPaint.setARGB(100, 150, 150, 150);
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setStrokeWidth(STROKE_WIDTH);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// Touch mapping uses these values, so it reflects the size at the last draw.
		cx = getWidth() / 2;
		cy = getHeight() / 2;

		// Example: a 200x200 view gives cx = cy = 100, maxRadius 95 and minRadius about 31.7,
		// replacing the field default of 50.
		maxRadius = (Math.min(cx, cy) - STROKE_WIDTH);
		minRadius = maxRadius / 3;

		// Draw slider and background
		drawSlider(canvas);

		// Drawn after the slider, so the arrows and outer ring sit on top of the slider circle.
		drawBackground(canvas);

		super.onDraw(canvas);
	}

	private void drawSlider(Canvas canvas) {
		// Linear mapping: progress 0 is minRadius and progress == max is maxRadius, so with the
		// 200x200 example progress 50 of 100 gives about 63.
		int r = (int) (minRadius + (progress * (maxRadius - minRadius) / max));
		canvas.drawCircle(cx, cy, r, sliderPaint);
	}

	private void drawBackground(Canvas canvas) {
		Path p = new Path();
		// The style is reset because the end of this method leaves the paint set to STROKE from
		// the previous draw.
		backgroundPaint.setStyle(Paint.Style.FILL);
		// Inset 2 pixels so the arrow tips sit just inside the outer ring; each tip points
		// outward, with its base TIP_LENGTH toward the centre.
		float od = maxRadius - 2;

		// Left
		p.moveTo(cx - od, cy);
		p.lineTo(cx - od + TIP_LENGTH, cy + TIP_HEIGHT);
		p.lineTo(cx - od + TIP_LENGTH, cy - TIP_HEIGHT);
		p.lineTo(cx - od, cy);
		// Right
		p.moveTo(cx + od, cy);
		p.lineTo(cx + od - TIP_LENGTH, cy + TIP_HEIGHT);
		p.lineTo(cx + od - TIP_LENGTH, cy - TIP_HEIGHT);
		canvas.drawPath(p, backgroundPaint);

		// Horizontal
		canvas.drawLine(cx - od + TIP_LENGTH, cy, cx + od - TIP_LENGTH, cy,
				backgroundPaint);

		// Outer circle

		backgroundPaint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(cx, cy, maxRadius, backgroundPaint);
	}

	public float getProgress() {
		return progress;
	}

	/**
	 * Only the lower bound is enforced here; the upper cap at max comes from the touch handler.
	 * The view is not invalidated.
	 */
	public void setProgress(float progress) {
		if (progress < minProgress) {
			this.progress = minProgress;
		} else {
			this.progress = progress;
		}
	}

	public void setMin(float minProgress) {
		this.minProgress = minProgress;

	}

	public float getMinProgress() {
		return minProgress;
	}

	public void setMax(float max) {
		this.max = max;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {

		// A listener returning true consumes the key; otherwise default handling runs.
		if (seekBarListener != null && seekBarListener.onKey(this, keyCode, msg)) {
			return true;
		}

		return super.onKeyDown(keyCode, msg);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (seekBarListener != null) {
				seekBarListener.onStartTrackingTouch(this);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (seekBarListener != null) {
				seekBarListener.onStopTrackingTouch(this);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float ex = event.getX();
			float ey = event.getY();
			// Example with the 200x200 view: a touch 63.3 from the centre gives p = 0.5, so
			// progress is 50 of 100. Touches inside minRadius give a negative p, which setProgress
			// raises to minProgress.
			float dx = ex - cx;
			float dy = ey - cy;

			float d = (float) Math.sqrt(dx * dx + dy * dy);
			float p = (d - minRadius) / (maxRadius - minRadius);
			if (p > 1) {
				p = 1;
			}

			setProgress(max * p);
			invalidate();

			if (seekBarListener != null) {
				// Reports the value after clamping, not the raw p.
				seekBarListener.onProgressChanged(this, progress, true);
			}

			break;
		}

		// Every event is consumed so the view keeps receiving the move and up events of the
		// gesture.
		return true;
	}

	public void setOnChangeListener(SonarSeekBarListener lcl) {
		this.seekBarListener = lcl;
	}

}

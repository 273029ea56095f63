/*
 * A rotatable combination-style dial that draws a bitmap turned by the stored angle plus the
 * current drag, fitted and centred inside its parent FrameLayout. A touch-down fixes a unit start
 * vector from the frame centre. Each move turns the angle between that vector and the finger into
 * mRotate, redraws, and shows a toast with the value the dial would snap to. On release the total
 * angle is rounded to a 9-degree detent and folded into mAngle, and every registered
 * WheelLockedListener receives the resulting value.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import edu.soldedor.cs.amoga.mrx.android.MrXApplication;
import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.ui.helpers.MrXToast;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;

public class LockWheelView extends View {
	private int paddingL, paddingR, paddingT, paddingB;
	private Bitmap mBitmap;
	/**
	 * 360 / 9 gives 40 detents, which is why reported values are taken modulo MAX_VALUE (40).
	 */
	private static final int DEGREE_PART = 9;
	private static final int MAX_VALUE = 40;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Matrix mMatrix = new Matrix();
	/**
	 * mAngle is the settled rotation in degrees, reduced modulo 360 on release; mRotate is the
	 * rotation of the drag in progress, added on top when drawing and folded into mAngle on
	 * ACTION_UP.
	 */
	private int mAngle, mRotate;
	private double startingX, startingY;
	private Toast counter;
	private Vibrator mVibrator;
	private static final long VIBRATE_TIME = 30;
	/**
	 * -1 means the parent size is not cached yet; whichever of onDraw or onTouchEvent runs first
	 * computes it, and it is never recomputed after that.
	 */
	private int frameWidth = -1, frameHeight = -1;
	private boolean wasNearBy = false;
	private final int SNAP_TOLERANCE = 4;
	private HashSet<WheelLockedListener> observers = new HashSet<WheelLockedListener>();
	private boolean mDoTiming;
	private String mName;
	private int lastNearBy;

	public LockWheelView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mName = "MrX " + LockWheelView.class.getSimpleName();

		setFocusable(true);
		setFocusableInTouchMode(true);

		loadBitmap();

		/*
		 * show shake hint if not in edit mode
		 */
		if (!isInEditMode()) {
			MrXToast.makeMrXText(
					getContext(),
					getResources()
							.getString(R.string.ShakePhoneLabel), Toast.LENGTH_SHORT)
					.show();
		}
	}

	public void addObserver(WheelLockedListener observer) {
		observers.add(observer);
	}

	public void removeObserver(WheelLockedListener observer) {
		observers.remove(observer);
	}

	/**
	 * decodeStream can leave mBitmap null, which onDraw checks and retries; the stream is closed
	 * in every case.
	 */
	private void loadBitmap() {
		InputStream is = getResources().openRawResource(R.drawable.turnable);
		try {
			mBitmap = BitmapFactory.decodeStream(is);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				// Ignore.
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {

		/*
		 * only get the vibrator if we're not in IDE
		 */
		if (mVibrator == null && !isInEditMode()) {
			mVibrator = (Vibrator) getContext().getSystemService(
					Context.VIBRATOR_SERVICE);
		}

		/*
		 * try to load the bitmap again if first try didn't work
		 */
		if (mBitmap == null) {
			loadBitmap();
			if (mBitmap == null) {
				super.onDraw(canvas);
				return;
			}
		}

		/*
		 * vibrate once when the wheel comes near a snap position
		 */
		if (Math.abs((mAngle + mRotate) % DEGREE_PART) < SNAP_TOLERANCE) {
			// The wasNearBy latch makes the buzz fire once on entering the window 0..3 degrees
			// past a detent and re-arms only after the angle leaves it.
			if (!wasNearBy) {

				/*
				 * in edit mode mVibrator does not exist
				 */
				if (!isInEditMode() && mVibrator != null) {
					mVibrator.vibrate(VIBRATE_TIME);
				}

				// Example: mAngle 18 gives round((18 + 4) / 9) = 2, so 360 - 18 = 342, and 342 / 9
				// = 38, modulo 40 = 38, the same value notifyObserver gives for 18.
				int angle = (mAngle < 0) ? mAngle + 360 : mAngle;
				lastNearBy = 360
						- Math.round((angle + SNAP_TOLERANCE)
								/ (float) DEGREE_PART)
						* DEGREE_PART;
				lastNearBy = (lastNearBy / DEGREE_PART) % MAX_VALUE;
				wasNearBy = true;
			}
		} else {
			wasNearBy = false;
		}

		// The parent must be a FrameLayout, or the cast fails; its padding is subtracted so the
		// dial fits the inner area.
		if (frameWidth == -1) {
			FrameLayout frame = ((FrameLayout) this.getParent());
			paddingL = frame.getPaddingLeft();
			paddingR = frame.getPaddingRight();
			paddingT = frame.getPaddingTop();
			paddingB = frame.getPaddingBottom();
			frameWidth = frame.getWidth() - paddingL - paddingR;
			frameHeight = frame.getHeight() - paddingT - paddingB;
		}

		Paint paint = mPaint;
		paint.setFilterBitmap(true);
		mMatrix.reset();
		float bitmapWidth = mBitmap.getWidth();
		float bitmapHeight = mBitmap.getHeight();
		// Order matters: rotate about the bitmap centre in bitmap coordinates first, then scale,
		// then translate, so the rotation never shifts the image off centre.
		mMatrix.postRotate(mAngle + mRotate, bitmapWidth / 2, bitmapHeight / 2);
		int h, w;
		float sx = frameWidth / bitmapWidth;
		float sy = frameHeight / bitmapHeight;
		// Uniform scaling by the smaller ratio keeps the dial round. Example: frame 400x300 with a
		// 200x200 bitmap gives sx 2 and sy 1.5, so scale 1.5 and w = h = 300.
		if (sx > sy) {

			mMatrix.postScale(sy, sy);

			h = (int) (bitmapHeight * sy);
			w = (int) (bitmapWidth * sy);
		} else {

			mMatrix.postScale(sx, sx);

			h = (int) (bitmapHeight * sx);
			w = (int) (bitmapWidth * sx);
		}

		// Continuing the example, x offset = 200 - 150 + paddingL and y offset = 150 - 150 +
		// paddingT.
		mMatrix.postTranslate(frameWidth / 2 - w / 2 + paddingL, frameHeight
				/ 2 - h / 2 + paddingT);
		canvas.drawBitmap(mBitmap, mMatrix, paint);
	}

	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		return super.onKeyDown(keyCode, msg);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (frameWidth == -1) {
			FrameLayout frame = ((FrameLayout) this.getParent());
			frameWidth = frame.getWidth();
			frameHeight = frame.getHeight();
		}
		switch (event.getAction()) {
		// Y is negated so the vector uses an upward y axis.
		case MotionEvent.ACTION_DOWN:
			double[] iVector = normalizeVector(event.getX() - (frameWidth / 2),
					-(event.getY() - (frameHeight / 2)));
			startingX = iVector[0];
			startingY = iVector[1];

			break;
		case MotionEvent.ACTION_UP:
			// Example: mAngle 0, mRotate 21 gives mod 3, below 9 / 2 = 4, so mAngle becomes 18. A
			// mod of 4 or more rounds up to the next detent.
			int mod = ((mAngle + mRotate) % 360) % DEGREE_PART;
			if (mod < DEGREE_PART / 2) {
				mAngle += mRotate - mod;
			} else {
				mAngle += mRotate - mod + DEGREE_PART;
			}
			mAngle %= 360;
			mRotate = 0;

			Log.i(mName, "mRotate = " + mRotate + " mAngle = " + mAngle);
			invalidate();
			notifyObserver(mAngle);
			if (counter != null) {
				counter.cancel();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			double[] vector = normalizeVector(event.getX() - (frameWidth / 2),
					-(event.getY() - (frameHeight / 2)));
			double x = vector[0];
			double y = vector[1];
			// The dot product of two unit vectors gives acos in 0..180, which has no sign; the
			// tests below turn it into a full 0..360 turn.
			mRotate = (int) (Math.acos(startingX * x + startingY * y) / Math.PI * 180);
			// The sign of slope * x - y shows which side of the start vector's line the finger is
			// on. Because that test flips for a start on the left half, startingX < 0 inverts the
			// result again.
			if (startingX == 0 && y < 0) {
				mRotate = 360 - mRotate;
			} else if ((startingY / startingX) * x - y < 0) {
				mRotate = 360 - mRotate;
			}

			if (startingX < 0) {
				mRotate = 360 - mRotate;
			}

			Log.i(mName, "mRotate = " + mRotate + " mAngle = " + mAngle);
			invalidate();

			if (counter == null) {
				counter = Toast.makeText(MrXApplication.getInstance(),
						String.valueOf(((360 - (mAngle + (int) (mRotate / (float) DEGREE_PART))) % MAX_VALUE)), Toast.LENGTH_SHORT);
				counter.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
						40);
				
				((TextView) ((LinearLayout) counter.getView()).getChildAt(0)).setTextSize(30);
			}
			// Uses the same rounding as ACTION_UP, so the preview matches the value that release
			// will report.
			int rest = ((mAngle + mRotate) % 360) % DEGREE_PART;
			int an = mAngle;
			if (rest < DEGREE_PART / 2) {
				an += mRotate - rest;
			} else {
				an += mRotate - rest + DEGREE_PART;
			}
			an %= 360;
			counter.setText(String.valueOf((360 - (an / DEGREE_PART)) % MAX_VALUE));
			counter.show();

			break;
		}
		return true;
	}

	/**
	 * A point exactly at the centre gives length 0, so both components become NaN.
	 */
	private double[] normalizeVector(float x, float y) {
		double[] result = new double[2];
		double length = Math.sqrt(x * x + y * y);

		result[0] = x / length;
		result[1] = y / length;

		return result;
	}

	/**
	 * The parameter shadows the field. Example: mAngle 18 gives (360 - 2) % 40 = 38.
	 */
	private void notifyObserver(int mAngle) {
		lastNearBy = 360 - (mAngle / DEGREE_PART);
		lastNearBy = lastNearBy % MAX_VALUE;
		Log.d(mName, "notify observers: " + lastNearBy);
		for (WheelLockedListener o : observers) {
			o.update(lastNearBy);
		}
	}

	/**
	 * Observers are not notified, and any open counter toast is left as it is.
	 */
	public void reset() {
		mAngle = 0;
		mRotate = 0;
		startingX = 0;
		startingY = 0;
		invalidate();
	}
}

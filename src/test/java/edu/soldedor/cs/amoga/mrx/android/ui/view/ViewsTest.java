/*
 * Checks two custom views under Robolectric. A game-property text field draws its value followed
 * by an addition, while getText keeps only the value. LockWheelView vibrates when drawn at a snap
 * position away from zero. shownText measures a view and reads the text of its Layout, which is
 * what is actually drawn.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import edu.soldedor.cs.amoga.mrx.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest
{
	@Test
	public void gamePropertyFieldShowsItsValueWithTheAddition()
	{
		View properties = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.game_properties,
				null);
		TextView duration = (TextView) properties.findViewById(R.id.game_properties_edit_duration);
		// With an empty value, the addition is not shown either.
		assertEquals("", shownText(duration));

		duration.setText("2");
		assertEquals("2 h", shownText(duration));
		assertEquals("2", duration.getText().toString());
	}

	@Test
	public void lockWheelVibratesAtASnapPositionAwayFromZero()
	{
		Application app = RuntimeEnvironment.getApplication();
		FrameLayout frame = new FrameLayout(app);
		LockWheelView wheel = new LockWheelView(app, null);
		frame.addView(wheel);
		// The wheel sits in a 200 by 200 frame, so it has a size before it is drawn.
		frame.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		frame.layout(0, 0, 200, 200);

		// left at the snap position 270 by a turn (whose counter toast Robolectric makes without a view)
		ReflectionHelpers.setField(wheel, "mAngle", 270);
		// Drawing at angle 270 triggers the vibration, and the shadow Vibrator reports its
		// duration.
		wheel.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));

		assertEquals(30, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	/** The text the view lays out, the addition included. */
	private static String shownText(TextView view)
	{
		// The width is fixed at 300 and the height is unconstrained; measuring builds the Layout
		// that getLayout returns.
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		return view.getLayout().getText().toString();
	}
}

/*
 * Checks map drawing helpers under Robolectric. MrXRendererFactory turns a map-source template
 * into tile URLs, either with three %d filled with zoom, x and y, or with one %s filled with a
 * quad key, and refuses a template with neither. OverlayItemEntity places an item relative to a
 * laid-out MapView. MapView combines compass readings with a requested or a forced orientation.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.helpers;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;
import android.hardware.Sensor;
import android.view.View;

import org.andnav.osm.ResourceProxy;
import org.andnav.osm.tileprovider.OpenStreetMapTile;
import org.andnav.osm.util.GeoPoint;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.OverlayItemEntity;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.SyGoLocation;
import edu.soldedor.cs.amoga.mrx.android.ui.view.MapView;

@RunWith(RobolectricTestRunner.class)
public class MapRenderingTest
{
	@Test
	public void tileUrlsFollowTheMapSourceTemplate() throws Exception
	{
		OpenStreetMapTile tile = new OpenStreetMapTile(3, 5, 2);

		MrXRenderer xy = MrXRendererFactory.createRenderer("m", "http://localhost/t/%d/%d/%d.png",
				ResourceProxy.string.mrxrender, 0, 18, 8);
		// Tile zoom 3, x 5, y 2 fill the three %d placeholders in that order.
		assertEquals("http://localhost/t/3/5/2.png", xy.getTileURLString(tile, null, null));

		// x = 101b, y = 010b -> quad key digits 1, 2, 1
		MrXRenderer quad = MrXRendererFactory.createRenderer("m", "http://localhost/q/%s.jpg",
				ResourceProxy.string.mrxrender, 0, 18, 8);
		assertEquals("http://localhost/q/121.jpg", quad.getTileURLString(tile, null, null));
	}

	@Test(expected = IllegalArgumentException.class)
	public void mapSourceWithoutPlaceholderIsRefused()
	{
		// The template has neither %d nor %s, so createRenderer throws IllegalArgumentException.
		MrXRendererFactory.createRenderer("m", "http://localhost/tile.png", ResourceProxy.string.mrxrender, 0, 18, 8);
	}

	@Test
	public void itemAtTheMapCentreIsDrawnAtTheViewCentreLessItsAnchor()
	{
		MapView map = new MapView(RuntimeEnvironment.getApplication(), null);
		// Measured and laid out at 400 by 300, so the view centre is (200, 150).
		map.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		map.layout(0, 0, 400, 300);
		map.getController().setZoom(15);
		map.getController().setCenter(new GeoPoint(47376900, 8541700));
		// The item lies on the map centre, given in degrees where the centre uses micro degrees.
		OverlayItemEntity item = new OverlayItemEntity("i1", "t", 47.3769, 8.5417, new float[] { 10, 20 },
				1.0, 2.0, 1.0, "", 0, null);

		Point offset = item.getScaledOffset(null, item.getLocation(), 1.5, map);

		// At scale 1.5, the expected anchor of 30 by 60 pixels is subtracted from the view centre.
		assertEquals(200 - 30, offset.x);
		assertEquals(150 - 60, offset.y);
		// A point 0.001 degrees further east at the same latitude lands on the same row, further
		// right.
		Point east = item.getScaledOffset(null, new SyGoLocation(47.3769, 8.5427), 1.5, map);
		assertEquals(offset.y, east.y);
		assertEquals(true, east.x > offset.x);
	}

	@Test
	public void mapTurnedByTheCompassTakesAChosenOrientationAsItIs()
	{
		MapView map = new MapView(RuntimeEnvironment.getApplication(), null);
		Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);

		// With -1 requested, the compass reading decides the orientation; the later request of 0
		// is returned unchanged.
		map.requestMapOrientation(-1);
		map.onSensorChanged(SensorEventBuilder.newBuilder(compass, new float[] { 0, 10, 45 }).build());
		assertEquals(-1 + 135, map.getMapOrientation());
		map.requestMapOrientation(0);
		assertEquals(0, map.getMapOrientation());

		// as the server turns the map
		map.forceMapOrientation(-1);
		map.onSensorChanged(SensorEventBuilder.newBuilder(compass, new float[] { 0, 10, 90 }).build());
		assertEquals(-1 + 90, map.getMapOrientation());
		// A forced 90 is returned as it is, regardless of the last sensor event.
		map.forceMapOrientation(90);
		assertEquals(90, map.getMapOrientation());
	}
}

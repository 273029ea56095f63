package edu.soldedor.cs.amoga.mrx.android.ui.helpers;

import android.graphics.Color;

import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.PlayerConfiguration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Provides methods to map the different color association mechanics.
 *
 */
public class ColorMapper {

	/**
	 * Colors are plain ints 0..8. The marker, discovery and small marker lists below are indexed
	 * by these values: index i holds o_p{i}.
	 */
	public static final int BLACK = 0;
	public static final int GREEN = 1;
	public static final int YELLOW = 2;
	public static final int RED = 3;	
	public static final int BLUE = 4;
	public static final int VIOLET = 5;
	public static final int CYAN = 6;
	public static final int MAGENTA = 7;
	public static final int WHITE = 8;

	/**
	 * Gets the first color which is not used yet. As priority is given to the first 
	 * color in the {@link #getAllDetectiveColors()} set.
	 * @param detectives a List with detectives which do not contain null values
	 * @return the first color which is not used yet
	 */
	public static int getFirstUnusedDetectiveColor(List<PlayerConfiguration> detectives) {
		// Detective colors are the seven values excluding BLACK and WHITE; each detective's color
		// is removed from a fresh set.
		Set<Integer> unusedColors = initDetectiveColorSet();
		for (PlayerConfiguration detective : detectives) {
			unusedColors.remove(detective.getColor());
		}
		Iterator<Integer> iter = unusedColors.iterator();
		Integer color = BLACK;
		// BLACK is never in the detective set, so the result comes from the HashSet's iteration
		// order, not from insertion order.
		if(!unusedColors.contains(color)){
			// Thrown once all seven detective colors are taken.
			if (unusedColors.isEmpty()) {
				throw new IllegalArgumentException("all colors are taken");
			}
			color = iter.next();
		}
		return color;
	}
	
	/**
	 * Gets the set of detective colors not used by the given players.
	 * If the list is null, all detective colors are returned.
	 * @param players a {@link List} without null values, or null
	 * @return all colors which are not used yet
	 */
	public static Set<Integer> getUnusedDetectiveColors(List<PlayerConfiguration> players) {
		// A new mutable set is returned on each call, so callers may modify it freely. A null list
		// yields all seven detective colors.
		Set<Integer> unusedColors = initDetectiveColorSet();
		if(players!=null){
			for (PlayerConfiguration player : players) {
				unusedColors.remove(player.getColor());
			}
		}
		return unusedColors;
	}

	/**
	 * Gets all possible Mr.X colors.
	 * @return all Mr.X colors
	 */
	public static Set<Integer> getAllColors()   {
		// Adds BLACK to the detective colors; WHITE is not included in the result.
		Set<Integer> retList = initDetectiveColorSet();
		retList.add(new Integer(BLACK));
		return retList;
	}

	/**
	 * Gets all possible detectives colors.
	 * The implementation equals {@link #initDetectiveColorSet()} as only this class has to deliver
	 * these resources to the other code.
	 * @return all possible colors for detectives
	 */
	public static Set<Integer> getAllDetectiveColors()   {
		return initDetectiveColorSet();
	}	
	
	/**
	 * Creates a new {@link Set} containing all detective colors.
	 * @return the detective colors
	 */
	private static Set<Integer> initDetectiveColorSet(){
		Set<Integer> retList = new HashSet<Integer>();
		retList.add(VIOLET);
		retList.add(GREEN);
		retList.add(YELLOW);
		retList.add(CYAN);
		retList.add(BLUE);
		retList.add(RED);
		retList.add(MAGENTA);
		return retList;
	}

	/**
	 * Gets the R.drawable.XYZ of the corresponding player as marker.
	 * @param playerColor the color you need the bitmap for
	 * @return the drawable for marker to show in settings
	 */
    public static int getMarkerDrawableId(int playerColor){
        // MAGENTA has no case, so it and any unknown value fall through to o_p7.
        int markerDrawableId = R.drawable.o_p7;
        switch(playerColor){
            case BLACK:     markerDrawableId = R.drawable.o_p0; break;
            case GREEN:     markerDrawableId = R.drawable.o_p1; break;
            case YELLOW:    markerDrawableId = R.drawable.o_p2; break;
            case RED:       markerDrawableId = R.drawable.o_p3; break;
            case BLUE:      markerDrawableId = R.drawable.o_p4; break;
            case VIOLET:      markerDrawableId = R.drawable.o_p5; break;
            case CYAN:      markerDrawableId = R.drawable.o_p6; break;
            case WHITE:      markerDrawableId = R.drawable.o_p8; break;            
        }
        return markerDrawableId;
    }

	/**
	 * Gets the drawable ID of the discovery marker for the given color.
	 * @param playerColor the color you need the bitmap for
	 * @return the drawable of the discovery marker
	 */
	public static int getDiscoveryMarkerDrawableId(int playerColor){
		int markerId;
		switch (playerColor) {
		case BLACK:     markerId = R.drawable.o_p0_discovery; break;
		case GREEN:     markerId = R.drawable.o_p1_discovery; break;
		case YELLOW:    markerId = R.drawable.o_p2_discovery; break;
		case RED:       markerId = R.drawable.o_p3_discovery; break;
		case BLUE:      markerId = R.drawable.o_p4_discovery; break;
		case VIOLET: 	markerId = R.drawable.o_p5_discovery; break;
		case CYAN: 		markerId = R.drawable.o_p6_discovery; break;
		case MAGENTA: 	markerId = R.drawable.o_p7_discovery; break;
		case WHITE: 	markerId = R.drawable.o_p8_discovery; break;
		// Unknown colors get the plain o_p7 marker, not a discovery marker.
		default: markerId = R.drawable.o_p7;
		}
		return markerId;
	}
    
    /**
     * Gets a list with the marker IDs of all possible colors.
     */
    public static ArrayList<Integer> getMarkerDrawableIdList(){
    	// The order must stay aligned with the color constants, because the position in this list
    	// equals the color value.
    	ArrayList<Integer> markerList = new ArrayList<Integer>();
    	markerList.add(R.drawable.o_p0);
    	markerList.add(R.drawable.o_p1);
    	markerList.add(R.drawable.o_p2);
    	markerList.add(R.drawable.o_p3);
    	markerList.add(R.drawable.o_p4);
    	markerList.add(R.drawable.o_p5);
    	markerList.add(R.drawable.o_p6);
    	markerList.add(R.drawable.o_p7);    	
    	markerList.add(R.drawable.o_p8);    	
    	return markerList;
    }

	/**
	 * Gets a list with the discovery marker IDs of all possible colors.
	 */
	public static ArrayList<Integer> getDiscoveryMarkerDrawableIdList(){
		ArrayList<Integer> markerList = new ArrayList<Integer>();
		markerList.add(R.drawable.o_p0_discovery);
		markerList.add(R.drawable.o_p1_discovery);
		markerList.add(R.drawable.o_p2_discovery);
		markerList.add(R.drawable.o_p3_discovery);
		markerList.add(R.drawable.o_p4_discovery);
		markerList.add(R.drawable.o_p5_discovery);
		markerList.add(R.drawable.o_p6_discovery);
		markerList.add(R.drawable.o_p7_discovery);
		markerList.add(R.drawable.o_p8_discovery);
		return markerList;
	}
	
	public static ArrayList<Integer> getSmallMarkerDrawableIdList(){
		ArrayList<Integer> markerList = new ArrayList<Integer>();
		markerList.add(R.drawable.o_p0_sm);
		markerList.add(R.drawable.o_p1_sm);
		markerList.add(R.drawable.o_p2_sm);
		markerList.add(R.drawable.o_p3_sm);
		markerList.add(R.drawable.o_p4_sm);
		markerList.add(R.drawable.o_p5_sm);
		markerList.add(R.drawable.o_p6_sm);
		markerList.add(R.drawable.o_p7_sm);
		markerList.add(R.drawable.o_p8_sm);
		return markerList;
	}
    
    public static int getMeMarkerDrawableId(int playerColor){
        // WHITE and unknown values fall through to o_p8x.
        int markerDrawableId = R.drawable.o_p8x;
        switch(playerColor){
            case BLACK:     markerDrawableId = R.drawable.o_p0x; break;
            case GREEN:     markerDrawableId = R.drawable.o_p1x; break;
            case YELLOW:    markerDrawableId = R.drawable.o_p2x; break;
            case RED:       markerDrawableId = R.drawable.o_p3x; break;
            case BLUE:      markerDrawableId = R.drawable.o_p4x; break;
            case VIOLET:      markerDrawableId = R.drawable.o_p5x; break;
            case CYAN:      markerDrawableId = R.drawable.o_p6x; break;
            case MAGENTA:      markerDrawableId = R.drawable.o_p7x; break;
        }
        return markerDrawableId;
    }
	public static int getColorStringRId(int playerColor) {
		//no full default case as MAGENTA is default color
		int stringId = R.string.magenta;
		switch (playerColor) {
		case BLUE:
			stringId = R.string.blue;
			break;
		case BLACK:
			stringId = R.string.black; 
			break;
		case GREEN:
			stringId = R.string.green;
			break;
		case YELLOW:
			stringId = R.string.yellow;
			break;
		case RED:
			stringId = R.string.red;
			break;
		case VIOLET:
			// VIOLET maps to the white string resource; getAndroidColor and getMyMarkerBitmapName
			// use white for VIOLET in the same way.
			stringId = R.string.white;
			break;	
		case CYAN:
			stringId = R.string.cyan;
			break;		
		default:
			break;
		}
		return stringId;
	}

	public static int getColorMapperId(int markerId) {
		// This is the inverse of getMarkerDrawableId. Both o_p7 and any unrecognised drawable id
		// map to MAGENTA.
		int color = MAGENTA;
		switch (markerId) {
		case R.drawable.o_p0: color = BLACK; break;
		case R.drawable.o_p1: color = GREEN; break;
		case R.drawable.o_p2: color = YELLOW; break;
		case R.drawable.o_p3: color = RED; break;
		case R.drawable.o_p4: color = BLUE; break;
		case R.drawable.o_p5: color = VIOLET; break;
		case R.drawable.o_p6: color = CYAN; break;
		case R.drawable.o_p8: color = WHITE; break;
		}
		return color;
	}

	public static int getAndroidColor(int color) {
		int androidColor = Color.MAGENTA;
		switch(color){
		case BLACK:     androidColor = Color.BLACK; break;
		case GREEN:     androidColor = Color.GREEN; break;
		case YELLOW:    androidColor = Color.YELLOW; break;
		case RED:       androidColor = Color.RED; break;
		case BLUE:      androidColor = Color.BLUE; break;
		case VIOLET:    androidColor = Color.WHITE; break;
		case CYAN:      androidColor = Color.CYAN; break;
		}
		return androidColor;
	}

	public static String getMarkerBitmapName(int playerColor) {
		// These names must match the drawable names returned by getMarkerDrawableId for the same
		// color.
		String markerBitmapName = "o_p7";
		switch(playerColor){
		case BLACK:     markerBitmapName = "o_p0"; break;
		case GREEN:     markerBitmapName = "o_p1"; break;
		case YELLOW:    markerBitmapName = "o_p2"; break;
		case RED:       markerBitmapName = "o_p3"; break;
		case BLUE:      markerBitmapName = "o_p4"; break;
		case VIOLET:      markerBitmapName = "o_p5"; break;
		case CYAN:      markerBitmapName = "o_p6"; break;
		case WHITE:      markerBitmapName = "o_p8"; break;
		}
		return markerBitmapName;
	}

	public static String getMyMarkerBitmapName(int playerColor) {
		String myMarkerBitmapName = "marker_pink_me";
		switch(playerColor){
		case BLACK:     myMarkerBitmapName = "marker_black_me"; break;
		case GREEN:     myMarkerBitmapName = "marker_green_me"; break;
		case YELLOW:    myMarkerBitmapName = "marker_yellow_me"; break;
		case RED:       myMarkerBitmapName = "marker_red_me"; break;
		case BLUE:      myMarkerBitmapName = "marker_blue_me"; break;
		case VIOLET:      myMarkerBitmapName = "marker_white_me"; break;
		case CYAN:      myMarkerBitmapName = "marker_cyan_me"; break;
		case MAGENTA:      myMarkerBitmapName = "marker_pink_me"; break;
		case WHITE:		myMarkerBitmapName = "marker_white_me"; break;
		}
		return myMarkerBitmapName;		
	}
}

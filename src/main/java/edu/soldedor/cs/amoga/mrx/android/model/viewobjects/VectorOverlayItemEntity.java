/*
 * Shared base of the circle and path overlays that adds nothing to OverlayItemEntity; each
 * constructor passes its arguments straight through, and the position-based one adds null as the
 * superclass's last argument.
 */
package edu.soldedor.cs.amoga.mrx.android.model.viewobjects;

import edu.soldedor.cs.amoga.mrx.android.model.actions.Action;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.OverlayItemEntity;

public class VectorOverlayItemEntity extends OverlayItemEntity {
	private static final long serialVersionUID = 2638050819814938552L;

	public VectorOverlayItemEntity(Action actionMessage) {
		super(actionMessage);
	}

	public VectorOverlayItemEntity(OverlayItemEntity overlayItemEntity) {
		super(overlayItemEntity);
	}

	public VectorOverlayItemEntity(String uniqueId, String type, double lat, double lon,
			float[] imageAnchor, double imageAlpha, double scale, double overlayFactor,
			String action, int rotation) {
		super(uniqueId, type, lat, lon, imageAnchor, imageAlpha, scale, overlayFactor, action, rotation, null);
	}

	/**
	 * Used by the circle and path parameter-map constructors, which set their own fields after
	 * this call.
	 */
	public VectorOverlayItemEntity(String id) {
		super(id);
	}

}

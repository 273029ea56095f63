/*
 * Base for items that have an item kind, an id and a type, which together name the marker drawable
 * and its PNG file. Subclasses apply an action in two steps. First they call update(Action), which
 * only reports whether the action's type and identifier match this item. Then they call the static
 * update overloads, each returning the parsed value for a key or the old value when that key is
 * absent. The drawable id is looked up by reflection, and the bitmap is loaded lazily per
 * instance.
 */
package edu.soldedor.cs.amoga.mrx.android.model.setupobjects;

import android.content.Context;
import android.graphics.Bitmap;

import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.helpers.Utils;
import edu.soldedor.cs.amoga.mrx.android.model.actions.Action;

import java.io.Serializable;
import java.lang.reflect.Field;

public abstract class ItemEntity implements Serializable {
	private static final long serialVersionUID = 7445645344476980352L;
	private final String mName = "MrX " + ItemEntity.class.getSimpleName();
	/**
	 * Kind of item, e.g. "o" for overlay item, "c" for command item
	 */
	protected String itemType;
	protected String id;
	protected String type;
	/**
	 * Not serialized, so it is null after deserialization until getBitmap loads it again.
	 */
	protected transient Bitmap bitmap;

	public ItemEntity(String itemType) {
		this.itemType = itemType;
	}

	/**
	 * For use in sublasses only!
	 * 
	 * @param itemType
	 * @param uniqueId
	 */
	public ItemEntity(String itemType, String uniqueId) {
		this.itemType = itemType;
		this.id = uniqueId;
	}

	public ItemEntity(String itemType, String uniqueId, String type) {
		this.itemType = itemType;
		this.id = uniqueId;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	protected void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	protected void setType(String type) {
		this.type = type;
	}

	public String getItemType() {
		return itemType;
	}

	public String getFilename() {
		// Kind "c" with type "x" gives "c_x.png"; a null type becomes the text "null".
		return itemType + "_" + type + ".png";
	}

	public Bitmap getBitmap(Context context) {
		if (bitmap == null) {
			// Cached once loaded; a null result is retried on the next call.
			bitmap = Utils.getBitmap(context, getMarkerName());
		}
		return bitmap;
	}

	public int getDrawableId(Context context) {
		try {
			Field field = R.drawable.class
					.getField(getMarkerName());
			// Reads the static int constant named after the marker; the instance argument is
			// ignored for a static field.
			return field.getInt(new R.drawable());
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		// -1 means that no drawable has the marker name or that reflection failed.
		return -1;
	}

	public String getMarkerName() {
		return itemType + "_" + type;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof ItemEntity) {
			ItemEntity i = (ItemEntity) o;
			// Only ids are compared, not item kind, so items of different subclasses that share an
			// id are equal; when the other item's id is null, it equals only itself.
			if (i.getId() == null ? i == this : i.getId().equals(getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if the action addresses this item, i.e. matches its item
	 * type and id.
	 */
	public boolean update(Action act) {
		if (act.getType().equals(itemType) && act.getIdentifier().equals(id)) {
			return true;
		} else {
			return false;
		}
	}

	protected static float update(float oldValue, Action act, String actionKey) {
		// Unparseable values throw NumberFormatException to the caller.
		return act.getParameters().get(actionKey) != null ? Float
				.parseFloat(act.getParameters().get(actionKey)) : oldValue;
	}

	protected static double update(double oldValue, Action act, String actionKey) {
		return act.getParameters().get(actionKey) != null ? Double
				.parseDouble(act.getParameters().get(actionKey)) : oldValue;
	}

	protected static String update(String oldValue, Action act, String actionKey) {
		return act.getParameters().get(actionKey) != null ? act.getParameters()
				.get(actionKey) : oldValue;
	}

	protected static int update(int oldValue, Action act, String actionKey) {
		return act.getParameters().get(actionKey) != null ? Integer
				.parseInt(act.getParameters().get(actionKey)) : oldValue;
	}
	
	protected static long update(long oldValue, Action act, String actionKey) {
		return act.getParameters().get(actionKey) != null ? Long
				.parseLong(act.getParameters().get(actionKey)) : oldValue;
	}

	protected static boolean update(boolean oldValue, Action act,
			String actionKey) {
		// Only the exact value "1" means true; "true" or "0" both give false.
		return act.getParameters().get(actionKey) != null ? act.getParameters()
				.get(actionKey).equals("1") : oldValue;
	}

	public abstract Action getUseAction();
}

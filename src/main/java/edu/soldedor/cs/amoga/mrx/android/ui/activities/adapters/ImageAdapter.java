/*
 * Backs an adapter view with an int array of drawable resource ids. A position indexes the array
 * for the count and the item, the item id is the position itself, and each view is an ImageView
 * showing that resource.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.activities.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * Adapter showing one image per drawable id, e.g. the colour markers of a
 * Gallery.
 */
public class ImageAdapter extends BaseAdapter {
	private Context context;
	private int[] drawableIds;

	public ImageAdapter(Context context, int[] drawableIds) {
		this.context = context;
		this.drawableIds = drawableIds;
	}

	@Override
	public int getCount() {
		return drawableIds.length;
	}

	@Override
	public Object getItem(int position) {
		return drawableIds[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only when it is an ImageView; anything else gets a fresh one.
		ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView
				: new ImageView(context);
		imageView.setImageResource(drawableIds[position]);
		return imageView;
	}
}

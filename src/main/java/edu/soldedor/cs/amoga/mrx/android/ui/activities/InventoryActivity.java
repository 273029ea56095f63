/*
 * Binds the game service in onCreate and, once it is connected, refills the list adapter with the
 * service's shop items. Each row shows the item's picture, name, description, price and count.
 * Tapping a row finishes the activity with that item's id, and onDestroy releases the binding. The
 * adapter is created before bindService is called because the connection callback clears and fills
 * it.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.controller.service.DefaultServiceCallback;
import edu.soldedor.cs.amoga.mrx.android.controller.service.IServiceHandler;
import edu.soldedor.cs.amoga.mrx.android.controller.service.ServiceHandlerFactory;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.ShopItemEntity;

/**
 * The shop: lists the service's shop items. Choosing one returns RESULT_OK with its id under
 * "shop.item.id" (GameActivity buys it).
 */
public class InventoryActivity extends MrXActivity
{
	/**
	 * Shared by onCreate, the service callback and the click listener, so it must exist before
	 * bindService runs.
	 */
	private ArrayAdapter<ShopItemEntity> adapter;

	private IServiceHandler handler = ServiceHandlerFactory.createNewInstance(this,
			new DefaultServiceCallback()
			{
				@Override
				public void onConnectedToService()
				{
					super.onConnectedToService();
					// Clearing first means a second connection replaces the rows instead of
					// appending every item again.
					adapter.clear();
					// The rows follow whatever order the values of the service's map come in.
					for (ShopItemEntity item : handler.getService().getShopItems().values())
					{
						adapter.add(item);
					}
				}
			});

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inventory);

		adapter = new ArrayAdapter<ShopItemEntity>(this, R.layout.inventory_item)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View row = getLayoutInflater().inflate(R.layout.inventory_item, null);
				// Price and count below go through String.valueOf because setText with a bare int
				// would look the number up as a string resource id.
				ShopItemEntity item = getItem(position);
				((ImageView) row.findViewById(R.id.inventory_item_picture)).setImageBitmap(
						item.getBitmap(InventoryActivity.this));
				((TextView) row.findViewById(R.id.inventory_item_name)).setText(item.getName());
				((TextView) row.findViewById(R.id.inventory_item_description)).setText(item.getDescription());
				((TextView) row.findViewById(R.id.inventory_item_price)).setText(String.valueOf(item.getPrice()));
				((TextView) row.findViewById(R.id.inventory_item_count)).setText(String.valueOf(item.getCount()));
				return row;
			}
		};
		ListView list = (ListView) findViewById(R.id.inventory_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent();
				// Reads the same adapter list the row was drawn from, so the id belongs to the
				// tapped item.
				intent.putExtra("shop.item.id", adapter.getItem(position).getId());
				setTestableResult(RESULT_OK, intent);
				finish();
			}
		});

		handler.bindService();
	}

	@Override
	protected void onDestroy()
	{
		handler.unbindService();
		super.onDestroy();
	}
}

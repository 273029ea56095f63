/*
 * Implements the MenuItem interface with nothing but an id. The chaining setters store nothing and
 * return this, and the getters answer null, zero or false. Only isVisible and isEnabled answer
 * true, so code that receives this item can rely on getItemId alone.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

/**
 * A menu item that only knows its id; used to call onOptionsItemSelected
 * directly (MrXActivity.callOnOptionsItemSelected).
 */
public class MockMenuItem implements MenuItem {
	/**
	 * Set once by the constructor; no method changes it.
	 */
	private int itemId;

	public MockMenuItem(int itemId) {
		this.itemId = itemId;
	}

	public int getItemId() { return itemId; }
	/**
	 * Every instance reports group 0 and order 0, so items cannot be told apart by either.
	 */
	public int getGroupId() { return 0; }
	public int getOrder() { return 0; }
	public MenuItem setTitle(CharSequence title) { return this; }
	public MenuItem setTitle(int title) { return this; }
	/**
	 * Title, icon, intent, submenu and views all come back null even after their setters ran,
	 * since nothing is stored.
	 */
	public CharSequence getTitle() { return null; }
	public MenuItem setTitleCondensed(CharSequence title) { return this; }
	public CharSequence getTitleCondensed() { return null; }
	public MenuItem setIcon(Drawable icon) { return this; }
	public MenuItem setIcon(int iconRes) { return this; }
	public Drawable getIcon() { return null; }
	public MenuItem setIntent(Intent intent) { return this; }
	public Intent getIntent() { return null; }
	public MenuItem setShortcut(char numericChar, char alphaChar) { return this; }
	public MenuItem setNumericShortcut(char numericChar) { return this; }
	/**
	 * Both shortcut getters return the char with value zero, the usual marker for no shortcut.
	 */
	public char getNumericShortcut() { return 0; }
	public MenuItem setAlphabeticShortcut(char alphaChar) { return this; }
	public char getAlphabeticShortcut() { return 0; }
	public MenuItem setCheckable(boolean checkable) { return this; }
	public boolean isCheckable() { return false; }
	public MenuItem setChecked(boolean checked) { return this; }
	/**
	 * setChecked stores nothing, so a handler that toggles the check state reads false every time.
	 */
	public boolean isChecked() { return false; }
	public MenuItem setVisible(boolean visible) { return this; }
	/**
	 * Visible and enabled answer true, so a handler that checks them before acting still runs its
	 * branch.
	 */
	public boolean isVisible() { return true; }
	public MenuItem setEnabled(boolean enabled) { return this; }
	public boolean isEnabled() { return true; }
	public boolean hasSubMenu() { return false; }
	public SubMenu getSubMenu() { return null; }
	public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener listener) { return this; }
	public ContextMenuInfo getMenuInfo() { return null; }
	/**
	 * This is the one setter that returns void, as the interface declares it.
	 */
	public void setShowAsAction(int actionEnum) { }
	public MenuItem setShowAsActionFlags(int actionEnum) { return this; }
	public MenuItem setActionView(View view) { return this; }
	public MenuItem setActionView(int resId) { return this; }
	public View getActionView() { return null; }
	public MenuItem setActionProvider(ActionProvider actionProvider) { return this; }
	public ActionProvider getActionProvider() { return null; }
	public boolean expandActionView() { return false; }
	public boolean collapseActionView() { return false; }
	public boolean isActionViewExpanded() { return false; }
	public MenuItem setOnActionExpandListener(OnActionExpandListener listener) { return this; }
}

/*
 * Collects menu items in a plain list so a menu resource can be inflated and read without an
 * options menu. Each add creates a SimpleMenuItem that stores the group, id, order and title.
 * Lookups and group operations scan the list in insertion order, and the order value is stored but
 * never used for sorting. Items only hold what is set on them: clicks, shortcuts and action-view
 * expansion do nothing, while sub-menus, intent options and inflated action views throw
 * UnsupportedOperationException.
 */
package fm.gigbeat.android.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import java.util.ArrayList;

/**
 * A plain list of menu items that a MenuInflater can fill, so a menu resource can be read outside
 * an options menu, e.g. to build action bar buttons from it. Items keep the order they were
 * added in; sub-menus, intent options and shortcuts are not supported.
 */
public class SimpleMenu implements Menu {

	private Context mContext;
	private ArrayList<SimpleMenuItem> mItems = new ArrayList<SimpleMenuItem>();

	public SimpleMenu(Context context) {
		mContext = context;
	}

	@Override
	public MenuItem add(CharSequence title) {
		// Items added without ids all get group, id and order 0, so findItem(0) returns only the
		// first of them.
		return add(0, 0, 0, title);
	}

	@Override
	public MenuItem add(int titleRes) {
		return add(0, 0, 0, titleRes);
	}

	@Override
	public MenuItem add(int groupId, int itemId, int order, int titleRes) {
		// The title resource is read at once, so the item keeps a string rather than the resource
		// id.
		return add(groupId, itemId, order, mContext.getString(titleRes));
	}

	@Override
	public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
		SimpleMenuItem item = new SimpleMenuItem(mContext, groupId, itemId, order, title);
		mItems.add(item);
		return item;
	}

	@Override
	public SubMenu addSubMenu(CharSequence title) {
		// Throwing here makes a menu resource that contains a sub-menu fail during inflation
		// rather than later.
		throw new UnsupportedOperationException("SimpleMenu has no sub-menus");
	}

	@Override
	public SubMenu addSubMenu(int titleRes) {
		throw new UnsupportedOperationException("SimpleMenu has no sub-menus");
	}

	@Override
	public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
		throw new UnsupportedOperationException("SimpleMenu has no sub-menus");
	}

	@Override
	public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
		throw new UnsupportedOperationException("SimpleMenu has no sub-menus");
	}

	@Override
	public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller,
			Intent[] specifics, Intent intent, int flags, MenuItem[] outSpecificItems) {
		throw new UnsupportedOperationException("SimpleMenu has no intent options");
	}

	@Override
	public void removeItem(int id) {
		// Removes the first item with this id. When none matches, findItem gives null, and
		// removing null leaves the list unchanged.
		mItems.remove(findItem(id));
	}

	@Override
	public void removeGroup(int groupId) {
		// Walking from the end keeps the indexes of unvisited items valid while items are removed.
		// For example, with matches at 1 and 2 both are removed, whereas a forward walk would skip
		// the item after each removal.
		for (int i = mItems.size() - 1; i >= 0; i--) {
			if (mItems.get(i).getGroupId() == groupId) {
				mItems.remove(i);
			}
		}
	}

	@Override
	public void clear() {
		mItems.clear();
	}

	@Override
	public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
		// The exclusive flag is not stored, so radio-style groups behave as plain checkable items.
		for (SimpleMenuItem item : mItems) {
			if (item.getGroupId() == group) {
				item.setCheckable(checkable);
			}
		}
	}

	@Override
	public void setGroupVisible(int group, boolean visible) {
		for (SimpleMenuItem item : mItems) {
			if (item.getGroupId() == group) {
				item.setVisible(visible);
			}
		}
	}

	@Override
	public void setGroupEnabled(int group, boolean enabled) {
		for (SimpleMenuItem item : mItems) {
			if (item.getGroupId() == group) {
				item.setEnabled(enabled);
			}
		}
	}

	@Override
	public boolean hasVisibleItems() {
		// Items start visible, so any freshly added item makes this true.
		for (SimpleMenuItem item : mItems) {
			if (item.isVisible()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public MenuItem findItem(int id) {
		// Ids can repeat; the earliest added item wins.
		for (SimpleMenuItem item : mItems) {
			if (item.getItemId() == id) {
				return item;
			}
		}
		return null;
	}

	@Override
	public int size() {
		return mItems.size();
	}

	@Override
	public MenuItem getItem(int index) {
		return mItems.get(index);
	}

	@Override
	public void close() {
	}

	/**
	 * No shortcuts or actions are dispatched, so these methods report that nothing was handled.
	 */
	@Override
	public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
		return false;
	}

	@Override
	public boolean isShortcutKey(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean performIdentifierAction(int id, int flags) {
		return false;
	}

	@Override
	public void setQwertyMode(boolean isQwerty) {
	}

	/** An item of a SimpleMenu: it keeps what is set on it and does nothing else. */
	static class SimpleMenuItem implements MenuItem {

		private Context mContext;
		private int mGroupId;
		private int mItemId;
		private int mOrder;
		private CharSequence mTitle;
		private CharSequence mTitleCondensed;
		private Drawable mIcon;
		/**
		 * Non-zero when the icon was given as a resource; getIcon loads it into mIcon on the first
		 * request.
		 */
		private int mIconRes;
		private Intent mIntent;
		private char mNumericShortcut;
		private char mAlphabeticShortcut;
		private boolean mCheckable;
		private boolean mChecked;
		/**
		 * Items start visible and enabled; checkable and checked start false.
		 */
		private boolean mVisible = true;
		private boolean mEnabled = true;
		private View mActionView;
		private ActionProvider mActionProvider;

		SimpleMenuItem(Context context, int groupId, int itemId, int order, CharSequence title) {
			mContext = context;
			mGroupId = groupId;
			mItemId = itemId;
			mOrder = order;
			mTitle = title;
		}

		@Override
		public int getItemId() {
			return mItemId;
		}

		@Override
		public int getGroupId() {
			return mGroupId;
		}

		@Override
		public int getOrder() {
			return mOrder;
		}

		@Override
		public MenuItem setTitle(CharSequence title) {
			mTitle = title;
			return this;
		}

		@Override
		public MenuItem setTitle(int titleRes) {
			return setTitle(mContext.getString(titleRes));
		}

		@Override
		public CharSequence getTitle() {
			return mTitle;
		}

		@Override
		public MenuItem setTitleCondensed(CharSequence title) {
			mTitleCondensed = title;
			return this;
		}

		@Override
		public CharSequence getTitleCondensed() {
			// Falls back to the full title when no condensed title was set, for example when the
			// title was set only through add.
			return mTitleCondensed != null ? mTitleCondensed : mTitle;
		}

		@Override
		public MenuItem setIcon(Drawable icon) {
			mIcon = icon;
			// Clearing the resource stops getIcon from replacing a null drawable with an older
			// resource.
			mIconRes = 0;
			return this;
		}

		/** The resource is loaded only when the icon is asked for. */
		@Override
		public MenuItem setIcon(int iconRes) {
			mIcon = null;
			mIconRes = iconRes;
			return this;
		}

		@Override
		public Drawable getIcon() {
			if (mIcon == null && mIconRes != 0) {
				// Loaded once and cached in mIcon; a later setIcon call resets the cache.
				mIcon = mContext.getResources().getDrawable(mIconRes);
			}
			return mIcon;
		}

		@Override
		public MenuItem setIntent(Intent intent) {
			mIntent = intent;
			return this;
		}

		@Override
		public Intent getIntent() {
			return mIntent;
		}

		@Override
		public MenuItem setShortcut(char numericChar, char alphaChar) {
			mNumericShortcut = numericChar;
			mAlphabeticShortcut = alphaChar;
			return this;
		}

		@Override
		public MenuItem setNumericShortcut(char numericChar) {
			mNumericShortcut = numericChar;
			return this;
		}

		@Override
		public char getNumericShortcut() {
			return mNumericShortcut;
		}

		@Override
		public MenuItem setAlphabeticShortcut(char alphaChar) {
			mAlphabeticShortcut = alphaChar;
			return this;
		}

		@Override
		public char getAlphabeticShortcut() {
			return mAlphabeticShortcut;
		}

		@Override
		public MenuItem setCheckable(boolean checkable) {
			mCheckable = checkable;
			return this;
		}

		@Override
		public boolean isCheckable() {
			return mCheckable;
		}

		@Override
		public MenuItem setChecked(boolean checked) {
			mChecked = checked;
			return this;
		}

		@Override
		public boolean isChecked() {
			return mChecked;
		}

		@Override
		public MenuItem setVisible(boolean visible) {
			mVisible = visible;
			return this;
		}

		@Override
		public boolean isVisible() {
			return mVisible;
		}

		@Override
		public MenuItem setEnabled(boolean enabled) {
			mEnabled = enabled;
			return this;
		}

		@Override
		public boolean isEnabled() {
			return mEnabled;
		}

		@Override
		public boolean hasSubMenu() {
			return false;
		}

		@Override
		public SubMenu getSubMenu() {
			return null;
		}

		/** Clicks are not dispatched through a SimpleMenu, so the listener is not kept. */
		@Override
		public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener listener) {
			return this;
		}

		@Override
		public ContextMenu.ContextMenuInfo getMenuInfo() {
			return null;
		}

		/**
		 * No flag is kept, so a reader of this menu cannot tell which items asked to be action
		 * buttons.
		 */
		@Override
		public void setShowAsAction(int actionEnum) {
		}

		@Override
		public MenuItem setShowAsActionFlags(int actionEnum) {
			return this;
		}

		@Override
		public MenuItem setActionView(View view) {
			mActionView = view;
			return this;
		}

		@Override
		public MenuItem setActionView(int resId) {
			// An item has no parent or inflater to build the view with, so a menu resource that
			// names an action layout makes inflation throw here.
			throw new UnsupportedOperationException("SimpleMenu does not inflate action views");
		}

		@Override
		public View getActionView() {
			return mActionView;
		}

		@Override
		public MenuItem setActionProvider(ActionProvider actionProvider) {
			// Kept so a provider named in the menu resource stays reachable through
			// getActionProvider.
			mActionProvider = actionProvider;
			return this;
		}

		@Override
		public ActionProvider getActionProvider() {
			return mActionProvider;
		}

		@Override
		public boolean expandActionView() {
			// Action views never expand here, so expand and collapse both return false and no
			// expand listener is kept.
			return false;
		}

		@Override
		public boolean collapseActionView() {
			return false;
		}

		@Override
		public boolean isActionViewExpanded() {
			return false;
		}

		@Override
		public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
			return this;
		}
	}
}

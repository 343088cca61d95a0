package fm.gigbeat.android.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Builds a table and WHERE clause for GigbeatProvider. Each where() is ANDed with the previous
 * ones, and its arguments are appended in order.
 */
public class SelectionBuilder {

	private String mTable = null;
	/**
	 * where("a=?", "1") then where("b=?", "2") gives "(a=?) AND (b=?)" with args ["1", "2"].
	 */
	private StringBuilder mSelection = new StringBuilder();
	private ArrayList<String> mSelectionArgs = new ArrayList<String>();

	public SelectionBuilder table(String table) {
		mTable = table;
		return this;
	}

	/** An empty selection adds nothing; its arguments must then be empty too. */
	public SelectionBuilder where(String selection, String... selectionArgs) {
		if (TextUtils.isEmpty(selection)) {
			if (selectionArgs != null && selectionArgs.length > 0) {
				// Arguments without a selection would have no placeholders to bind to.
				throw new IllegalArgumentException("Valid selection required when including arguments");
			}
			return this;
		}
		if (mSelection.length() > 0) {
			mSelection.append(" AND ");
		}
		// The parentheses keep an OR inside one clause from escaping the AND between clauses.
		mSelection.append("(").append(selection).append(")");
		if (selectionArgs != null) {
			mSelectionArgs.addAll(Arrays.asList(selectionArgs));
		}
		return this;
	}

	public String getTable() {
		// A builder without a table fails here, before the database is called.
		if (mTable == null) {
			throw new IllegalStateException("Table not specified");
		}
		return mTable;
	}

	public String getSelection() {
		// Empty when where() never added anything; an empty selection matches every row.
		return mSelection.toString();
	}

	public String[] getSelectionArgs() {
		return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
	}

	public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
		// No GROUP BY or HAVING.
		return db.query(getTable(), columns, getSelection(), getSelectionArgs(), null, null, orderBy);
	}

	public int update(SQLiteDatabase db, ContentValues values) {
		return db.update(getTable(), values, getSelection(), getSelectionArgs());
	}
}

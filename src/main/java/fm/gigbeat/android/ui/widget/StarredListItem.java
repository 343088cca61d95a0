package fm.gigbeat.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import fm.gigbeat.android.R;

/**
 * A list row with a star (R.id.fav_indicator_view). Tapping the star flips mStarred and hands the
 * new state to the adapter, which stores the favourite and redraws the star.
 */
public class StarredListItem extends LinearLayout {

    /**
     * Package-visible, so adapters in this package can read or reset it.
     */
    boolean mStarred;
    private StarredListAdapter mAdapter;

    public StarredListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called once when the row is inflated; starred is the state the row starts in.
     */
    public void bindViewInit(StarredListAdapter adapter, boolean starred) {
        mAdapter = adapter;
        mStarred = starred;

        // The listener is set once per inflation. A recycled row keeps it and the adapter, so its
        // mStarred has to be set again when it is rebound.
        findViewById(R.id.fav_indicator_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flipped before the call, so the adapter receives the new state.
                mStarred = !mStarred;
                mAdapter.updateSelected(StarredListItem.this, mStarred);
            }
        });
    }
}

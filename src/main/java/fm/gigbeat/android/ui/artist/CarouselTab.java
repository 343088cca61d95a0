package fm.gigbeat.android.ui.artist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.songkick.Artist;
import fm.gigbeat.android.ui.widget.ImageLoader;
import fm.gigbeat.android.ui.widget.RemoteImageLoader;

/**
 * One tab of the ArtistDetailTabCarousel: an artist photo with a label, a darkening alpha layer, a
 * touch intercept layer that turns a tap on the tab into a click, and an indicator strip that
 * shows whether the tab is selected.
 */
public class CarouselTab extends FrameLayout implements ViewOverlay {

    private ImageView mPhotoView;
    private TextView mLabelView;
    private View mAlphaLayer;
    private View mTouchInterceptLayer;
    private View mIndicatorOn;
    private View mIndicatorOff;

    private ImageLoader mImageLoader;
    private RemoteImageLoader mRemoteLoader;

    public CarouselTab(Context context, AttributeSet attrs) {
        super(context, attrs);

        // attachToRoot is true, so the layout's views become children of this tab and the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.carousel_tab, this, true);
        mPhotoView = (ImageView)findViewById(R.id.photo);
        mLabelView = (TextView)findViewById(R.id.label);
        mAlphaLayer = findViewById(R.id.alpha_overlay);
        mTouchInterceptLayer = findViewById(R.id.touch_intercept_overlay);
        mIndicatorOn = findViewById(R.id.carousel_tab_indicator);
        mIndicatorOff = findViewById(R.id.carousel_tab_indicator_off);
    }

    public void setLabel(String label) {
        mLabelView.setText(label);
    }

    public void setImageLoaders(ImageLoader imageLoader, RemoteImageLoader remoteLoader) {
        mImageLoader = imageLoader;
        mRemoteLoader = remoteLoader;
    }

    /**
     * index 1 shows photo one, 2 photo two; a photo without a stored URL is looked up by name.
     * The loaders must be set first.
     */
    public void setPhoto(Artist artist, int index) {
        // Any index other than 1 picks photo two.
        String url = index == 1 ? artist.getPhotoOne() : artist.getPhotoTwo();
        if (url != null) {
            mImageLoader.loadImage(mPhotoView, url);
        } else {
            // With no stored URL the photo is looked up by display name, and the index is passed
            // on so the two photos stay separate requests.
            mRemoteLoader.loadImage(mPhotoView, artist.getDisplayName(), index);
        }
    }

    /**
     * The two indicators are always switched together, so exactly one of them shows.
     */
    public void showSelectedState() {
        mIndicatorOn.setVisibility(View.VISIBLE);
        mIndicatorOff.setVisibility(View.GONE);
    }

    public void showDeselectedState() {
        mIndicatorOn.setVisibility(View.GONE);
        mIndicatorOff.setVisibility(View.VISIBLE);
    }

    @Override
    public void enableTouchInterceptor(View.OnClickListener clickListener) {
        // While visible, the layer takes taps and hands them to clickListener.
        // disableTouchInterceptor hides it but keeps the listener, which a GONE view never calls.
        mTouchInterceptLayer.setVisibility(View.VISIBLE);
        mTouchInterceptLayer.setOnClickListener(clickListener);
    }

    @Override
    public void disableTouchInterceptor() {
        mTouchInterceptLayer.setVisibility(View.GONE);
    }

    @Override
    public void setAlphaLayerValue(float alpha) {
        // The alpha goes on the overlay's background, not on the photo view.
        ArtistDisplayUtils.setAlphaOnViewBackground(mAlphaLayer, alpha);
    }

}

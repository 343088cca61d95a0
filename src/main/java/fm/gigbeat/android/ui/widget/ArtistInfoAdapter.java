/*
 * Shows a single row holding an artist biography given as HTML. Both the HTML's own links and
 * plain web addresses, email addresses and phone numbers become tappable. Touches anywhere on the
 * row are passed to the bio text view, so its link handling receives them.
 */
package fm.gigbeat.android.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fm.gigbeat.android.R;

public class ArtistInfoAdapter extends BaseAdapter {
    
    private Context mContext;
    private String mBio;
    
    public ArtistInfoAdapter(Context context) {
        mContext = context;
    }
    
    public void setBio(String bio) {
        mBio = bio;
    }

    @Override
    public int getCount() {
        // Always one row, even before setBio; that row then keeps the text from the layout.
        return 1;
    }

    @Override
    public String getItem(int position) {
        // Every position returns the same bio.
        return mBio;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = newView(parent);
        }
        
        ViewHolder holder = (ViewHolder)convertView.getTag();
        
        // A null bio leaves the view as it is, including any text already shown.
        if (mBio != null) {
            Spanned html = Html.fromHtml(mBio);
            holder.bioView.setText(html);
            // Linkify runs after the HTML is set, so plain URLs in the text also become links. It
            // drops the HTML's own links, so those are put back on the text afterwards.
            Linkify.addLinks(holder.bioView, Linkify.ALL);
            // Offsets from the parsed HTML still match the view's text, because the same text was
            // set and Linkify adds spans without changing characters.
            for (URLSpan link : html.getSpans(0, html.length(), URLSpan.class)) {
                ((Spannable) holder.bioView.getText()).setSpan(link, html.getSpanStart(link), html.getSpanEnd(link), 0);
            }
        }
        
        return convertView;
    }
    
    public View newView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.list_item_bio, parent, false);
        
        ViewHolder holder = new ViewHolder();
        Typeface tfRoboto = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Light.ttf");
        holder.bioView = (TextView)view.findViewById(R.id.bio_text_view);
        // LinkMovementMethod makes the link spans respond to taps.
        holder.bioView.setMovementMethod(LinkMovementMethod.getInstance());
        holder.bioView.setTypeface(tfRoboto);
        
        // Every touch on the row is sent to the bio view and then consumed, so the row itself does
        // not act on it.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                holder.bioView.dispatchTouchEvent(motionEvent);
                return true;
            }
        });
        
        view.setTag(holder);
        return view;
    }
    
    static class ViewHolder {
        TextView bioView;
    }
}

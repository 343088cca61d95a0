/*
 * Shows a list of social services as a wizard page and tracks whether each is signed in, based on
 * an auth token stored in the default shared preferences. onActivityCreated builds the header and
 * the service rows and sets the adapter. onResume and onViewCreated call updateAccountStates,
 * which re-reads the tokens into each row's active flag. A tap routes by the row's title: with no
 * token it opens the sign-in dialog for that service, otherwise that service's settings screen.
 * Both the click handler and the refresh reach the service adapter by unwrapping the header
 * adapter the ListView puts around it.
 */
package fm.gigbeat.android.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.account.FoursquareSettings;
import fm.gigbeat.android.account.TwitterSettings;
import fm.gigbeat.android.model.WizardService;
import fm.gigbeat.android.ui.widget.WizardServiceAdapter;

/**
 * A service row counts as active exactly when its preference key holds a non-empty token.
 */
public class SocialPageFragment extends ListFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-reads the tokens on every resume, so a row redraws after the user comes back from the
        // sign-in dialog or a settings screen.
        updateAccountStates();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Typeface tfRoboto = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Roboto-Medium.ttf");
        // Tokens live under "foursquare.auth" and "twitter.auth". The "" default means a missing
        // key is read the same as an empty token: signed out.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The list is passed as parent only so the header gets the right layout params. It is
        // added to the list below, not here.
        View header = getActivity().getLayoutInflater().inflate(R.layout.list_header_wizard,
                getListView(), false);

        ImageView illView = (ImageView) header.findViewById(R.id.wizard_header_ill);
        TextView titleView = (TextView) header.findViewById(R.id.wizard_header_title);

        illView.setImageResource(R.drawable.ill_social);
        titleView.setTypeface(tfRoboto);
        titleView.setText(R.string.title_wizard_social);

        getListView().setCacheColorHint(0);
        // The header must be added before setAdapter, which is why it is done ahead of the adapter
        // below. It is not selectable, so a tap on it opens nothing.
        getListView().addHeaderView(header, null, false);

        // Services
        WizardService foursquareService = new WizardService();
        foursquareService.setTitle(getString(R.string.title_foursquare));
        foursquareService.setDescription(getString(R.string.desc_foursquare));
        // Example: a stored token "abc" marks the row active, while a missing key or "" marks it
        // inactive.
        if (!preferences.getString("foursquare.auth", "").equals("")) {
            foursquareService.setActive(true);
        } else {
            foursquareService.setActive(false);
        }

        WizardService twitterService = new WizardService();
        twitterService.setTitle(getString(R.string.title_twitter));
        twitterService.setDescription(getString(R.string.desc_twitter));
        if (!preferences.getString("twitter.auth", "").equals("")) {
            twitterService.setActive(true);
        } else {
            twitterService.setActive(false);
        }

        // The adapter keeps services in the order they are added, so the first added service is
        // wrapped-adapter item 0.
        WizardServiceAdapter adapter = new WizardServiceAdapter(getActivity());
        adapter.addService(foursquareService);

        getListView().setCacheColorHint(0);
        getListView().setDivider(getActivity().getResources().getDrawable(R.drawable.list_divider));

        // setAdapter runs after addHeaderView, so the ListView wraps this adapter in a
        // HeaderViewListAdapter. The casts in onListItemClick and updateAccountStates rely on
        // that.
        getListView().setAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        // getAdapter returns the header wrapper, not the WizardServiceAdapter, so the real adapter
        // has to be unwrapped first.
        HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter)list.getAdapter();
        WizardServiceAdapter adapter = (WizardServiceAdapter)headerAdapter.getWrappedAdapter();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The list has one header view, so adapter positions are shifted by one; subtract it to
        // index the wrapped adapter. The header itself takes no taps.
        WizardService service = adapter.getItem(position - 1);

        // Routing compares the row title with the same string resource used to build it, so a
        // title and its resource must stay in step.
        if (service.getTitle().equals(getString(R.string.title_foursquare))) {
            // An empty or missing auth token means not signed in; open the sign-in dialog.
            if (preferences.getString("foursquare.auth", "").equals("")) {
                Intent dialogIntent = new Intent(getActivity(), DialogCompatActivity.class);
                // The "type" extra tells DialogCompatActivity which sign-in dialog to show.
                dialogIntent.putExtra("type", DialogCompatActivity.DIALOG_FOURSQUARE);

                startActivity(dialogIntent);
            } else {
                // Logged in already, let's show info
                Intent intent = new Intent(getActivity(), FoursquareSettings.class);
                startActivity(intent);
            }
        }

        if (service.getTitle().equals(getString(R.string.title_twitter))) {
            // Same check for Twitter.
            if (preferences.getString("twitter.auth", "").equals("")) {
                Intent dialogIntent = new Intent(getActivity(), DialogCompatActivity.class);
                dialogIntent.putExtra("type", DialogCompatActivity.DIALOG_TWITTER);

                startActivity(dialogIntent);
            } else {
                // Logged in already, let's show info
                Intent intent = new Intent(getActivity(), TwitterSettings.class);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // This runs before onActivityCreated has set the adapter, so on first creation the null
        // check in updateAccountStates makes the call do nothing.
        updateAccountStates();
    }

    public void updateAccountStates() {
        // Null until onActivityCreated has called setAdapter.
        if (getListView().getAdapter() != null) {
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(getActivity());
                HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter)getListView()
                    .getAdapter();
            WizardServiceAdapter wizardAdapter = (WizardServiceAdapter)headerAdapter
                    .getWrappedAdapter();

            // Each row's flag is recomputed from preferences, and rows are matched by title
            // string. Null items are skipped.
            for (int i = 0; i < wizardAdapter.getCount(); i++) {
                WizardService service = wizardAdapter.getItem(i);

                if (service != null) {
                    if (service.getTitle().equals(getString(R.string.title_foursquare))) {
                        if (!preferences.getString("foursquare.auth", "").equals("")) {
                            service.setActive(true);
                        } else {
                            service.setActive(false);
                        }
                    }
                    if (service.getTitle().equals(getString(R.string.title_twitter))) {
                        if (!preferences.getString("twitter.auth", "").equals("")) {
                            service.setActive(true);
                        } else {
                            service.setActive(false);
                        }
                    }
                }
            }
            // Invalidating makes the list rebind its rows, so the changed active flags are
            // redrawn.
            wizardAdapter.notifyDataSetInvalidated();
        }
    }
}

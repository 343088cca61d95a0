/*
 * Lists four import sources under a header and lets the user connect each one or import from it.
 * onActivityCreated builds the header and a WizardServiceAdapter holding local media, Rdio,
 * Last.fm and Songkick, and marks each active from a stored preference or the scan flag.
 * updateAccountStates re-reads the same sources on resume, so states change after a login screen
 * returns. A click is mapped past the header row to a service, matched by its title, and routed to
 * a login or setup screen when inactive or to artist selection when connected; local media always
 * opens the wizard.
 */
package fm.gigbeat.android.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.account.LastfmLoginActivity;
import fm.gigbeat.android.account.SongkickLoginActivity;
import fm.gigbeat.android.model.WizardService;
import fm.gigbeat.android.ui.widget.WizardServiceAdapter;
import fm.gigbeat.android.util.EulaHelper;

public class ImportPageFragment extends ListFragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The view is inflated without being attached to container, because the fragment manager
        // adds the returned view itself.
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // On first creation the list has no adapter yet, since onActivityCreated sets it later, so
        // this call changes nothing until then.
        updateAccountStates();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loaded from the app's assets and used only for the header title.
        final Typeface tfRoboto = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Medium.ttf");
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Create header.
        final View header = getActivity().getLayoutInflater().inflate(R.layout.list_header_wizard, getListView(), false);

        final ImageView illView = (ImageView)header.findViewById(R.id.wizard_header_ill);
        final TextView titleView = (TextView)header.findViewById(R.id.wizard_header_title);

        // Set header attributes.
        illView.setImageResource(R.drawable.ill_music_import);
        titleView.setTypeface(tfRoboto);
        titleView.setText(R.string.title_wizard_music);

        // A zero cache color hint stops the list from painting a solid background behind rows
        // while scrolling over a transparent one.
        getListView().setCacheColorHint(0);
        // The header is added before setAdapter, so the list wraps the adapter in a
        // HeaderViewListAdapter; onListItemClick and updateAccountStates both cast to that
        // wrapper.
        getListView().addHeaderView(header);

        final WizardServiceAdapter adapter = new WizardServiceAdapter(getActivity());
        final WizardService localService = new WizardService();

        // Show scan status...
        localService.setTitle(getString(R.string.title_local_media));
        localService.setDescription(getString(R.string.desc_local_media));

        // Local media counts as active once the initial scan has completed.
        final boolean initialScan = EulaHelper.isScanComplete(getActivity());
        if (initialScan) {
            localService.setActive(true);
        } else {
            localService.setActive(false);
        }
        // The order of addService fixes the rows: local media is 1, Rdio 2, Last.fm 3 and Songkick
        // 4, after the header at 0.
        adapter.addService(localService);

        // Check for the Rdio key and show the status.
        final WizardService rdioService = new WizardService();
        rdioService.setTitle(getString(R.string.title_rdio));
        rdioService.setDescription(getString(R.string.desc_rdio));
        // A missing token reads as the empty string default and marks Rdio inactive; any non-empty
        // value marks it active.
        if (!preferences.getString("rdio.token", "").equals("")) {
            rdioService.setActive(true);
        } else {
            rdioService.setActive(false);
        }
        adapter.addService(rdioService);

        // TODO Is there ever a way to verify the lastfm credentials?
        final WizardService lastfmService = new WizardService();
        lastfmService.setTitle(getString(R.string.title_lastfm));
        lastfmService.setDescription(getString(R.string.desc_lastfm));
        // Only the presence of a stored login name is checked here.
        if (!preferences.getString("lastfm.login", "").equals("")) {
            lastfmService.setActive(true);
        } else {
            lastfmService.setActive(false);
        }
        adapter.addService(lastfmService);

        final WizardService songkickService = new WizardService();
        songkickService.setTitle(getString(R.string.title_songkick));
        songkickService.setDescription(getString(R.string.desc_songkick));
        if (!preferences.getString("songkick.login", "").equals("")) {
            songkickService.setActive(true);
        } else {
            songkickService.setActive(false);
        }
        adapter.addService(songkickService);

        getListView().setCacheColorHint(0);
        getListView().setDivider(getActivity().getResources().getDrawable(R.drawable.list_divider));
        // Once this adapter is set, later updateAccountStates calls can find it and refresh it.
        getListView().setAdapter(adapter);
    }

    /**
     * Called when the fragment is visible to the user and actively running.
     * This is generally
     * tied to {@link Activity#onResume() Activity.onResume} of the containing
     * Activity's lifecycle.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Re-reading the states here picks up logins finished in the screens started from
        // onListItemClick.
        updateAccountStates();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // A click on the header selects no service.
        if (position == 0) {
            return;
        }

        // Because of the header, the list's adapter is the wrapper, and the services come from the
        // adapter it wraps.
        final HeaderViewListAdapter hAdapter = (HeaderViewListAdapter)l.getAdapter();
        final WizardServiceAdapter adapter = (WizardServiceAdapter)hAdapter.getWrappedAdapter();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Position counts the header as row 0, so the service index is one less.
        final WizardService service = adapter.getItem(position - 1); // Hack for header view.

        // Services are matched by their localized titles, so these must stay the titles set in
        // onActivityCreated; local media opens the wizard whatever its state.
        if (service.getTitle().equals(getString(R.string.title_local_media))) {
            final Intent startupWizard = new Intent(getActivity(), WizardActivity.class);

            getActivity().startActivity(startupWizard);
        }

        // Last.fm
        if (service.getTitle().equals(getString(R.string.title_lastfm))) {
            // With no stored login the user is sent to sign in; otherwise artist selection opens
            // for that service.
            if (preferences.getString("lastfm.login", "").equals("")) {
                final Intent intent = new Intent(getActivity(), LastfmLoginActivity.class);

                getActivity().startActivity(intent);
            } else {
                final Intent intent = new Intent(getActivity(), ArtistSelectionActivity.class);
                // The cloudService extra tells artist selection which source to import from.
                intent.putExtra("cloudService", ArtistSelectionFragment.SERVICE_LASTFM);
                startActivity(intent);
            }
        }

        // Songkick
        if (service.getTitle().equals(getString(R.string.title_songkick))) {
            if (preferences.getString("songkick.login", "").equals("")) {
                final Intent intent = new Intent(getActivity(), SongkickLoginActivity.class);

                getActivity().startActivity(intent);
            } else {
                final Intent intent = new Intent(getActivity(), ArtistSelectionActivity.class);
                intent.putExtra("cloudService", ArtistSelectionFragment.SERVICE_SONGKICK);
                startActivity(intent);
            }
        }

        // Rdio
        if (service.getTitle().equals(getString(R.string.title_rdio))) {
            if (preferences.getString("rdio.token", "").equals("")) {
                // Rdio has no login activity here; an unconnected Rdio opens the dialog screen
                // with type DIALOG_RDIO instead.
                final Intent intent = new Intent(getActivity(), DialogCompatActivity.class);
                intent.putExtra("type", DialogCompatActivity.DIALOG_RDIO);

                startActivity(intent);
            } else {
                final Intent intent = new Intent(getActivity(), ArtistSelectionActivity.class);
                intent.putExtra("cloudService", ArtistSelectionFragment.SERVICE_RDIO);
                startActivity(intent);
            }
        }
    }

    /** Refreshes the active state of every listed service. */
    public void updateAccountStates() {
        // Returns without changes until onActivityCreated has set the adapter.
        if (getListView().getAdapter() != null) {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            final HeaderViewListAdapter hAdapter = (HeaderViewListAdapter)getListView().getAdapter();
            final WizardServiceAdapter adapter = (WizardServiceAdapter)hAdapter.getWrappedAdapter();

            // Each item's state is recomputed with the same rules onActivityCreated used; for
            // example, after a Songkick sign-in a non-empty songkick.login makes row 4 active.
            for (int i = 0; i < adapter.getCount(); i++) {
                final WizardService item = adapter.getItem(i);

                // Items are changed in place, and the invalidation after the loop makes the list
                // redraw its rows with the new states.
                if (item != null) {

                    // Songkick
                    if (item.getTitle().equals(getString(R.string.title_songkick))) {
                        if (!preferences.getString("songkick.login", "").equals("")) {
                            item.setActive(true);
                        } else {
                            item.setActive(false);
                        }
                    }

                    // Lastfm
                    if (item.getTitle().equals(getString(R.string.title_lastfm))) {
                        if (!preferences.getString("lastfm.login", "").equals("")) {
                            item.setActive(true);
                        } else {
                            item.setActive(false);
                        }
                    }

                    // Rdio
                    if (item.getTitle().equals(getString(R.string.title_rdio))) {
                        if (!preferences.getString("rdio.token", "").equals("")) {
                            item.setActive(true);
                        } else {
                            item.setActive(false);
                        }
                    }

                    // Local
                    if (item.getTitle().equals(getString(R.string.title_local_media))) {
                        final boolean initialScan = EulaHelper.isScanComplete(getActivity());

                        if (initialScan) {
                            item.setActive(true);
                        } else {
                            item.setActive(false);
                        }
                    }
                }
            }

            // Update the UI
            adapter.notifyDataSetInvalidated();

            Log.d("Gigbeat", "Updated account states...");
        }
    }

}

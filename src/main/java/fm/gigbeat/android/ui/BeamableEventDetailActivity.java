package fm.gigbeat.android.ui;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;

/**
 * The event detail screen from Ice Cream Sandwich on: the same screen, which also offers the
 * event's Songkick page over Android Beam when the phone has NFC.
 */
public class BeamableEventDetailActivity extends EventDetailActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		// Without an NFC adapter, an event or its URI, nothing is pushed and the screen works like
		// the plain detail screen.
		if (nfcAdapter != null && getEvent() != null && getEvent().getUri() != null) {
			NdefMessage message = new NdefMessage(new NdefRecord[] { NdefRecord.createUri(getEvent().getUri()) });
			nfcAdapter.setNdefPushMessage(message, this);
		}
	}
}

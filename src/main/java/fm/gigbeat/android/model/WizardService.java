package fm.gigbeat.android.model;

/**
 * One row of the welcome wizard's list of services: a title, which the pages match rows by, a
 * description, and whether the service is already connected.
 */
public class WizardService {

	private String mTitle;
	private String mDescription;
	/**
	 * False until setActive is called, so a new row reads as not connected.
	 */
	private boolean mActive;

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public boolean isActive() {
		return mActive;
	}

	public void setActive(boolean active) {
		mActive = active;
	}
}

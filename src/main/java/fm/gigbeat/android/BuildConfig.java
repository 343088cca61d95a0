package fm.gigbeat.android;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

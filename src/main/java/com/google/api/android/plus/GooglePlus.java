package com.google.api.android.plus;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Provides access to core features of the Google Plus Platform.
 * To get access, first call {@link #initialize(Context, String, String)}
 * then obtain the instance using {@link #getInstance()}.
 */
public final class GooglePlus {

  /**
   * Package looked up in PackageManager for both the signature check and the version code.
   */
  private static final String GOOGLE_PLUS_PACKAGE = "com.google.android.apps.plus";

  /**
   * The MD5 checksum of the installed Google+ android application.
   */
  private static final String EXPECTED_SIGNATURE_CHECKSUM =
      "cde9f6208d672b54b1dacc0b7029f5eb";

  /**
   * This constant determines which scope to use for this session.
   */
  public static final String OAUTH2_SCOPE_PLUS_ME = "Know who you are on Google";

  /**
   * The lower 16 bits of the Google Plus package name's hash code.
   */
  static final int packageHash = (GOOGLE_PLUS_PACKAGE.hashCode() & 0xFFFF);
  /**
   * Created eagerly when the class loads; it is usable only after initialize sets initialized to
   * true.
   */
  private static final GooglePlus instance = new GooglePlus();
  private String apiKey;
  private String clientId;

  private final PlusOneObserver plusOneObserver = new PlusOneObserver();
  private final AccountObserver accountObserver = new AccountObserver();
  private final Map<String, AccountConnector> sessions = new HashMap<>();
  private DrawableCache resources;
  private boolean initialized = false;

  /**
   * Use {@link #getInstance()}.
   */
  private GooglePlus() {}

  /**
   * Initializes the session with account metadata.
   *
   * @param context the context that the application will reference the session
   *        from.
   * @param apiKey the application's API key found in the Google APIs console.
   * @param clientId the application's client id found in the Google API console.
   * @return {@link #getInstance()}
   */
  public static GooglePlus initialize(Context context, String apiKey, String clientId) {
    if (context == null) {
      throw new NullPointerException("Context cannot be null.");
    }
    if (apiKey == null) {
      throw new NullPointerException("API key cannot be null.");
    }
    if (clientId == null) {
      throw new NullPointerException("Client ID cannot be null.");
    }

    // Locking the singleton keeps apiKey, clientId and the flag updated together, and observers
    // are notified only after all three are set.
    synchronized (instance) {
      context.getApplicationContext();
      instance.apiKey = apiKey;
      instance.clientId = clientId;
      instance.initialized = true;

      // Notify the observers that the credentials changed.
      instance.plusOneObserver.onChange(false);
      instance.accountObserver.onChange(false);
      return instance;
    }
  }

  /**
   * Obtain the session controller.
   *
   * @throws RuntimeException if the controller was not allocated by calling
   *        {@link #initialize(Context, String, String)}).
   */
  public static GooglePlus getInstance() {
    // Public entry point that enforces initialize first; package code uses getSingleton instead,
    // which never throws.
    if (!instance.initialized) {
      throw new RuntimeException(
          "The initialize method must be called before calling getInstance.");
    }
    return instance;
  }

  /**
   * Return the minimum version of Google Plus required by applications using the session.
   */
  private static int getMinGooglePlusVersion() {
    // The default is 230000000. The property is given in millions, so "250" becomes 250000000; an
    // unparsable value keeps the default.
    int returnValue = 230000000;
    String minPlusVersion = getSystemProperty("debug.plus.sdk.min_google_plus", null);
    if (minPlusVersion != null) {
      try {
        returnValue = Integer.parseInt(minPlusVersion) * 1000000;
      } catch (Exception ignored) {
      }
    }
    return returnValue;
  }

  /**
   * Reads a system property through reflection.
   */
  private static String getSystemProperty(String key, String defaultValue) {
    String systemProperties = "android.os.SystemProperties";
    try {
      // SystemProperties is reached by reflection, so any failure there returns null and the
      // caller keeps its default.
      Class<?> sysProper = Class.forName(systemProperties);
      Method getMethod = sysProper.getMethod("get", String.class, String.class);
      Object[] params = new Object[2];
      params[0] = key;
      params[1] = null;
      return (String) getMethod.invoke(null, params);
    } catch (Exception e) {
      return null; // System properties are not accessible
    }
  }

  /**
   * @return the version of Google Plus that is installed on the device with the
   *         expected signature, or -1.
   */
  private static int getInstalledVersionCode(Context context) {
    PackageManager packageManager = context.getPackageManager();

    getMinGooglePlusVersion();
    return verifySignatureVersionCode(packageManager, EXPECTED_SIGNATURE_CHECKSUM);
  }

  /**
   * Obtain the version of the installed application given the correct signature.
   */
  private static int verifySignatureVersionCode(PackageManager packageManager,
      String expectedChecksumLowerCase) {
    PackageInfo packageInfo;

    try {
      // GET_SIGNATURES is required, otherwise packageInfo.signatures is not filled in.
      packageInfo = packageManager.getPackageInfo(GOOGLE_PLUS_PACKAGE,
          PackageManager.GET_SIGNATURES);
    } catch (PackageManager.NameNotFoundException e) {
      return -1;
    }

    // A missing package or one with no signatures is reported as -1, the same as a mismatch.
    if (packageInfo == null || packageInfo.signatures == null
        || packageInfo.signatures.length <= 0) {
      return -1;
    }

    boolean isSignatureMatch = false;

    // The package is accepted if any one of its signatures hashes to the expected checksum.
    for (Signature signature : packageInfo.signatures) {
      byte[] signatureBytes = signature.toByteArray();
      MessageDigest md;
      try {
        md = MessageDigest.getInstance("md5");
      } catch (NoSuchAlgorithmException e) {
        return -1;
      }
      if (md == null) {
        return -1;
      }
      byte[] md5sig = md.digest(signatureBytes);
      if (md5sig == null) {
        return -1;
      }

      StringBuffer hexString = new StringBuffer();
      for (int i = 0; i < md5sig.length; ++i) {
        // Masking with 0xff avoids sign extension, and single digits get a leading zero, e.g. byte
        // 0x0a becomes "0a", so 16 bytes give 32 hex chars.
        String digit = Integer.toHexString(md5sig[i] & 0xff);
        if (digit.length() == 1) {
          hexString.append("0");
        }
        hexString.append(digit);
      }
      // The comparison ignores case, so an upper-case expected checksum also matches.
      isSignatureMatch = expectedChecksumLowerCase.equalsIgnoreCase(hexString.toString());

      if (isSignatureMatch) {
        break;
      }
    }
    if (isSignatureMatch) {
      return packageInfo.versionCode;
    } else {
      return -1;
    }
  }

  /**
   * @return true if the installed version is at least the required one.
   */
  final boolean isVersionAtLeast(Context context, int required) {
    if (context == null) {
      throw new NullPointerException("Context must not be null.");
    }

    // A result of -1 means the app is absent or signed differently, so it fails regardless of
    // required.
    return getInstalledVersionCode(context) != -1
        && getInstalledVersionCode(context) >= required;
  }

  /**
   * @return true if Google Plus is at least the minimum version or false if the
   *         user needs to upgrade.
   */
  public final boolean isGooglePlusInstalled(Context context) {
    if (context == null) {
      throw new NullPointerException("Context must not be null.");
    }

    return isVersionAtLeast(context, getMinGooglePlusVersion());
  }

  /**
   * @param context the application or activity context.
   * @return a share intent builder, or null if Google Plus is not installed or
   *         the instance is not initialized.
   */
  public final ShareIntentBuilder getShareIntentBuilder(Context context) {
    if (context == null) {
      throw new NullPointerException("Context must not be null.");
    }

    // Returns null when Google Plus is too old or absent, or when initialize has not run.
    if (!isGooglePlusInstalled(context) || !initialized) {
      return null;
    }
    return new ShareIntentBuilder(apiKey, clientId, "1.0.0");
  }

  /**
   * Returns the singleton controller used to manage the session lifecycle.
   */
  /* package */ static GooglePlus getSingleton() {
    return instance;
  }

  final IntentSupplier createIntentProvider(
      final Context context,
      final PlusOneStatus status) {
    if (!isGooglePlusInstalled(context)) {
      return PlusUtils.createMarketIntentSupplier();
    } else if (initialized) {
      // A null plusOned is treated as not yet +1'd, so the intent asks to +1; otherwise the intent
      // inverts the current state.
      return new ActionIntentSupplier(
          context,
          apiKey,
          clientId,
          "1.0.0",
          status.uri,
          status.plusOned == null ? true : !status.plusOned,
          status.token);
    } else {
      // Before initialize, the supplier yields a null intent.
      return new IntentSupplier() {
        @Override
        public final Intent getIntent() {
          return null; // do nothing
        }
      };
    }
  }

  final PlusOneQuery createPlusOneQuery(final Context context, final Set<Uri> uris) {
    if (!isGooglePlusInstalled(context)) {
      return PlusUtils.createPlusOneQuery(uris);
    } else if (initialized) {
      return new PlusOneBatchQuery(context, apiKey, clientId, "1.0.0", uris);
    } else {
      // Before initialize, each requested uri is reported as PENDING rather than queried.
      return new PlusOneQuery() {
        @Override
        public final Map<Uri, PlusOneStatus> getStates() {
          Map<Uri, PlusOneStatus> states = new HashMap<>();
          for (Uri currentUri : uris) {
            states.put(currentUri, new PlusOneStatus.Builder()
                .setUri(currentUri)
                .setState(PlusOneStatus.State.PENDING)
                .build());
          }
          return states;
        }
      };
    }
  }

  final void unregisterUpdater(Context context, Uri uri, PlusOneUpdater updater) {
    plusOneObserver.unregisterObserver(context, uri, updater);
  }

  final void registerUpdater(Context context, Uri uri, PlusOneUpdater updater) {
    plusOneObserver.registerObserver(context, uri, updater);
  }

  final AccountProvider createAccountProvider(final Context context) {
    // Without a suitable Google Plus install, a null account provider is returned instead of the
    // content provider.
    return isGooglePlusInstalled(context)
        ? new ContentProviderAccountProvider(context)
        : PlusUtils.createNullAccountProvider();
  }

  /**
   * Creates a connector to the Google Plus authentication system.
   *
   * @param context the context to use for auth provider binding.
   * @param scope the OAuth2 scope.
   * @param callbacks the object to publish session wide events to.
   * @return a controller.
   */
  public final Connector getConnector(Context context, ConnectorCallbacks callbacks, String scope) {
    Connector connector;
    // Without a suitable install, the fallback connector gets the callbacks directly and no
    // session is created.
    if (!isGooglePlusInstalled(context)) {
      connector = PlusUtils.createConnector(callbacks);
    } else {
      connector = getOrCreateSession(context, scope);
      connector.addCallbacks(callbacks);
    }
    return connector;
  }

  private AccountConnector getOrCreateSession(Context context, String scope) {
    AccountConnector session;
    // The sessions map is guarded by its own lock, separate from the singleton's lock.
    synchronized (sessions) {
      session = sessions.get(scope);
      if (session == null) {
        session = new AccountConnector(context, scope);
        sessions.put(scope, session);
        accountObserver.register(context, session);
      }
    }
    return session;
  }

  final DrawableCache getResources(Context context) {
    // The cache is built from the first context passed in; later contexts are ignored.
    if (resources == null) {
      resources = new DrawableCache(context);
    }
    return resources;
  }

}

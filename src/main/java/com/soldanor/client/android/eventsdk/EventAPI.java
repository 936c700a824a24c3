package com.soldanor.client.android.eventsdk;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.soldanor.client.android.eventsdk.EventApiSender.AvalancheHeader;
import com.soldanor.client.android.eventsdk.cm.ContentAPI;
import com.soldanor.client.android.eventsdk.cm.model.ContentItem;
import com.soldanor.client.android.eventsdk.globals.Constants;
import com.soldanor.client.android.eventsdk.invite.EventAPITeleporter;
import com.soldanor.client.android.eventsdk.invite.Inviter;
import com.soldanor.client.android.eventsdk.userattributes.TeleporterHolder;
import com.soldanor.client.android.eventsdk.userattributes.UserAttributes;
import com.soldanor.client.common.auth.apikey.ApiKeyParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * The event logging API.
 */
public class EventAPI {
	public static final String ADNETWORK_TAPJOY = "m.tapjoy";
	public static final String DEVICEID_ANDROID_ID = "android_id";
	public static final String DEVICEID_MAC = "macAddress";
	public static final String DEVICEID_IMEI = "imei";
	public static final String DEVICEID_SERIAL = "serial";
	public static final String DEVICEID_ODIN = "odin";
	public static final String CATEGORY = "__medio.category";

	@Deprecated
	public static final String DEVICEID_OPEN_UDID = "open_udid";
	public static final String FEATURE = "__medio.feature";

	public static final String MEDIO_USER_ID_KEY = "__medio_user_id";
	
	/**
	 * This is read once, when the class loads. Changing the log level for the "EventAPI" tag later
	 * does not enable these debug logs.
	 */
	private static final boolean debugLogging = Log.isLoggable("EventAPI", Log.DEBUG);

    protected static String INSTALL_TRACKING_URL = "https://install.tracking.example/s/v1/install";

	protected static String CCP_SERVER_URL = "https://ccp.service.example";

	protected static String EVENTS_URL = "https://events.service.example/events/v2";

    /**
     * An event type must start with an ASCII letter, followed only by letters, digits, '.', '_' or
     * '-'. "com.soldanor.client.event.configure" passes. "1abc" and "a b" fail.
     */
    private static final Pattern eventTypePattern = Pattern.compile("^[a-zA-Z][a-zA-Z0-9._-]*$");

    /**
     * The constant names are sent as the "f" parameter of the flushEvents event, so renaming one
     * changes the value reported.
     */
    enum FlushType { MANUAL, TIME, FLUSH_CHECK, LAST_SCLOSE, FIRST_TIME_LAUNCH };
	
	
    /**
     * The instance of EventAPI in the application. This is a singleton.
     * 
     * Various data is collected and stored in this instance, such as the
     * currently active session and the data to be sent to the collection
     * server. A few special classes are also integrated as attributes:
     * <ul>
     * <li>a {@link #flushScheduler} is used to schedule flushing of events to
     * the server,</li>
     * <li>a {@link #sessionTracker} is used to track the currently active
     * session, and</li>
     * <li>a {@link #eventSender} is used to send collected events to the server.
     * </ul>
     */
	static final EventAPI instance;

	static{
		// Both teleporter holders get the same object before the singleton is built. The EventAPI
		// constructor creates the Inviter, and the teleporter is already registered at that point.
		EventAPITeleporterImpl teleporter = new EventAPITeleporterImpl();
		EventAPITeleporter.setInstance(teleporter);
		TeleporterHolder.setTeleporter(teleporter);
	
		instance = new EventAPI();
	}

	/*
	 * Lock for lazy initialization of userAttribues
	 */
	private static final Object userAttributesLock = new Object();
	/*
	 * lazy initiated
	 */
	private volatile UserAttributes userAttributes;
	
	private ExecutorService executor;

    /**
     * The {@link DeviceIdRetriever} that is used to retrieve the identifiers
     * of the device on which this application is running.
     */
    private DeviceIdRetriever deviceIdRetriever;

    /**
     * A {@link FlushScheduler} that takes care of flushing events to the server.
     */
    private FlushScheduler flushScheduler;

    /**
     * The identifier for the user of the application. (the
     * publisher-specific user id) This is an optional field.
     */
	String userId;

	private ApiKeyStore apiKeyStore;

    /**
     * The API key to use for the current application, to identify the account.
     */
	private String apiKey;

    private String org;

    private String channel;

    /**
     * Whether {@link #configure} has been called.
     */
	private boolean configured;

    /**
     * The application {@link Context} to get configuration values.
     */
	private Context appContext;

	/**
	 * This is set by every logged event and cleared after each send. It lets a flush send even
	 * when eventStore.size() is 0.
	 */
	private boolean hasPendingEvents;

    private EventApiSender eventSender;

    private SessionTracker sessionTracker;

	private LocationProvider locationProvider;
	
	/**
	 * Current game level. Added to all events when set.
	 */
	private String gameLevel;
	
	/**
	 * Current activity flight id. Added to all events when set.
	 */
	private String flightId;
    
	/**
	 * Deviceid
	 */
	private String deviceId;

	/**
	 * Deviceidentifiers
	 */
	private Set<String> deviceIdentifiers = new HashSet<String>();
	
	/**
	 * Event store for all logEvents
	 */
	private EventStore eventStore = new EventStore();

    /** The inviter used for sharing app invites */
    private final Inviter inviter;
	
	private boolean loggingLocation = false;

    /**
     * The period in seconds when the events are automatically sent to the
     * server.
     */
	private int autoFlushPeriod = 180;

    /**
     * Whether automatic flushing is enabled.
     */
	private boolean autoFlushEnabled = true;

    /**
     * The timer used to schedule a timed flushing of the events to the server.
     */
    private final FlushTimer flushTimer = new FlushTimer();

    /**
     * The number of logged location events. When 100 events are logged, the
     * location provider is started again.
     */
	private int locationEventCount = 0;

    /**
     * Some common attributes that will be added to all events logged from this
     * device.
     */
    private final LinkedHashMap<String, String> commonKeyValues = new LinkedHashMap<String, String>();
	
	private final MedioEventExtras extras = new MedioEventExtras();
	
	private HashMap<String, String> advertisingIds = new HashMap<String, String>();
	
	private boolean deviceIdentifiersEnabled = false;
	private boolean userIdSet = false;
	private HttpRequestHelper httpHelper = new HttpRequestHelper();
	
	

	/*
	 * private constructor to prevent client from building instance
	 */
	private EventAPI() {
		inviter = new Inviter();
	}

	public static MedioEventExtras extras() {
		return instance.extras;
	}

    /**
     * Returns the interface for setting and logging user-related attributes.
     * 
     * If the object has not been created yet, it is created lazily with the
     * application context.
     * 
     * @return the interface for logging user-related attributes
     */
	public static UserAttributes userAttributes() {
		// The lock is taken only when the object is missing. The inner check keeps two racing
		// callers from each creating one.
		if (instance.userAttributes == null) {
			synchronized (userAttributesLock) {
				if(instance.userAttributes == null){
					// The object is created with whatever appContext holds on the first call.
					// Before configure or getAnonymousId this is null, and the object is kept
					// afterwards.
					instance.userAttributes = new UserAttributes(instance.appContext);
				}
			}
		}
		return instance.userAttributes;
	}

    /**
     * Returns the interface for sharing app invites.
     * 
     * @return the interface for sharing app invites
     */
	public static Inviter invite() {
		return instance.inviter;
	}


    /**
     * Fetches the user ID from server. A cached user ID is set as a common
     * key value pair right away; a fetched user ID is cached and set as a
     * common key value pair when the asynchronous task finishes.
     *
     * @param org Organization's name
     * @param channel Organization's channel
     * @param apiKey API key
     */
    private static void fetchUserId(final String org, final String channel, final String apiKey) {
        // The cached id becomes a common parameter at once, so events logged before the fetch
        // completes already carry it. A fetched non-null id replaces it and is cached. A null
        // result leaves the old value in place.
        String cachedUserId = ContentUtils.getStoredUserId(instance.appContext);
        if (null != cachedUserId) {
            setCommonKeyValuePair(MEDIO_USER_ID_KEY, cachedUserId);
        }
        new UserIdFetchTask(instance.appContext, org, channel, apiKey) {
            @Override
            public final void onPostExecute(String userId) {
                super.onPostExecute(userId);
                if (null != userId) {
                    ContentUtils.storeUserId(instance.appContext, userId);
                    setCommonKeyValuePair(MEDIO_USER_ID_KEY, userId);
                }
            }
        }.execute();
    }

    /**
     * Configures and enables the EventAPI.
     * 
     * If EventAPI is already configured, does nothing.
     * 
     * @param context The application's context.
     * @param url
     *            The event API endpoint's URL.
     * @param apiKey The API Key to use. (This key can include the org id and
     *            channelid.) If the API key is <code>null</code> or an empty
     *            string, the API key is looked for in the metadata key
     *            "com.soldanor.client.android.eventsdk.apikey" of the application. If the
     *            API key is not found from there, the API key is looked up from
     *            the {@link ApiKeyStore}.
     * 
     * @throws IllegalArgumentException
     *             If context is null.
     * @throws IllegalStateException
     *             If no API key is given or found.
     */
	@Deprecated
	public static void configure(Context context, String url,
                                 String apiKey) throws IllegalArgumentException, IllegalStateException {
		// This is a first, early check. Key lookup and parsing below run outside the lock, so the
		// configured flag is tested again inside configureSteps.
		synchronized (instance) {
			if (instance.configured) {
				if (debugLogging) {
					Log.d("EventAPI", "Configure called, but already configured.");
				}
				return;
			}
		}

		if (context == null) {
			throw new IllegalArgumentException("context cannot be null");
		}

		// The key is looked up in order: the argument, then the manifest metadata, then the
		// ApiKeyStore. A later source is tried only when the earlier one gave null or "".
		if (apiKey == null || apiKey.length() == 0) {
			apiKey = readApiKeyFromMetadata(context);
		}

		instance.apiKeyStore = new ApiKeyStore(context);
		if (apiKey == null || apiKey.length() == 0) {
			apiKey = instance.apiKeyStore.getApiKey();
		} 

		if (apiKey == null || apiKey.length() == 0) {
			throw new IllegalStateException(
					"API key cannot be null or empty. Either specify it as an argument or in metadata.");
		}
		
		//store for later
		instance.apiKeyStore.setApiKey(apiKey);
		// The resolved key is also saved to the store above, so a later configure call without a
		// key and without metadata still finds it.
		instance.apiKey = apiKey;

		//process API Key here so instance.org and instance.channel is set, fetchUserId needs them
		ApiKeyParser keyParser = ApiKeyParser.parse(apiKey);
		instance.org = keyParser.getOrg();
		instance.channel = keyParser.getChannel();
		// The application id joins org and channel with a slash. For example, org "acme" and
		// channel "web" give "acme/web".
		final String applicationId = instance.org + "/" + instance.channel;
		String username = null;
		String password = null;
		// Username and password are taken from the key only for endpoints ending in "/v1" or
		// "/v1/". The default ".../events/v2" URL leaves both null.
		if (url.endsWith("/v1") || url.endsWith("/v1/")) {
			username = keyParser.getUsername();
			password = keyParser.getPassword();
		}
		
		if (context == null) {
			throw new IllegalArgumentException("context cannot be null");
		}

		// The labelled block lets the second configured check skip all setup. It does not skip the
		// ContentAPI.configure and fetchUserId calls that follow the block.
		configureSteps: {
			synchronized (instance) {
				if (instance.configured) {
					if (debugLogging) {
						Log.d("EventAPI", "Configure called, but already configured.");
					}
					// This is reached only when another thread finished configuring between the
					// unlocked key lookup above and this point. ContentAPI.configure and
					// fetchUserId still run once more for this caller.
					break configureSteps;
				}

				if (instance.executor == null) {
					instance.executor = Executors.newCachedThreadPool();
				}
				
				if (instance.apiKeyStore == null) {
					instance.apiKeyStore = new ApiKeyStore(context);
				}

				instance.flushScheduler = new FlushScheduler(instance, instance.apiKeyStore);

				instance.initContext(context);
				instance.sessionTracker = new SessionTracker();

				instance.locationProvider = new LocationProvider(context);

				if (debugLogging) {
					Log.d("EventAPI", "Configuring Example Event SDK with URL: "
							+ url);
				}

				instance.httpHelper.setSdkNameVersion(Constants.SDK_NAME_VERSION);
				
				if (instance.eventSender == null) {
					instance.eventSender = new EventApiSender(url, username, password, applicationId, context, instance.eventStore, instance.httpHelper);
				}
				
				if (instance.apiKey!=null)
					instance.eventSender.setApiKey(instance.apiKey);

	            final String anonId = instance.getDeviceIdRetriever().getAnonymousId();
	            instance.deviceId = new DeviceIdHelper(instance.getDeviceIdRetriever()).getDeviceId();
				instance.eventSender.setHeader(AvalancheHeader.ANON_ID,  anonId); 
				instance.eventSender.setHeader(AvalancheHeader.DEVICE_ID, instance.deviceId); 
				
				instance.eventSender.setHeader(AvalancheHeader.DEVICE_NAME, Build.MODEL); 
				instance.eventSender.setHeader(AvalancheHeader.OS_VERSION, Build.VERSION.RELEASE);
				
				PackageInfo packageInfo = ContentUtils.getPackageInfo(context);
				if (packageInfo != null) {
			        instance.eventSender.setHeader(AvalancheHeader.PRODUCT_NAME, packageInfo.packageName); 
			        instance.eventSender.setHeader(AvalancheHeader.PRODUCT_VERSION, packageInfo.versionName); 
			        instance.eventSender.setHeader(AvalancheHeader.PRODUCT_VERSION_CODE, Integer.toString(packageInfo.versionCode)); 
				}
				
				instance.eventSender.setHeader(AvalancheHeader.SDK_VERSION, "3.15.121137.3"); 
		        instance.eventSender.setHeader(AvalancheHeader.PLATFORM, Constants.PLATFORM);
		        instance.eventSender.setHeader(AvalancheHeader.USER_AGENT, "");

				// The flag is set before the configure event below is logged. logEventWithDss
				// rejects every event while configured is false, so moving this line later would
				// silently drop that event.
				instance.configured = true;

				if (instance.loggingLocation) {
					instance.locationProvider.start();
				}

	            // register activity lifecycle callbacks
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	                ((Application)context.getApplicationContext()).registerActivityLifecycleCallbacks( new EventAPILifecycleCallback());
	            }
			}

			// This is called outside the synchronized block. logInternalEvent takes the instance
			// lock itself.
			logInternalEvent("com.soldanor.client.event.configure", null, null);
			
			instance.runInstallTracking();
			
			// With auto flush on, events persisted by earlier runs are loaded back into the store.
			// With auto flush off, only the flush scheduler is rescheduled.
			if (instance.autoFlushEnabled) {
				instance.eventStore.open();
				instance.eventStore.load(instance.appContext);
				instance.eventStore.close();
				// The first-launch flag is cleared right after the flush call, even when that
				// flush returned early for lack of a network or configuration.
				if (ContentUtils.isFirstLaunch(instance.appContext)) {
					flush(FlushType.FIRST_TIME_LAUNCH);
					ContentUtils.setFirstLaunch(instance.appContext, false);
				}
			} else {
				instance.flushScheduler.reschedule();
			}
		}

		ContentAPI.configure(context, instance.org, instance.channel,
				apiKey, instance. new ContentCallbacks());
		
		  // Fetch userId
		fetchUserId(instance.org, instance.channel, instance.apiKey);
	}
	
	/**
	 * Configures and enables the EventAPI. The API key to use is read 
	 * from the metadata.
	 * 
	 * If EventAPI is already configured, does nothing.
	 * 		 
	 * @param context
	 *            The application's context.
	 * 
	 * @throws IllegalStateException
	 *             No API key given and none found in metadata or found in
	 *             Event SDK's preferences.
	 */
	public static void configure(Context context) throws IllegalStateException {
		configure(context, EVENTS_URL, null);
	}
	

    /**
     * Configures and enables the EventAPI.
     *
     * If EventAPI is already configured, does nothing.
     *
     * @param context
     *            The application's context.
     * @param apiKey The API Key to use. (This key can include the org id and
     *            channelid.) If the API key is <code>null</code> or an empty
     *            string, the API key is looked for in the metadata key
     *            "com.soldanor.client.android.eventsdk.apikey" of the application. If the
     *            API key is not found from there, the API key is looked up from
     *            the EventAPI's preferences.
     *
     * @throws IllegalArgumentException
     *             If context is null.
     * @throws IllegalStateException
     *             No API key given and none found in metadata or found in
     *             Event SDK's preferences.
     */
    public static void configure(Context context, String apiKey) throws IllegalArgumentException, IllegalStateException {
        configure(context, EVENTS_URL, apiKey);
    }

	public static void printTestDeviceID() {
		String deviceid = getDeviceId();
		System.out.println("***");
		System.out
				.println("*** Upload this test device id to developer dashboard to register");
		System.out.println("*** this device as a test device:");
		System.out.println("***        " + deviceid);
		System.out.println("***");
	}

	public static String getAnonymousId(Context context) {
		synchronized (instance) {
			if (null == instance.appContext ) {
				// This lets the anonymous id be read before configure. configure later calls
				// initContext again and replaces the retriever.
				instance.initContext( context );
			}
			return instance.getDeviceIdRetriever().getAnonymousId();
		}
	}
						
	private void initContext(Context context) {
		this.appContext = context.getApplicationContext();
		this.deviceIdRetriever = new DeviceIdRetriever(
				this.appContext);
	}


    /**
     * Sets the user ID.
     *
     * If EventAPI is configured and the user ID changed, the flush scheduler
     * is updated and the user ID is fetched from the server again.
     *
     * @param userId
     *            The user ID
     */
	public static void setUserId(String userId) {
		String oldUserId;
		synchronized (instance) {
			oldUserId = instance.userId;
			instance.userId = userId;
			// The flag turns true on any call, including one with null.
			instance.userIdSet = true;
		}
		// do flush/commit only if value actually changed
		boolean valueUnchanged = (userId == oldUserId) || (userId != null && userId.equals(oldUserId));
		
		// Rescheduling and refetching happen only after configure and only when the id really
		// changed. Two nulls, or equal strings, count as unchanged.
		if(isConfigured() && !valueUnchanged) {
			instance.flushScheduler.reschedule();
			// fetch real userID 
			fetchUserId(instance.org, instance.channel, instance.apiKey);
		}
	}

	/**
	 * 
	 * @param gameLevel Set the current game level. Added to all events when set.
	 */
	public static void setGameLevel(String gameLevel) {
		synchronized (instance) {
			// Values are compared by content, so only a new level logs the event. The new level is
			// stored first, so that event already carries it.
			if (!TextUtils.equals(gameLevel, instance.gameLevel)) {
				instance.gameLevel = gameLevel;
				logEvent("com.soldanor.client.event.setGameLevel", null);
			}
		}
	}
	
	public static String getGameLevel() {
		return instance.gameLevel;
	}
	
	/**
	 * 
	 * @param flightId Set the current activity flight id. Added to all events when set.
	 */
	public static void setFlightId(String flightId) {
		synchronized (instance) {
			// Values are compared by reference, unlike setGameLevel. The event logged here
			// already carries the new flight id.
			if (flightId != instance.flightId) {
				instance.flightId = flightId;
				logEvent("com.soldanor.client.event.setFlightId", null);
			}
		}
	}
	
	public static String getFlightId() {
		return instance.flightId;
	}

	
	/**
	 * 
	 * @param partnerId The partnerId for the current application launch.
	 */
	public static void setPartnerId(String partnerId) {
		synchronized (instance) {
			// The sender exists only after configure, so the header cannot be set earlier.
			if (!instance.configured) {
				Log.e("EventAPI",
						"setPartnerId - EventAPI.configure was not called");
				return;
			}
			instance.eventSender.setHeader(AvalancheHeader.PARTNER_ID, partnerId);
		}
	}
	
	
	/**
	 * 
	 * @param key The key for the parameter to be added.
	 * @param value The value for the parameter to be added. If [value] is set to "" or null, it will instead serialize the [key] string as {"[key]",""}.
	 */
	public static void setCommonKeyValuePair(String key, String value) {
		synchronized (instance) {
			
			if (key == null) {
				return;
			}
			
			// A null value is stored as "" so the key is still sent. A null key is ignored.
			if (value == null) {
				instance.commonKeyValues.put(key, "");
			} else {
				instance.commonKeyValues.put(key, value);
			}
		}
	}
	
	/**
	 * 
	 * @param key The key for the parameter to be deleted.
	 */
	public static void removeCommonKeyValuePair(String key) {
		synchronized (instance) {
			if (key != null) {
				instance.commonKeyValues.remove(key);
			}
		}
	}
	
	
	public static void openSession(Context context) {
		if (debugLogging) {
			Log.d("EventAPI", "+++openSession");
		}

		try {
			synchronized (instance) {
				if (!instance.configured) {
					if (debugLogging) {
						Log.e("EventAPI",
								"openSession - EventAPI.configure was not called.");
					}
					return;
				}
				
				// The store is opened before the session starts. If the tracker refuses to open a
				// session, no openSession event is logged.
				instance.eventStore.open();
				
				try {
					instance.sessionTracker.openSession();
				} catch (IllegalStateException ise) {
					if (debugLogging) {
						Log.e("EventAPI", "openSession - " + ise.getMessage());
					}
					return;
				}
			}
			
			logEvent("com.soldanor.client.event.openSession", null);
		} finally {
			if (debugLogging) {
				Log.d("EventAPI", "---openSession");
			}
		}
	}

	/**
	 * Manually calls a flush of events to the event server.
	 */
	public static void flushEvents() {
		flush(FlushType.MANUAL);
	}

	// INTERNAL USE ONLY.
	static void flush(FlushType flushType) {
		if (debugLogging) {
			Log.d("EventAPI", "+++flushEvents");
		}

		try {

			synchronized (instance) {
				if (!instance.configured) {
					if (debugLogging) {
						Log.e("EventAPI",
								"flushEvents - EventAPI.configure was not called.");
					}
					return;
				}

				NetworkInfo networkInfo = ContentUtils
						.getActiveNetworkInfo(instance.appContext);
				// Only a known, disconnected network stops the flush. When no active network info
				// is available (null), the flush still proceeds.
				if (networkInfo != null && !networkInfo.isConnected()) {
					if (debugLogging) {
						Log.d("EventAPI", "active network not connected");
					}
					return;
				}
				
				// User attributes are synced and the scheduler is rescheduled on every connected
				// flush, even when there are no events to send.
				userAttributes().sync();

				instance.flushScheduler.reschedule();

				// Nothing is sent and no flushEvents event is logged unless events are stored or
				// pending.
				if (instance.eventStore.size() > 0 || instance.hasPendingEvents) {

                    synchronized (instance) {
                        if (instance.deviceIdentifiersEnabled) {
                            final DeviceIdRetriever deviceRetriever = instance.getDeviceIdRetriever();
                            String odin = null;
                            if (instance.deviceIdentifiers
                                    .contains(DEVICEID_ODIN)) {
                                odin = ContentUtils.sanitize(deviceRetriever
                                        .getOdin());
                            }
                            String androidId = null;
                            if (instance.deviceIdentifiers
                                    .contains(DEVICEID_ANDROID_ID)) {
                                androidId = ContentUtils
                                        .sanitize(DeviceIdRetriever
                                                .getAndroidId());
                            }
                            String macAddress = null;
                            if (instance.deviceIdentifiers.contains(DEVICEID_MAC)) {
                                macAddress = ContentUtils.sanitize(deviceRetriever
                                        .getMacAddress());
                            }
                            String imei = null;
                            if (instance.deviceIdentifiers.contains(DEVICEID_IMEI)) {
                                imei = ContentUtils.sanitize(deviceRetriever
                                        .getImei());
                            }
                            String serial = null;
                            if (instance.deviceIdentifiers.contains(DEVICEID_SERIAL)) {
                                serial = ContentUtils.sanitize(DeviceIdRetriever
                                        .getSerial());
                            }

                            // Advertising ids are copied into the extras on each flush, so later
                            // setAdvertisingId calls take effect at the next flush.
                            Set<String> keyset = instance.advertisingIds.keySet();
                            for (String key : keyset) {
                                extras().setExternalId(key,
                                        ContentUtils.sanitize(instance.advertisingIds.get(key)));
                            }

                            MedioEventExtras.DeviceIds adHocIds = new MedioEventExtras.DeviceIds();
                            adHocIds.setAndroidId(androidId);
                            adHocIds.setImei(imei);
                            adHocIds.setSerial(serial);
                            MedioEventExtras.setDeviceIdentifiers(odin, null, macAddress, adHocIds);
                        }
                    }

                    try {
                        // Update Referrer Information
                        String referrer = ContentUtils.getReferrer(instance.appContext);
                        // The referrer is logged once and then cleared from storage. Any exception
                        // here is swallowed so the flush still sends.
                        if(null != referrer) {
                            HashMap<String, String> attributes = new HashMap<String, String>();
                            attributes.put("referrer", referrer);
                            logInternalEvent("com.soldanor.client.event.referrer", null, attributes);

                            // Clear the stored referrer
                            ContentUtils.setReferrer(instance.appContext, null);
                        }
                    } catch (Exception e) {
                        if (debugLogging) {
                            Log.d("EventAPI", e.getLocalizedMessage());
                        }
                    }

					Map<String, String> kvp = new HashMap<String, String>();
					// For example, a timed flush with the default period adds f=TIME and p=180. A
					// null flush type is sent as "na".
					kvp.put("f", flushType != null ? flushType.name() : "na");
					kvp.put("p", Integer.toString(instance.autoFlushPeriod));
					// This event is stored before scheduleFlush() below, so it travels in the same batch it
					// describes.
					logInternalEvent("com.soldanor.client.event.flushEvents", null, kvp );

					// update headers that may change between sessions
					Locale locale = Locale.getDefault();
					String localeString = null;
					if (locale != null) {
						localeString = locale.toString();
					}
					// Locale and network headers are refreshed on every send because they can
					// change between sessions. Network headers are updated only when network info
					// is available.
					instance.eventSender.setHeader(AvalancheHeader.LOCALE, localeString);
					if (networkInfo != null) {
						instance.eventSender.setHeader(AvalancheHeader.ROAMING_ON, Boolean.toString(networkInfo.isRoaming()));
						instance.eventSender.setHeader(AvalancheHeader.DATA_NETWORK, networkInfo.getTypeName());
						instance.eventSender.setHeader(AvalancheHeader.OPERATOR_CODE, ContentUtils.getOperatorCode(instance.appContext));
					}

					instance.eventSender.scheduleFlush();
					// The pending flag is cleared once scheduleFlush() returns, whatever the outcome of the
					// send.
					instance.hasPendingEvents = false;
				}
			}
		} finally {
			if (debugLogging) {
				Log.d("EventAPI", "---flushEvents");
			}
		}
	}

	/**
	 * Sets an advertising identifier of the given type. The identifiers are
	 * sent with the device identifiers when events are flushed.
	 * @param advertisingIdType 
	 * @param advertisingId
	 */
	public static void setAdvertisingId(String advertisingIdType,
			String advertisingId) {
		synchronized (instance) {
			instance.advertisingIds.put(advertisingIdType, advertisingId);
		}
	}
	
	/**
	 * Enables the collection of the extra device identifiers.
	 * 
	 * @see #DEVICEID_ANDROID_ID	
	 * @see #DEVICEID_MAC
	 * @see #DEVICEID_IMEI
	 * @see #DEVICEID_SERIAL
	 * @see #DEVICEID_ODIN
	 * 
	 * @param ids Any number of the type of device identifiers. If zero ids are given, no extra device identifiers
	 * are collected. 
	 */
	public static void enableDeviceIdentifiers(String... ids) {
		synchronized (instance) {
			// Each call replaces the earlier set. Calling with no ids still enables collection,
			// but with an empty set, so only advertising ids are added at flush. Duplicate ids
			// collapse into one entry.
			instance.deviceIdentifiers.clear();
			instance.deviceIdentifiersEnabled = true;
			for (String s : ids) {
				instance.deviceIdentifiers.add(s);
			}
		}
	}
	
	static boolean logInternalEvent(String type, ArrayList<String> associatedDss, Map<String, String> parameters) {
		boolean result;

		synchronized (instance) {
			instance.eventStore.open();
			result = logEventWithDss(type, associatedDss, parameters);
			instance.eventStore.close();
		}

		return result;
	}

	/**
	 * Logs an impression event using the supplied content item.
	 * 
	 * If the content item is null the event will not be
	 * logged and method will return false.
	 * 
	 * @param item
	 * @return true if successful, false otherwise.
	 */
	public static boolean logImpressionEvent(ContentItem item) {
		
		if (item == null) {			
			return false;
		}
		
		MedioEventExtras.ImpressionOptions evtData = new MedioEventExtras.ImpressionOptions();
		evtData.setPlacementId(item.getPlacementId());
		evtData.setPresentation(item.getPresentation());
		return extras().logImpression(item.getId(), item.getType(),
			item.getRequestID(),
			evtData
		);
	}
	
	/**
	 * Posts a click disposition request using the supplied content item.
	 * 
	 * If the content item is null the disposition will not be
	 * posted and this method will return false.
	 * 
	 * @param item
	 * @return true if successful, false otherwise.
	 */
	public static boolean logClickEvent(ContentItem item) {
		
		if (item == null) {			
			return false;
		}
		
		ContentAPI.postDisposition(ContentAPI.Disposition.click, item);
		return true;
	}
	
	/**
	 * Posts an accept disposition request using the supplied content item.
	 * 
	 * If the content item is null the disposition will not be
	 * posted and this method will return false.
	 * 
	 * @param item
	 * @return true if successful, false otherwise.
	 */
	public static boolean logAcceptEvent(ContentItem item) {
		
		if (item == null) {			
			return false;
		}
		
		ContentAPI.postDisposition(ContentAPI.Disposition.accept, item);
		return true;
	}
	
	/**
	 * Posts a decline disposition request using the supplied content item 
	 * 
	 * If the content item is null the disposition will not be
	 * posted and this method will return false.
	 * 
	 * @param item
	 * @return true if successful, false otherwise.
	 */
	public static boolean logDeclineEvent(ContentItem item) {
		
		if (item == null) {			
			return false;
		}
		
		ContentAPI.postDisposition(ContentAPI.Disposition.decline, item);
		return true;
	}
	
	/**
	 * Logs an event with given type and parameters.
	 *            
	 * @param type			Method will return false if type is null or if type length > 64 or length == 0.
	 * @param parameters	Key-Value pairs to be associated with event.
	 * 
	 * @return TRUE if the event was logged successfully, FALSE otherwise.
	 */
	public static boolean logEvent(String type, Map<String, String> parameters) {
		return logEventWithDss(type, null, parameters);
	}

	static boolean logEventWithDss(String type, List<String> associatedDss, Map<String, String> parameters) {
	 
		if (debugLogging) {
			Log.d("EventAPI", "+++logEvent type:" + type);
		}
		
		// Type checks run before the configured check, so bad types return false even before
		// configure. Valid lengths are 1 to 64 characters.
		if(type == null || type.length() > 64 || type.length() == 0) {
			if (debugLogging) {
				Log.e("EventAPI", "logEvent - Invalid event type - type is either null or has invalid length.");
			}
			return false;
		} else if (!eventTypePattern.matcher(type).matches()) {
			if (debugLogging) {
				Log.e("EventAPI", "logEvent - Invalid event type - type has invalid characters.");
			}
			return false;
		}
		
		// The event object is built outside the lock. Only reading shared state and storing the
		// event happen under it.
		Event evt = new Event();
		evt.setType(type);
		evt.setParameters(parameters);
		if (associatedDss != null) 
			evt.setDssValues(associatedDss);
		
		try {
			synchronized (instance) {

				if (!instance.configured) {
					if (debugLogging) {
						Log.e("EventAPI",
								"logEvent - EventAPI.configure was not called.");
					}
					return false;
				}

				instance.eventStore.open();

				// The session, user, level, flight and location are read at the moment of logging,
				// so each event keeps the values current when it was logged.
				evt.setSessionId(instance.sessionTracker.getSessionId());
				evt.setUserId(instance.userId);
				evt.setGameLevel(instance.gameLevel);
				evt.setFlightId(instance.flightId);
				if (instance.loggingLocation) {
					Location location = instance.locationProvider.getLocation();
					if (location != null) {
						evt.setLocation(location.getLatitude(), location.getLongitude());
					}

					// Start the location provider again every 100 events
					instance.locationEventCount++;
					// The counter runs only while location logging is on. It goes back to 0 each
					// time it reaches 100 and the provider is restarted.
					if (instance.locationEventCount == 100) {
						instance.locationProvider.start();
						instance.locationEventCount = 0;
					}
				}
				evt.setCommonParameters(instance.commonKeyValues);
				
				instance.eventStore.add(instance.appContext, evt);
				instance.hasPendingEvents = true;

				// The period is converted from seconds to milliseconds, so the default of 180
				// becomes 180000.
				if (instance.autoFlushEnabled) {
					// Restart the flush timer
					instance.flushTimer.schedule(instance.autoFlushPeriod * 1000L);
				}

				instance.eventStore.close();
				return true;
			}
		} finally {
			if (debugLogging) {
				Log.d("EventAPI", "---logEvent type:" + type);
			}
		}
	}

	public static void closeSession(Context context) {
		if (debugLogging) {
			Log.d("EventAPI", "+++closeSession");
		}

		try {
			synchronized (instance) {
				if (!instance.configured) {
					if (debugLogging) {
						Log.e("EventAPI",
								"closeSession - EventAPI.configure was not called.");
					}
					return;
				}

				// The closeSession event is logged before the tracker closes, so it still carries
				// the closing session's id.
				logInternalEvent("com.soldanor.client.event.closeSession", null, null);
				instance.sessionTracker.closeSession();
				instance.eventStore.close();
			}
		} finally {
			if (debugLogging) {
				Log.d("EventAPI", "---closeSession");
			}
		}
	}

	/**
	 * Sets the period in seconds when the events are automatically sent to the
	 * server. The default value is 180, that is, 3 minutes.
	 * 
	 * @param period
	 *            The autoflush period in seconds, minimum 20 seconds and
	 *            maximum 2678400 seconds (31 days).
	 */
	public static void setAutoFlushPeriod(int period)
			throws IllegalArgumentException {
		// The accepted range is 20 to 2678400 seconds inclusive. Out-of-range values throw before
		// any state changes.
		if (period < 20) {
			throw new IllegalArgumentException("Period cannot be less than 20");
		} else if (period > 2678400) {
			throw new IllegalArgumentException(
					"Period cannot be greater than 2678400");
		}

		synchronized (instance) {
			instance.autoFlushPeriod = period;
			if (instance.autoFlushEnabled) {
				// Stop and start the timer to update the delay
				instance.flushTimer.cancel();
				instance.flushTimer.schedule(instance.autoFlushPeriod * 1000L);
			}
		}
	}

	/**
	 * Stops automatic flushing of the collected events to the collection
	 * server. To reactivate flushing, call {@link #enableAutomaticFlushing()}.
	 */
	public static void disableAutomaticFlushing() {
		synchronized (instance) {
			if (instance.autoFlushEnabled) {
				instance.autoFlushEnabled = false;
				// Only the timer stops. Events are still logged and stored, and are sent by manual
				// or scheduled flushes.
				instance.flushTimer.cancel();
			}
		}
	}

	/**
	 * Starts automatic flushing of the collected events to the collection
	 * server. By default flushing is enabled, with an interval of 180 seconds.
	 * See {@link #setAutoFlushPeriod(int)}.
	 */
	public static void enableAutomaticFlushing() {
		synchronized (instance) {
			if (!instance.autoFlushEnabled) {
				instance.autoFlushEnabled = true;
				instance.flushTimer.cancel();
				instance.flushTimer.schedule(instance.autoFlushPeriod * 1000L);
			}
		}
	}

	public static void logLocationWithEvents(boolean useLocation) {
		synchronized (instance) {
			// Before configure the provider is null, so the start is deferred. configure starts it
			// if this flag is still on.
			instance.loggingLocation = useLocation;

			// Start the location updates
			if (instance.loggingLocation && instance.locationProvider != null) {
				instance.locationProvider.start();
			}
		}
	}

	static boolean isAutomaticFlushing() {
		synchronized (instance) {
			return instance.autoFlushEnabled;
		}
	}

	/**
	 * Starts install tracking if EventAPI is configured and the active
	 * network is connected.
	 * @param context
	 * @param trackingType
	 */
	private static void trackInstalls(Context context,
			int trackingType) throws IllegalArgumentException {
		synchronized (instance) {
			// The configured check comes first, so a null context before configure returns without
			// throwing.
			if (!instance.configured) {
				if (debugLogging) {
					Log.e("EventAPI",
							"Error - EventAPI.configure was not called.");
				}
				return;
			}
			
			if (context == null) {
				throw new IllegalArgumentException("Context cannot be null");
			}

			NetworkInfo activeNetwork = ContentUtils
					.getActiveNetworkInfo(instance.appContext);
			// As in flush, tracking runs when no network info is available and is skipped only for
			// a known, disconnected network.
			if (activeNetwork != null && !activeNetwork.isConnected()) {
				if (debugLogging) {
					Log.d("EventAPI", "active network not connected");
				}
			} else {
				instance.runInstallTracking();
			}
		}
	}
	
	private void runInstallTracking(){
		try{
			// The work is posted to the main looper. shouldTrackInstall is checked when the
			// runnable runs, not when it is posted.
			Handler h = new Handler(instance.appContext.getMainLooper());
			h.post(new Runnable() {
				@Override
				public void run() {
					if(ContentUtils
							.shouldTrackInstall(instance.appContext)) {
						new InstallTrackingTask(
								instance.appContext)
								.execute();
					}
				}
			});
		} catch(IllegalArgumentException e) {
			if (debugLogging) {
				Log.d("EventAPI", e.getLocalizedMessage());
			}
		}
	}
	
    public static String getSessionId() {
        // Before configure there is no tracker, so null is returned.
        if (instance.sessionTracker == null)
            return null;
        return instance.sessionTracker.getSessionId();
    }
	
	public static String getApiKey() {
		return instance.apiKey;
	}
	
    public static String getOrg() {
        return instance.org;
    }

    public static String getChannel() {
        return instance.channel;
    }

    public static boolean isConfigured() {
        return instance.configured;
    }
	
	public static String getDeviceId() {
		synchronized (instance) {
			return instance.deviceId;
		}
	}

    public static String getUserId() {
        synchronized (instance) {
            return instance.userId;
        }
    }

    final String getUserIdValue() {
        return userId;
    }

    private DeviceIdRetriever getDeviceIdRetriever() {
        // The retriever is created on first use with the current appContext, which is null if no
        // context has been set yet.
        if (deviceIdRetriever == null) {
            deviceIdRetriever = new DeviceIdRetriever(appContext);
        }
        return deviceIdRetriever;
    }

    static String getStoredUserId() {
        return ContentUtils.getStoredUserId(instance.appContext);
    }

    static String getCcpServerUrl() {
        return CCP_SERVER_URL;
    }

    /**
     * This is an instance method. It reads the flag without the instance lock.
     */
    public boolean isUserIdSet() {
        return userIdSet;
    }

    public static String getLanguageString() {
        synchronized (instance) {
            Context context = instance.appContext;
            if (null == context) {
                return null;
            }
            Locale loc = context.getResources().getConfiguration().locale;
            // The language and country are joined with a hyphen, for example "en-US". An empty
            // country gives "en-".
            return loc.getLanguage() + "-" + loc.getCountry();
        }
    }

    public static Executor getExecutor() {
        synchronized (instance) {
            return instance.executor;
        }
    }

    private final class ContentCallbacks implements ContentAPI.DataProvider {

        @Override
        public Location getLocation() {
            synchronized (instance) {
                if (!instance.configured) {
                    if (debugLogging) {
                        Log.e("EventAPI",
                                "getLocation - EventAPI.configure was not called.");
                    }
                    return null;
                }

                // Location is shared with the content API only while location logging is on.
                if (!instance.loggingLocation) {
                    return null;
                }

                return instance.locationProvider.getLocation();
            }
        }

        @Override
        public Map<Constants.UniqueIdType, String> getUniqueIds() {
            synchronized (instance) {
                if (!instance.configured) {
                    if (debugLogging) {
                        Log.e("EventAPI",
                                "getUniqueIds - EventAPI.configure was not called.");
                    }
                    return null;
                }

                HashMap<Constants.UniqueIdType, String> ids = new HashMap<Constants.UniqueIdType, String>();
                DeviceIdRetriever deviceRetriever = instance.getDeviceIdRetriever();
                String anonId = deviceRetriever.getAnonymousId();
                if (anonId != null) {
                    ids.put(Constants.UniqueIdType.anon_id, anonId);
                }

                if (instance.userId != null) {
                    ids.put(Constants.UniqueIdType.user_id, instance.userId);
                }

                if (instance.deviceId != null) {
                    ids.put(Constants.UniqueIdType.device_id, instance.deviceId);
                }

                // Of the optional identifiers, only the Android ID and IMEI are offered here. Null
                // values are left out of the map.
                if (instance.deviceIdentifiersEnabled) {
                    if (instance.deviceIdentifiers.contains(DEVICEID_ANDROID_ID)) {
                        String androidId = ContentUtils.sanitize(DeviceIdRetriever.getAndroidId());
                        if (androidId != null) {
                            ids.put(Constants.UniqueIdType.android_id, androidId);
                        }
                    }

                    if (instance.deviceIdentifiers.contains(DEVICEID_IMEI)) {
                        String imei = ContentUtils.sanitize(deviceRetriever.getImei());
                        if (imei != null) {
                            ids.put(Constants.UniqueIdType.device_imei, imei);
                        }
                    }
                }

                return ids;
            }
        }
    }

    private static String readApiKeyFromMetadata(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
            // Null is returned when the package is not found, when there is no metadata, or when
            // the key is absent. configure then falls back to the ApiKeyStore.
            if (appInfo.metaData != null) {
                return appInfo.metaData
                        .getString("com.soldanor.client.android.eventsdk.apikey");
            }
        } catch (PackageManager.NameNotFoundException e) {

        }
        return null;
    }

}

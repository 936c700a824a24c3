package com.soldanor.client.android.eventsdk.userattributes;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Stores a set of user attributes 
 */
public class UserAttributes {
    private static final boolean loggable = Log.isLoggable("UserAttributes", Log.DEBUG);

    /**
     * This executor has a single thread, so tasks run one at a time in submission order. The
     * StateLoader submitted in the constructor therefore runs before any later set, unset, sync or
     * state write.
     */
    private ExecutorService executor;
    private Context context;
    private SharedPreferences attributePrefs;
    private SharedPreferences statePrefs;
    private StringArraySerializer serializer;
    
    public static final String GENDER = "medio:gender";
    public static final String DATE_OF_BIRTH = "medio:date-of-birth";
    public static final String GENDER_FEMALE = "F";
    public static final String GENDER_MALE = "M";

    /**
     * Constructs a UserAttributes instance to be associated with the specified
     * context.
     * 
     * @param context the current context
     */
    public UserAttributes(Context context) {
        this(context, new StringArraySerializer());
    }

    private UserAttributes(Context context, StringArraySerializer serializer) {
        this.context = context;
        // Attribute values and their states are kept in separate private preference files.
        this.attributePrefs = this.context.getSharedPreferences("com.soldanor.UserAttributes",
                Context.MODE_PRIVATE);
        this.statePrefs = this.context.getSharedPreferences("com.soldanor.UserAttributesStates",
                Context.MODE_PRIVATE);
        this.serializer = serializer;
        
        // The one thread ends when it has been idle a while, so instances no longer used leave no
        // thread behind; a later task starts a new one.
        ThreadPoolExecutor singleThread = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        singleThread.allowCoreThreadTimeOut(true);
        executor = singleThread;
        executor.submit(new StateLoader(statePrefs, attributeStates));
    }

    /**
     * Sets the value(s) of the user attribute to specified values.
     * @param attributeName name of the attribute, cannot be null
     * @param newValues new values of the attribute
     */
    public void set(String attributeName, String... newValues) {
        if (attributeName == null) {
            Log.e("UserAttributes", "Unexpected null attribute name parameter calling set");
        } else {
            executor.submit(new SetAttributeTask(this, attributeName, newValues));
        }
    }

    /**
     * Sets a user attribute to a date value formatted as year-month-day.
     * @param attributeName name of the attribute, cannot be null
     * @param year year
     * @param month month
     * @param day day of the month
     */
    public void setDate(String attributeName, int year, int month, int day) {
        if (attributeName == null) {
            Log.e("UserAttributes", "Unexpected null attribute name parameter calling setDate");
        } else {
            set(attributeName, String.format(Locale.US, "%d-%d-%d", year, month, day));
        }
    }

    /**
     * Unsets the user attribute.
     * @param attributeName name of the attribute, cannot be null
     */
    public void unset(String attributeName) {
        if (attributeName == null) {
            Log.e("UserAttributes", "Unexpected null attribute name parameter calling unset");
        } else {
            executor.submit(new UnsetAttributeTask(this, attributeName));
        }
    }

    /**
     * Submits a task that uploads the set of user attributes to the ccp server.
     */
    public void sync() {
        String ccpUrl = ConfigProvider.getInstance().getServerUrl();
        // The server URL is read when sync is called, not when the task runs.
        executor.submit(new SyncRunnable(ccpUrl));
    }
    
    final String[] getAttributeValues(String attributeName) {
        if (attributeName == null) {
            Log.e("UserAttributes", "Unexpected null attribute name parameter calling get");
            return null;
        } else {
            String commaSeparatedValues = attributePrefs.getString(attributeName, null);
            // Returns null both for a null name and for an attribute that was never stored.
            return (commaSeparatedValues == null) ? null : StringArraySerializer
                    .deserialize(commaSeparatedValues);
        }
    }

    final SharedPreferences getPreferences() {
        return attributePrefs;
    }

    enum State {
        Normal, Add, Remove
    }

    private HashMap<String, State> attributeStates = new HashMap<String, State>();

    final Map<String, State> getAttributeStates() {
        // Read-only view of the live map, so later state changes show through it.
        return Collections.unmodifiableMap(attributeStates);
    }

    final void putState(final String attributeName, final State state) {
        if (loggable) {
            Log.d("UserAttributes", "Setting attribute state: <" + attributeName + ", " + state
                    + ">");
        }
        // The in-memory state changes at once. Writing it to preferences is queued behind tasks
        // already submitted.
        attributeStates.put(attributeName, state);
        Runnable r = new Runnable() {
            @Override
            public final void run() {
                persistState(attributeName, state);
            }
        };
        executor.submit(r);
    }

    final void putStateNow(String attributeName, State state) {
        if (loggable) {
            Log.d("UserAttributes", "Setting attribute state: <" + attributeName + ", " + state
                    + ">");
        }
        attributeStates.put(attributeName, state);
        // Persists on the calling thread instead of queuing a task.
        persistState(attributeName, state);
    }

    private void persistState(String attributeName, final State state) {
        SharedPreferences.Editor edit = statePrefs.edit();
        edit.putString(attributeName, state.name());
        // commit writes synchronously and blocks until the value is stored.
        edit.commit();
    }

    final void setUpdating(String attributeName, boolean updating) {
        if (updating) {
            updatingAttributes.add(attributeName);
        } else {
            updatingAttributes.remove(attributeName);
        }
    }

    private HashSet<String> updatingAttributes = new HashSet<String>();
}

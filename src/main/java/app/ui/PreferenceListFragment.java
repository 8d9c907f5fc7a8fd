/*
 * Fragment base that shows a framework PreferenceScreen in a plain ListView, driving
 * android.preference.PreferenceManager through reflection. onCreate builds the manager with its
 * hidden (Activity, int) constructor. addPreferencesFromResource inflates XML into a screen and
 * installs it, and binding that screen to the list either waits for onActivityCreated or is posted
 * to a Handler. Activity results, stop and destroy are forwarded to the manager, and the screen's
 * hierarchy state is saved and restored under "android:preferences". Each reflective call swallows
 * its exceptions, so a failure leaves the manager or screen null.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

// PreferenceManager's internals are hidden, so they are reached through reflection
public abstract class PreferenceListFragment extends Fragment {

    private static final int MSG_BIND_PREFERENCES = 0x1;
    private static final int MSG_REQUEST_FOCUS = 0x2;
    /**
     * Built with the no-argument constructor, so it uses the looper of the thread that creates the
     * fragment. Both messages therefore run after the current callback returns.
     */
    private final Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {

                case MSG_BIND_PREFERENCES:
                    bindPreferences();
                    break;
                case MSG_REQUEST_FOCUS:
                    // listView is non-null here because onDestroyView clears pending messages
                    // right after nulling it, on the same thread.
                    listView.focusableViewAvailable(listView);
                    break;
            }
        }
    };
    private ListView listView;
    /**
     * Becomes true in onActivityCreated. Before that, setPreferenceScreen only records that a
     * screen exists and leaves binding to onActivityCreated.
     */
    private boolean activityCreated;
    /**
     * Set once a screen has been installed and never reset, so each new onActivityCreated binds
     * again.
     */
    private boolean preferencesBound;

    /**
     * getListView can throw if the view is gone, so binding runs only from onActivityCreated or
     * from a message that onDestroyView has not cleared.
     */
    private void bindPreferences() {
        PreferenceScreen pref = getPreferenceScreen();
        if (pref != null) pref.bind(getListView());
    }

    /**
     * Looked up by reflection on every call. Returns null before any screen is installed, when the
     * manager is missing, or if the call fails.
     */
    public PreferenceScreen getPreferenceScreen() {
        PreferenceScreen pref = null;
        try {

            Method m = PreferenceManager.class.getDeclaredMethod("getPreferenceScreen");
            m.setAccessible(true);
            pref = (PreferenceScreen) m.invoke(preferenceManager);
        } catch (Exception e) {
        }

        return pref;
    }

    public void setPreferenceScreen(PreferenceScreen pref) {
        try {

            Method m = PreferenceManager.class.getDeclaredMethod("setPreferences", PreferenceScreen.class);
            m.setAccessible(true);

            boolean result = (Boolean) m.invoke(preferenceManager, pref);
            // Binding is scheduled only when the hidden setPreferences returns true and the new
            // screen is non-null.
            if (result && pref != null) {
                this.preferencesBound = true;

                if (this.activityCreated) {
                    this.postBindPreferences();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Finds the list lazily and caches it until onDestroyView. It throws IllegalStateException
     * before the view exists and RuntimeException when no ListView has id android.R.id.list. A
     * subclass that replaces onCreateView must keep that id.
     */
    private void ensureList() {
        if (listView != null) return;

        View root = getView();
        if (root == null) {

            throw new IllegalStateException("Content view not yet created");
        }

        View rawListView = root.findViewById(android.R.id.list);
        if (rawListView == null) {

            throw new RuntimeException("Your content must have a ListView whose id attribute is " +
                                               "'android.R.id.list'");
        }

        if (! (rawListView instanceof ListView)) {
            throw new RuntimeException("Content has view with id attribute 'android.R.id.list' "
                                               + "that is not a ListView class");
        }
        listView = (ListView) rawListView;
        // A focus request is queued each time the list is looked up afresh.
        handler.sendEmptyMessage(MSG_REQUEST_FOCUS);
    }

    private void postBindPreferences() {

        // Several installs before the queued message runs produce only one bind.
        if (handler.hasMessages(MSG_BIND_PREFERENCES)) return;
        handler.sendEmptyMessage(MSG_BIND_PREFERENCES);
    }

    private void requirePreferenceManager() {
        // Also triggers when the reflective constructor in onCreate failed and left the manager
        // null.
        if (preferenceManager == null)
            throw new RuntimeException("This should be called after super.onCreate.");
    }

    private PreferenceManager preferenceManager;

    @SuppressWarnings("unchecked")
    public void addPreferencesFromResource(int preferencesResId) {
        requirePreferenceManager();
        try {
            Method m = PreferenceManager.class.getDeclaredMethod("inflateFromResource", Context.class, int.class, PreferenceScreen.class);
            m.setAccessible(true);
            // The current screen is passed as the root, so a second resource adds onto the
            // existing hierarchy instead of replacing it.
            PreferenceScreen pref_screen = (PreferenceScreen) m.invoke(preferenceManager, getActivity(), preferencesResId, getPreferenceScreen());
            setPreferenceScreen(pref_screen);
        } catch (Exception e) {
        }
    }

    @SuppressWarnings("unchecked")
    public Preference findPreference(CharSequence key) {
        // Returns null before onCreate or when the manager could not be built, so callers must
        // allow for a null result.
        if (preferenceManager == null) {
            return null;
        }
        return preferenceManager.findPreference(key);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            Method m = PreferenceManager.class.getDeclaredMethod("dispatchActivityResult", int.class, int.class, Intent.class);
            m.setAccessible(true);
            m.invoke(preferenceManager, requestCode, resultCode, data);
        } catch (Exception e) {
        }
    }

    public void onStop() {
        super.onStop();
        try {
            Method m = PreferenceManager.class.getDeclaredMethod("dispatchActivityStop");
            m.setAccessible(true);
            m.invoke(preferenceManager);
        } catch (Exception e) {
        }
    }

    public void onDestroy() {
        super.onDestroy();

        try {
            Method m = PreferenceManager.class.getDeclaredMethod("dispatchActivityDestroy");
            m.setAccessible(true);
            m.invoke(preferenceManager);
        } catch (Exception e) {
        }
    }

    public ListView getListView() {
        // Ensure list was created
        ensureList();
        return listView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Constructor ctor = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            ctor.setAccessible(true);
            // Needs an attached activity. Because this runs after super.onCreate, subclasses must
            // call super.onCreate before addPreferencesFromResource.
            preferenceManager = (PreferenceManager) ctor.newInstance(getActivity(), 100);

        } catch (Exception e) {
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        if (preferenceScreen != null) {
            Bundle container = new Bundle();
            preferenceScreen.saveHierarchyState(container);
            // Nested under one key so onActivityCreated can restore it after the screen is
            // rebound.
            outState.putBundle("android:preferences", container);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the list in code with id android.R.id.list so ensureList finds it. The side
        // padding is 16 dp in pixels, e.g. 32 px at density 2.
        ListView root = new ListView(getActivity());
        root.setVerticalScrollBarEnabled(false);
        root.setId(android.R.id.list);
        int padding = (int) (getResources().getDisplayMetrics().density * 16);
        root.setPadding(padding, 0, padding, 0);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Performs the bind deferred by setPreferenceScreen when the screen was installed in
        // onCreate. Saved state is restored only after that, onto the bound screen.
        if (preferencesBound) {
            bindPreferences();
        }
        activityCreated = true;

        if (savedInstanceState != null) {
            Bundle container = savedInstanceState.getBundle("android:preferences");
            if (container != null) {
                PreferenceScreen preferenceScreen = getPreferenceScreen();
                if (preferenceScreen != null) {
                    preferenceScreen.restoreHierarchyState(container);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Nulling the list and dropping queued bind and focus messages means a recreated view gets
        // a fresh lookup and no stale message touches the old list.
        listView = null;
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }
}

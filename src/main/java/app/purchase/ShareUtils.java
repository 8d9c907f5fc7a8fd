/*
 * A dialog that lists every activity able to receive a plain-text send, plus a static shareApp
 * helper that shares through the system chooser instead. The constructor prepares one send intent,
 * and onCreateView uses it to query the package manager and fill a grid whose column count follows
 * the screen width. A throttled layout listener resizes the window. Tapping an app fills that same
 * intent with a download message and store link, targets the chosen activity, starts it, records
 * the invite and logs the package. onDismiss runs the optional callback and logs when no invite
 * happened.
 */
package app.purchase;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.fenlerel.ixbeto.viewer.IxbeToApp;
import com.fenlerel.ixbeto.viewer.R;
import com.fenlerel.ixbeto.viewer.views.CoordinatorShowHideLayout;

import app.device2.DeviceInfo;
import app.dictionary.config.SearchManager;
import app.metrics.PremiumCardTracker;
import config.AppConfig;

import java.util.List;

public class ShareUtils extends DialogFragment {

    /**
     * This is the cached query result; it is filled only while null, so the package manager is
     * queried once per instance even if the view is recreated.
     */
    private List<ResolveInfo> resolveInfos;
    private AppListAdapter adapter;
    private GridLayoutManager layoutManager;

    private CoordinatorShowHideLayout showHideLayout;
    private ImageButton closeButton;
    private CompoundButton hideButton;
    private RecyclerView recyclerView;

    /**
     * This optional hook runs on dismiss; when it is null, it is skipped.
     */
    private Runnable dismissCallback;

    /**
     * Set to true when an app is tapped and reset to false each time the view is built; onDismiss
     * reads it to log dismissals that had no invite.
     */
    private boolean invited;

    /**
     * One intent serves both the activity query and every launch; each tap overwrites its extras
     * and component before starting it.
     */
    private Intent shareIntent;

    private View.OnLayoutChangeListener layoutChangeListener;
    /**
     * Holds the time of the last resize in milliseconds; the layout listener uses it to allow at
     * most one resize per 300 ms.
     */
    private long lastLayoutTime;

    public ShareUtils() {

        // The intent is created here so it exists before onCreateView queries activities with it.
        shareIntent = createShareIntent();
    }

    private void updateSpanCount() {

        // Returns early when the fragment is not attached, because getResources() throws in that
        // state.
        if(!isAdded() || getResources() == null) {
            return;
        }

        Configuration configuration = getResources().getConfiguration();

        if (layoutManager != null) {
            // The grid has four columns when the screen is wider than 440 dp and three otherwise;
            // for example, 411 dp gives 3 and 600 dp gives 4.
            if (configuration.screenWidthDp > 440) {
                layoutManager.setSpanCount(4);
            } else {
                layoutManager.setSpanCount(3);
            }
        }
    }

    /**
     * Shares through the system chooser with a subject and text. When DeviceInfo.canShareText is
     * false, only a long toast is shown.
     */
    public static void shareApp(Activity activity) {

        if (DeviceInfo.canShareText(activity)) {

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            shareIntent.putExtra(Intent.EXTRA_SUBJECT, buildSubject(activity));
            shareIntent.putExtra(Intent.EXTRA_TEXT, buildShareText(activity));

            activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share_chooser_title)));

        } else {

            Toast.makeText(activity, R.string.share_unavailable, Toast.LENGTH_LONG).show();
        }
    }

    private static String buildShareText(Activity activity) {

        String subject = buildSubject(activity);
        String shareUrl = AppConfig.getShareUrl(activity);

        // The share URL is appended directly to the subject, which always ends in a space.
        return subject + shareUrl;
    }

    /**
     * The full version uses app_title followed by a single space. Otherwise the search manager's
     * dictionary title is used, followed by " FREE ". If reading the title throws, the title part
     * stays empty.
     */
    private static String buildSubject(Activity activity) {

        SearchManager searchManager = SearchManager.getInstance(activity);
        searchManager.initialize();
        String dictTitle = "";
        String FREE = IxbeToApp.isFullVersion(activity) ? " " : " FREE ";

        try {
            dictTitle = IxbeToApp.isFullVersion(activity) ? activity.getString(R.string.app_title) : searchManager.getDictionaryTitle();
        } catch (Exception e) {
            // A stack trace is printed only when IxbeToApp.isDefaultAppName is set; otherwise the
            // failure is silent.
            if (IxbeToApp.isDefaultAppName)
                e.printStackTrace();
        }

        return "Download " + dictTitle + FREE;
    }

    private Intent createShareIntent() {

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // FLAG_ACTIVITY_NEW_TASK starts the chosen app in its own task.
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return shareIntent;
    }

    private String buildShareMessage() {

        // The store details address is built from this app's own package name and appended
        // directly after the download text.
        String completeURL = "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName();
        String emailBody = buildDownloadText() + completeURL;

        return emailBody;
    }

    /**
     * Uses the same title rule as buildSubject, but reads through the fragment's context and
     * activity instead of a passed Activity.
     */
    private String buildDownloadText() {
        String dictTitle = "";
        SearchManager searchManager = SearchManager.getInstance(getContext());
        searchManager.initialize();
        String FREE = IxbeToApp.isFullVersion(getActivity()) ? " " : " FREE ";
        try {
            dictTitle = IxbeToApp.isFullVersion(getActivity()) ? getString(R.string.app_title) : searchManager.getDictionaryTitle();
        } catch (Exception e) {
            if (IxbeToApp.isDefaultAppName)
                e.printStackTrace();
        }

        String message = "Download " + dictTitle + FREE;
        return message;
    }

    /**
     * Keeps the cell root for click handling, plus the icon and label views of share_app_item.
     */
    private class AppViewHolder extends RecyclerView.ViewHolder {

        public View rootView;

        public ImageView iconView;
        public TextView labelView;

        public AppViewHolder(View itemView) {

            super(itemView);

            rootView = itemView;
            iconView = itemView.findViewById(R.id.app_icon);
            labelView = itemView.findViewById(R.id.app_label);
        }
    }

    /**
     * Binds each resolved activity to its label and icon, both loaded through the package manager;
     * clicking a cell launches the share to that activity.
     */
    private class AppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<ResolveInfo> resolveInfos;
        private PackageManager packageManager;

        public AppListAdapter(List<ResolveInfo> resolveInfos, PackageManager packageManager) {

            this.resolveInfos = resolveInfos;
            this.packageManager = packageManager;
        }

        @Override
        public int getItemCount() {
            return resolveInfos.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            AppViewHolder viewHolder = (AppViewHolder) holder;
            ImageView iconView = viewHolder.iconView;
            TextView labelView = viewHolder.labelView;

            ResolveInfo resolveInfo = resolveInfos.get(position);

            labelView.setText(resolveInfo.loadLabel(packageManager));
            iconView.setImageDrawable(resolveInfo.loadIcon(packageManager));

            viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ActivityInfo activity = resolveInfos.get(position).activityInfo;
                    // The component is built from the resolved activity's package and class name,
                    // so the intent goes straight to that activity without a chooser.
                    ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);

                    // The extras are rewritten on each tap because shareIntent is shared; setting
                    // the component last selects the target app.
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, buildDownloadText());
                    shareIntent.putExtra(Intent.EXTRA_TEXT, buildShareMessage());
                    shareIntent.setComponent(name);
                    getActivity().startActivity(shareIntent);

                    // Recording the invite makes onDismiss skip the no-invite event.
                    invited = true;

                    // The package name becomes an analytics item: dots turn into underscores, and
                    // names longer than 32 characters are cut to their first 31, so a 40-character
                    // name keeps characters 0 to 30.
                    String target = activity.packageName;
                    if (target != null) {
                        target = target.replace('.', '_');
                        if (target.length() > 32) {
                            target = target.substring(0, 31);
                        }

                        PremiumCardTracker.logEventWithItem(getActivity(), "Invite_Friends_Invite", target);
                    }
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.share_app_item, parent, false);

            RecyclerView.ViewHolder vh = new AppViewHolder(v);

            return vh;
        }
    }

    public void resizeDialog() {

        try {

            Configuration configuration = getContext().getResources().getConfiguration();
            float density = getContext().getResources().getDisplayMetrics().density;
            // Width steps down: above 440 dp it becomes 440 dp, above 300 dp it becomes 300 dp,
            // and otherwise -1 (MATCH_PARENT). Height is capped at 566 dp. For example, 411 x 731
            // dp at density 2.625 gives 788 x 1486 px.
            int dialogWidth = configuration.screenWidthDp > 440 ? Math.round(440 * density) : (configuration.screenWidthDp > 300 ? Math.round(300 * density) : -1);
            int dialogHeight = configuration.screenHeightDp > 566 ? Math.round(566 * density) : -1;

            getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
            // Dims the activity behind the dialog to 60 percent.
            getDialog().getWindow().setDimAmount(0.6f);

            // The column count is refreshed here too, so a rotation that triggers a layout also
            // updates the grid.
            updateSpanCount();

        } catch (NullPointerException e) {
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        lastLayoutTime = 0;
        layoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                long currentTime = System.currentTimeMillis();
                // Resizing the window triggers another layout pass, which fires this listener
                // again; the 300 ms gap keeps that second pass from resizing again right away.
                if (currentTime - lastLayoutTime > 300) {
                    lastLayoutTime = currentTime;
                    resizeDialog();
                }
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Without a dialog window there is nothing to style, so the fragment dismisses itself and
        // returns no view.
        if (getDialog() == null || getDialog().getWindow() == null) {
            dismiss();
            return null;
        }

        // The window is styled here because requestFeature must run before DialogFragment sets
        // this view as the dialog's content, which happens after onCreateView returns.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.share_dialog, null, false);

        CollapsingToolbarLayout collapsingToolbarLayout = view.findViewById(R.id.collapsing_toolbar);
        showHideLayout = view.findViewById(R.id.show_hide_layout);

        LinearLayout contentLayout = view.findViewById(R.id.content_layout);
        closeButton = view.findViewById(R.id.close_button);
        hideButton = view.findViewById(R.id.hider_button);
        recyclerView = view.findViewById(R.id.apps_list);

        showHideLayout.setHiderButton(hideButton);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Activities are queried only on first creation; the list holds every activity matching
        // the text/plain send intent.
        if ( resolveInfos == null ) {

            PackageManager packageManager = getActivity().getPackageManager();
            resolveInfos = packageManager.queryIntentActivities(shareIntent, 0);
        }

        // The grid starts with 3 columns and is corrected from the current width before it is
        // attached.
        layoutManager = new GridLayoutManager(getContext(), 3);
        updateSpanCount();
        recyclerView.setLayoutManager(layoutManager);

        adapter = new AppListAdapter(resolveInfos, getActivity().getPackageManager());
        recyclerView.setAdapter(adapter);

        // Reset so that each newly built view starts with no invite recorded.
        invited = false;

        // resize the dialog whenever the layout changes
        view.addOnLayoutChangeListener(layoutChangeListener);

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        super.onDismiss(dialog);
        adapter = null;

        // The callback runs first; the no-invite event is logged only if no app was tapped since
        // the view was built.
        if (dismissCallback != null) dismissCallback.run();
        if (!invited) {
            PremiumCardTracker.logEvent(getActivity(), "Invite_Friends_Dismiss_No_Invites");
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Removing the listener in onStop keeps layout passes after stopping from resizing the
        // window.
        if (getView() != null && layoutChangeListener != null) {
            getView().removeOnLayoutChangeListener(layoutChangeListener);
        }
    }
}

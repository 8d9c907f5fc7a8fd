package com.fenlerel.android;

import app.util.ActivityHelper;
import app.utils.AssertHelper;
import logging.FeatureFlags;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fenlerel.base.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Base activity that survives broken saved state, rejects intents with unsafe URIs, and defers
 * pendingTasks until the window has drawn.
 */
public class SecureActivity extends AppCompatActivity {
    @Nullable
    public static UriChecker uriChecker;
    private boolean destroyed;
    private boolean drawing;
    private boolean redrawPending;
    private View placeholderView;
    private List<Runnable> pendingTasks = new ArrayList<>();

    public interface UriChecker {
        boolean isUnsafe(Uri uri);
    }

    public static void assertSecureActivity(Activity activity) {
        if (activity instanceof SecureActivity) {
            return;
        }
        throw new AssertionError();
    }

    private void checkExported() {
        if (!AssertHelper.testMode) {
            return;
        }
        PackageManager packageManager = getPackageManager();
        try {
            AssertHelper.check(!packageManager.getActivityInfo(getComponentName(), 0).exported);
        } catch (PackageManager.NameNotFoundException e) {
            AssertHelper.checkThrowableQuiet(e);
        }
    }

    @Override // android.app.Activity
    public boolean isDestroyed() {
        return this.destroyed;
    }

    @Override // androidx.fragment.app.FragmentActivity, androidx.activity.ComponentActivity, androidx.core.app.ComponentActivity, android.app.Activity
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        RuntimeException t = null;
        // From API 26 on, every onCreate failure is reported loudly; below it, only the known
        // parcel-unmarshalling failures are logged quietly.
        boolean critical = Build.VERSION.SDK_INT >= 26;
        try {
            super.onCreate(savedInstanceState);
        } catch (IllegalArgumentException e) {
            t = e;
            StackTraceElement[] stack = e.getStackTrace();
            if (!critical && (stack.length <= 0 || !stack[0].toString().contains("nativeAppendFrom"))) {
                critical = true;
            }
        } catch (NullPointerException e) {
            t = e;
            String msg = e.getMessage();
            if (!critical && (msg == null || !msg.contains("Parcel.dataSize()"))) {
                critical = true;
            }
        } catch (RuntimeException e) {
            t = e;
            String msg2 = e.getMessage();
            if (!critical && (msg2 == null || !msg2.contains("Unmarshalling unknown type code"))) {
                critical = true;
            }
        }
        // Any failure in super.onCreate ends the activity with a toast, since its state is
        // unusable.
        if (t != null) {
            ActivityHelper.markActivityCalled(this);
            if (critical) {
                AssertHelper.checkThrowableReported(t);
            } else {
                AssertHelper.checkThrowableQuiet(t);
            }
            BaseApplication.showToast(R.string.activity_launch_error);
            finish();
            return;
        }
        // Must run after super.onCreate succeeds and before the intent check, which reads the
        // application package name.
        BaseApplication.initialize(this);
        if (!isIntentSafe()) {
            AssertHelper.checkWithObject("security check failed");
            finish();
            return;
        }
        View decor = getWindow().getDecorView();
        if (AssertHelper.checkReportedWithDetail(decor instanceof ViewGroup, decor == null ? "null" : decor.getClass().getName())) {
            ViewGroup vg = (ViewGroup) decor;
            // A 1x1 invisible view whose onDraw shows the window has drawn; pending tasks then run
            // 50 ms later, only while the fragment state is not saved.
            View placeholder = new View(this) {
                private void redraw() {
                    SecureActivity.this.redrawPending = false;
                    SecureActivity.this.runPendingTasks();
                }

                @Override // android.view.View
                protected void onDraw(Canvas canvas) {
                    SecureActivity.this.drawing = true;
                    if (!SecureActivity.this.redrawPending && !SecureActivity.this.pendingTasks.isEmpty() && !SecureActivity.this.getSupportFragmentManager().isStateSaved()) {
                        SecureActivity.this.redrawPending = true;
                        BaseApplication.mainHandler.postDelayed(new Runnable() {
                            @Override // java.lang.Runnable
                            public final void run() {
                                redraw();
                            }
                        }, 50L);
                    }
                }

                @Override // android.view.View
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    setMeasuredDimension(View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY));
                }
            };
            vg.addView(placeholder);
            this.placeholderView = placeholder;
        }
    }

    /**
     * With no uriChecker everything passes. Calls from this package are accepted. Otherwise the
     * data URI, the single EXTRA_STREAM and every URI in an EXTRA_STREAM list must all be checked.
     */
    private boolean isIntentSafe() {
        if (uriChecker == null) {
            return true;
        }
        if (isSecurityCheckDisabled()) {
            checkExported();
            return true;
        } else if (BaseApplication.getInstance().getPackageName().equals(getCallingPackage())) {
            return true;
        } else if (uriChecker.isUnsafe(getIntent().getData())) {
            return false;
        } else {
            Uri streamUri = null;
            // A malformed or wrongly typed extra is logged and treated as absent, not as a crash.
            try {
                streamUri = (Uri) getIntent().getParcelableExtra("android.intent.extra.STREAM");
            } catch (Throwable e) {
                AssertHelper.logWarning(e);
            }
            if (uriChecker.isUnsafe(streamUri)) {
                return false;
            }
            List<Uri> streamUris = null;
            try {
                streamUris = getIntent().getParcelableArrayListExtra("android.intent.extra.STREAM");
            } catch (Throwable e) {
                AssertHelper.logWarning(e);
            }
            if (streamUris != null) {
                for (Uri uri : streamUris) {
                    if (uriChecker.isUnsafe(uri)) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    @Override // android.app.Activity
    protected void onDestroy() {
        try {
            super.onDestroy();
        } catch (Throwable th) {
            AssertHelper.checkThrowableQuiet(th);
            ActivityHelper.markActivityCalled(this);
        }
        // Set even if super.onDestroy throws, so isDestroyed() still reports true.
        this.destroyed = true;
    }

    @Override // android.app.Activity
    protected void onResume() {
        super.onResume();
        // Forces a new draw on each resume so that tasks queued while paused get scheduled.
        this.placeholderView.postInvalidate();
    }

    @Override // androidx.fragment.app.FragmentActivity, android.app.Activity
    protected void onStart() {
        super.onStart();
    }

    @Override // androidx.fragment.app.FragmentActivity, android.app.Activity
    protected void onStop() {
        super.onStop();
    }

    @Override // androidx.appcompat.app.AppCompatActivity
    public void setSupportActionBar(@Nullable Toolbar toolbar) {
        try {
            super.setSupportActionBar(toolbar);
        } catch (Throwable t) {
            // The decor action bar conflict is ignored; every other failure is reported.
            if (t.getMessage() == null || !t.getMessage().contains("This Activity already has an action bar supplied by the window decor.")) {
                AssertHelper.checkThrowableReported(t);
            }
        }
    }

    protected boolean isSecurityCheckDisabled() {
        return false;
    }

    private void runPendingTasks() {
        for (Runnable task : this.pendingTasks) {
            task.run();
        }
        this.pendingTasks.clear();
    }

    /** Keeps the activity's screens out of screenshots and recents, unless capture is allowed. */
    public static void applySecureFlags(Activity activity) {
        if (!FeatureFlags.allowScreenCapture) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}

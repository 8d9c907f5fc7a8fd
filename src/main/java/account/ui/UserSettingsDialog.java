/*
 * Shows and edits the signed-in user's account settings: display name, avatar, and the email and
 * phone aliases, with actions to add, verify or remove aliases, change the password and sync the
 * account. The constructor inflates the content, wires listeners, renders the current profile once
 * through updateProfileView, registers for connect events and submits the credentials it was
 * given. updateProfileView rebuilds every alias row from the locally held profile. It runs again
 * on profileChanged events (posted to the main thread), from onClosed after server calls succeed,
 * and after refreshProfile when the dialog becomes ready. Child dialogs are kept in currentDialog
 * so dismissing this one also closes the open child.
 */
package account.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.fenlerel.android.BaseApplication;
import com.fenlerel.connect.client.R;
import com.fenlerel.connect.client.connect.ConnectEvent;
import com.fenlerel.connect.client.connect.ConnectManager;
import com.fenlerel.connect.client.connect.ProfilePhotoHelper;
import com.fenlerel.connect.client.utils.EditTextField;
import com.fenlerel.connect.client.utils.LoadingDialogWrapper;
import com.fenlerel.connect.client.utils.NetworkActionHelper;
import com.fenlerel.connect.client.utils.ResourceIdUtils;
import com.fenlerel.connect.common.beans.Alias;
import com.fenlerel.connect.common.beans.UserProfile;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;

import api.result.ApiCall;
import api.result.ApiResult;
import api.result.ResultListener;

import app.utils.ViewUtils;

import login.LoginHandler;
import login.DoneCallback;

import java.util.ArrayList;
import java.util.List;

import util.AppUtils;
import app.device2.DensityUtils;

public class UserSettingsDialog extends DefaultSignUpDialog implements ConnectManager.ConnectEventListener {
    private TextInputEditText nameInput;
    private TextView changeNameLink;
    private ImageView profileImage;
    private TextView primaryPhoneText;
    private TextView userEmailText;
    private TextView profileInfoText;
    private View syncButton;
    /**
     * Written from outside through setNeedsRefresh and read in onReady; onReady sets it back to
     * true after every check, so a false value suppresses only one refresh.
     */
    private volatile boolean needsRefresh = true;
    /**
     * Set once and not cleared by updateProfileView, so only the first rebuild adds the row to the
     * primary container; that container is never emptied, and this keeps the row from being added
     * twice.
     */
    private boolean phoneAliasShown = false;
    /**
     * Reset at the start of each rebuild, so the T view appears on at most one email row.
     */
    private boolean extraEmailShown = false;
    /**
     * Last confirmed name: Cancel restores it, and updateUserName skips the server call when the
     * new text equals it.
     */
    private String userName = "";

    private String accountId;
    /**
     * defaultBackground is the avatar's normal background; focusedBackground is created lazily on
     * the first focus change and then reused.
     */
    private Drawable defaultBackground, focusedBackground;

    /**
     * Most recently opened child dialog, dismissed together with this dialog.
     */
    private Dialog currentDialog;

    public UserSettingsDialog(ConnectManager connectClient, String accountId, String email, String phone, LoginHandler.TokenListener onSuccess) {
        super(connectClient, "DialogUserSettings", R.string.account_settings_title, false, null);

        System.currentTimeMillis();

        this.accountId = accountId;

        LayoutInflater inflater = LayoutInflater.from(getContext());

        inflater.inflate(R.layout.user_settings_content, getContainer());

        setToolbarMenu(R.menu.account_settings, new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // closeDialog does not dismiss directly: it installs a login listener that
                // dismisses once a token arrives. Returning true marks the item as handled.
                if (item.getItemId() == R.id.s0) {
                    closeDialog();

                    return true;
                }

                return false;
            }
        });

        syncButton = findViewById(R.id.A);
        syncButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The action runs only while a network connection exists; the button stays
                        // disabled until the callback in syncAccount enables it again.
                        NetworkActionHelper.executeIfConnected(getActivity(), new NetworkActionHelper.NetworkAction() {
                            @Override
                            public void execute() throws Throwable {
                                syncButton.setEnabled(false);
                                syncAccount();
                            }
                        });
                    }
        });

        changeNameLink = findViewById(R.id.f);
        // OR-ing in the flag keeps the existing paint flags and adds an underline.
        changeNameLink.setPaintFlags(changeNameLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        nameInput = findViewById(R.id.x);

        // The field starts non-focusable; a touch makes it focusable, and the focus request is
        // posted so it runs after this touch event. Returning false lets the EditText handle the
        // touch itself.
        nameInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                nameInput.setFocusable(true);
                nameInput.setFocusableInTouchMode(true);

                nameInput.post(new Runnable() {
                    @Override
                    public void run() {
                        nameInput.requestFocus();
                    }
                });

                return false;
            }
        });

        nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // While the field has focus the toolbar shows Save and Cancel actions. Save
                // ignores an empty name; Cancel puts userName back. Losing focus makes the field
                // non-focusable again, so the next touch repeats the sequence.
                if (hasFocus) {
                    setNavigation(R.string.edit_name_title, R.string.n, R.string.s0, new Runnable() {
                        @Override
                        public void run() {
                            String name = nameInput.getText().toString();
                            if (!TextUtils.isEmpty(name)) {
                                updateUserName(name);
                                profileInfoText.setText(name);
                                nameInput.clearFocus();
                            }
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            nameInput.setText(userName);
                            nameInput.clearFocus();
                        }
                    });
                } else {
                    nameInput.setFocusable(false);
                    handleBackRequest();
                }
            }
        });

        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only shows an error; onNavigateBack is what blocks leaving while the name is
                // empty.
                if (TextUtils.isEmpty(s)) {
                    nameInput.setError(getContext().getString(R.string.empty_name_error));
                } else {
                    nameInput.setError(null);
                }

            }
        });

        profileImage = findViewById(R.id.E0);
        profileImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        primaryPhoneText = findViewById(R.id.C0);

        updateProfileView();
        getConnectClient().addEventListener(this);

        // Entered signup data is kept only while its code is still valid; otherwise it is cleared
        // so child dialogs start empty.
        if (!SignUpDialog.isCodeValid()) {
            SignUpDialog.clearEnteredData();
        }

        Drawable phoneLink = AppUtils.getDrawable(getContext(), R.drawable.c);

        TextView phoneText = findViewById(R.id.b);

        // Below API 17 there is no layout direction, so left-to-right is assumed. The icon sits on
        // the left in LTR and on the right in RTL.
        boolean ltr = Build.VERSION.SDK_INT < 17 || phoneText.getLayoutDirection() == View.LAYOUT_DIRECTION_LTR;

        phoneText.setCompoundDrawablesWithIntrinsicBounds(ltr ? phoneLink : null, null, ltr ? null : phoneLink, null);

        // Views a and b are also the add-email and add-phone buttons that the populate methods
        // show or hide.
        phoneText = findViewById(R.id.a);
        phoneText.setCompoundDrawablesWithIntrinsicBounds(ltr ? phoneLink : null, null, ltr ? null : phoneLink, null);

        submitCredentials(email, phone, onSuccess);

        userEmailText = findViewById(R.id.z);
        userEmailText.setText(BaseApplication.getInstance().getBuildFlavor());

        profileInfoText = findViewById(R.id.D0);
        profileInfoText.setText(BaseApplication.getDataStore().getUserId());
    }

    /**
     * The second flag comes from the callback's dontShowErrors. Success re-renders the profile;
     * errors are reported only when that flag is false.
     */
    private void onEmailChangeResult(ApiException e, boolean pending) {
        ApiErrorCode error = ApiResult.errorCodeOf(e);
        if (error == null) {
            onClosed();
        } else if (!pending) {
            handleApiError(error);
        }
    }

    /**
     * Also handles verification-email results. identityAlreadyValidated gets its own message even
     * when pending is true; other errors are reported only when it is false.
     */
    private void onPhoneChangeResult(ApiErrorCode error, boolean pending) {
        if (error == null) {
            Toast.makeText(getContext(), R.string.request_sent_message, Toast.LENGTH_LONG).show();
        } else if (error == ApiErrorCode.identityAlreadyValidated) {
            showErrorResource(R.string.S0);
        } else if (!pending) {
            handleApiError(error);
        }
    }

    private void closeDialog() {
        LoginHandler.TokenListener onSuccess = token -> dismiss();

        getConnectClient().setLoginListener(onSuccess);
    }

    private void showChangeEmailDialog() {
        Dialog listDialog = new AddEmailDialog(getConnectClient(), this, accountId);
        currentDialog = listDialog;
        AppUtils.showDialog(listDialog);
    }

    /**
     * Returns the dialog so onAttachedToWindow can chain openVerificationDialog onto it.
     */
    private AddPhoneNumberDialog showPhoneDialog() {
        AddPhoneNumberDialog dialog = new AddPhoneNumberDialog(getConnectClient(), this, accountId);
        currentDialog = dialog;
        AppUtils.showDialog(dialog);

        return dialog;
    }

    private void confirmRemoveAlias(boolean primary, String alias) {
        UserSettingsDialog parent = this;
        Context context = getContext();
        String message = context.getString(R.string.remove_alias_message, alias);
        // OK goes through changeEmailAfterConfirm to changeEmail, which sends the alias together
        // with the primary flag through signUp.
        Runnable onOK = () -> parent.changeEmailAfterConfirm(primary, alias);
        ToolbarDialog.showMessageDialog(context, 0, message, R.string.U0, onOK, R.string.cancel);
    }

    /**
     * Fetches the profile from the server. On success it stores the profile through updateProfile,
     * whose completion callback re-renders the view through onClosed. Errors are dropped without a
     * message.
     */
    private void refreshProfile() {
        ConnectManager client = getConnectClient();
        client.getUserProfile(new ResultListener<UserProfile>() {
            @Override
            public void onResult(ApiResult<UserProfile> result) {
                if (result.getError() == null) {
                    client.updateProfile(result.getValue(), UserSettingsDialog.this::onClosed);
                }
            }

            @Override
            public boolean isDone() {
                return false;
            }
        });
    }

    private void sendVerificationEmail(String address) {
        UserSettingsDialog parent = this;
        // The result goes through onEmailVerificationResult to the same handling as phone changes.
        getConnectClient().resendValidation(address,
                (error, dontShowErrors) -> parent.onEmailVerificationResult(error, dontShowErrors), 3);
    }

    /**
     * Only aliases of type "email" are shown here. Removable ones become rows in extraEmails,
     * which is emptied first so a rebuild does not duplicate them. Non-removable ones go to the
     * primary container, and only the first of them is added.
     */
    private void populateEmailAliases(List<Alias> aliases) {
        List<Alias> emails = new ArrayList<>();

        for (Alias a : aliases) {
            if (a.getType().equals("email")) {
                emails.add(a);
            }
        }

        LinearLayout primaryEmails = findViewById(R.id.N);
        LinearLayout extraEmails = findViewById(R.id.v);
        extraEmails.removeAllViews();

        LayoutInflater inflater = getLayoutInflater();

        for (Alias a : emails) {
            if (a.isRemovable()) {
                View v = inflater.inflate(R.layout.email_alias_row, null);
                EditTextField editText = v.findViewById(R.id.u);
                // The row only shows the address: Done just leaves the field.
                editText.setListener(text -> editText.clearFocus());

                extraEmails.addView(v);

                String value = a.getAlias();
                editText.setText(value);

                // Unverified rows show a resend button, the B0 view and a status text that tells
                // noButCanLogin apart from waiting; verified rows show the s view instead.
                Alias.Verified verified = a.getStatus();
                if (verified != Alias.Verified.yes) {
                    View resendEmailButton = v.findViewById(R.id.G0);
                    UserSettingsDialog parent = this;
                    resendEmailButton.setOnClickListener(view -> parent.onVerifyEmailClicked(value, view));

                    TextView statusText = v.findViewById(R.id.A0);
                    statusText.setText(verified == Alias.Verified.noButCanLogin ? R.string.alias_not_verified : R.string.waiting_for_verification);

                    ViewUtils.showView(resendEmailButton);
                    ViewUtils.showView(v.findViewById(R.id.B0));
                    ViewUtils.showView(statusText);
                } else {
                    ViewUtils.showView(v.findViewById(R.id.s));
                }

                // The count covers aliases of every type. For example, one removable email plus
                // one phone gives size 2, so the email gets a remove control; a sole alias is
                // shown in the fixed color.
                if (aliases.size() == 1 || !a.isRemovable()) {
                    editText.setTextColor(getContext().getResources().getColor(R.color.d));
                } else {
                    setRemovableAlias(true, v, value);
                }

                editText.clearFocus();

                // With three or more emails, the first removable row also shows the T view.
                if (emails.size() > 2 && !extraEmailShown) {
                    ViewUtils.showView(v.findViewById(R.id.T));
                    extraEmailShown = true;
                }
            } else if (!phoneAliasShown) {
                phoneAliasShown = true;
                LinearLayout firstPhoneContainer = primaryEmails;

                View v = inflater.inflate(R.layout.m, null);
                TextInputEditText editText = v.findViewById(R.id.u);
                firstPhoneContainer.addView(v);

                String value = a.getAlias();

                primaryPhoneText.setText(a.getAlias());
                editText.setText(value);
            }
        }

        View addEmailButton = findViewById(R.id.a);
        // Adding is offered only below three emails: with two it shows, with three it hides.
        if (emails.size() < 3) {
            ViewUtils.showView(addEmailButton);
            UserSettingsDialog parent = this;
            addEmailButton.setOnClickListener(view -> parent.onAddEmailClicked(view));
        } else {
            ViewUtils.hideView(addEmailButton);
        }
    }

    private void onAddPhoneClicked() {
        SignUpDialog.clearEnteredData();
        showPhoneDialog();
    }

    /**
     * Rebuilds one row per "phone" alias in the E container after emptying it, each with a remove
     * icon resolved from the theme.
     */
    private void populatePhoneAliases(List<Alias> aliases) {
        List<Alias> extraPhones = new ArrayList<>();

        for (Alias a : aliases) {
            if (a.getType().equals("phone")) {
                extraPhones.add(a);
            }
        }

        LinearLayout extraPhonesContainer = findViewById(R.id.E);
        extraPhonesContainer.removeAllViews();

        LayoutInflater inflater = getLayoutInflater();

        for (Alias a : extraPhones) {
            View v = inflater.inflate(R.layout.phone_alias_row, null);
            TextInputEditText editText = v.findViewById(R.id.I);


            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = getContext().getTheme();
            // The theme attribute resolves to a drawable resource id, which is then loaded as the
            // remove icon.
            theme.resolveAttribute(R.attr.h, typedValue, true);

            Drawable removeLink = AppUtils.getDrawable(getContext(), typedValue.resourceId);

            editText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, removeLink, null);

            extraPhonesContainer.addView(v);

            // left-to-right mark keeps the number readable in RTL layouts
            String value = "\u200e" + a.getAlias();
            editText.setText(value);

            // Same rule as for emails: a lone alias, or one that cannot be removed, gets the fixed
            // color and no remove handling.
            if (aliases.size() == 1 || !a.isRemovable()) {
                editText.setTextColor(getContext().getResources().getColor(R.color.d));
            } else {
                UserSettingsDialog parent = this;
                editText.setOnTouchListener((view, event) -> parent.onPhoneDrawableTouch(editText, a.getAlias(), view, event));
            }

            editText.clearFocus();
        }

        View addPhoneButton = findViewById(R.id.b);
        // Needs fewer than two phones and phone sign-up enabled on the host. When the button is
        // hidden and there are no phones, the container is hidden as well.
        if (extraPhones.size() < 2 && getConnectClient().getHost().isPhoneSignUpEnabled()) {
            ViewUtils.showView(addPhoneButton);
            UserSettingsDialog parent = this;
            addPhoneButton.setOnClickListener(view -> parent.onAddPhoneButtonClicked(view));
        } else {
            ViewUtils.hideView(addPhoneButton);

            if (extraPhones.isEmpty()) {
                ViewUtils.hideView(extraPhonesContainer);
            }
        }
    }

    /**
     * The update runs behind a loading dialog. On success the new profile is stored first, and the
     * name field and userName change only after that store completes. On failure a message is
     * shown only for non-cached results: a generic retry text when there is no error code,
     * otherwise handleApiError.
     */
    private void saveDisplayName(String name) {

        ApiCall<UserProfile> call = getConnectClient().getUser().updateName(name);

        ApiCall<UserProfile> withLoading = LoadingDialogWrapper.withLoadingDialog(getContext(), call);

        withLoading.enqueue(new ResultListener<UserProfile>() {
            private void applyName(String name) {
                userName = name;
                nameInput.setText(name);
            }

            @Override
            public void onResult(ApiResult<UserProfile> profileResult) {
                if (profileResult.isSuccess() && profileResult.getValue() != null) {
                    getConnectClient().updateProfile(profileResult.getValue(), () -> {
                        applyName(name);
                    });
                } else if (!profileResult.isCached()) {
                    ApiErrorCode error = profileResult.getErrorCode();
                    if (error == null) {
                        showErrorResource(R.string.try_again_message);
                    } else {
                        handleApiError(error);
                    }
                }
            }

            @Override
            public boolean isDone() {
                return true;
            }
        });
    }

    /**
     * The result is handled by onEmailChangeResult, and accountId selects the account.
     */
    private void changeEmail(boolean primary, String newEmail) {
        UserSettingsDialog parent = this;

        getConnectClient().signUp(primary, newEmail, (error, dontShowErrors) -> parent.onEmailChangeResult(error, dontShowErrors), accountId);
    }

    /**
     * Shows the l icon with the themed cross drawable; a click asks for confirmation before
     * anything is sent.
     */
    private void setRemovableAlias(boolean primary, View v, String value) {
        ImageView removeLink = v.findViewById(R.id.l);

        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getContext().getTheme();
        theme.resolveAttribute(R.attr.h, typedValue, true);

        Drawable crossDrawable = AppUtils.getDrawable(getContext(), typedValue.resourceId);

        removeLink.setImageDrawable(crossDrawable);

        UserSettingsDialog parent = this;
        removeLink.setOnClickListener(view -> parent.onRemoveAliasClicked(primary, value, view));
        ViewUtils.showView(removeLink);
    }

    private void onVerifyEmailClicked(String value, View view) {
        sendVerificationEmail(value);
    }

    private void onAddEmailClicked(View view) {
        showChangeEmailDialog();
    }

    /**
     * Hit-tests the drawable at index 2 of the compound drawables. With width 600, right padding
     * 20 and an icon 48 wide, touches at x > 532 count. Every event in that zone is consumed so
     * the field does not handle it, and confirmation opens only on ACTION_UP; touches elsewhere
     * pass through.
     */
    private boolean onPhoneDrawableTouch(TextInputEditText editText, String value, View view, MotionEvent event) {
        if (editText.getCompoundDrawables()[2] == null) {
            return false;
        }

        boolean onDrawableRemove = event.getX() > editText.getWidth() - editText.getPaddingRight() -
                editText.getCompoundDrawables()[2].getIntrinsicWidth();

        if (onDrawableRemove) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                confirmRemoveAlias(false, value);
            }

            return true;
        }

        return false;
    }

    private void onAddPhoneButtonClicked(View view) {
        onAddPhoneClicked();
    }

    private void onRemoveAliasClicked(boolean primary, String value, View view) {
        confirmRemoveAlias(primary, value);
    }

    private void changeEmailAfterConfirm(boolean primary, String alias) {
        changeEmail(primary, alias);
    }

    private void onEmailVerificationResult(ApiException e, boolean dontShowErrors) {
        onPhoneChangeResult(ApiResult.errorCodeOf(e), dontShowErrors);
    }

    /**
     * Unchanged names skip the request; otherwise it is sent only while a network connection
     * exists.
     */
    private void updateUserName(String name) {
        if (userName.equals(name)) {
            return;
        }

        NetworkActionHelper.executeIfConnected(getActivity(), new NetworkActionHelper.NetworkAction() {
            @Override
            public void execute() throws Throwable {
                saveDisplayName(name);
            }
        });

    }

    private void showChangePasswordDialog() {
        Dialog changePasswordDialog = new ChangePasswordDialog(getConnectClient());
        currentDialog = changePasswordDialog;
        AppUtils.showDialog(changePasswordDialog);
    }

    private void changeProfileImage() {
        getConnectClient().getConnectHandler().showDialog(ProfilePhotoHelper.ImageTarget.PROFILE_IMAGE, 0L, false);
    }

    private void syncAccount() {
        // Starts a login on the MYACCOUNT page. When it finishes, the sync button is enabled again
        // and the host is told the state changed.
        BaseApplication.getDataStore().startLogin(BaseApplication.getInstance().requireActivity(), LoginHandler.LoginPage.MYACCOUNT, new DoneCallback() {
            @Override
            public void onDone() {
                syncButton.setEnabled(true);
                getConnectClient().getHost().onStateChanged();
            }
        });
    }

    /**
     * Passing false skips the server refresh in the next onReady only.
     */
    void setNeedsRefresh(boolean refresh) {
        needsRefresh = refresh;
    }

    /**
     * Touches views, so callers on other threads post it to the main handler as onEvent does. It
     * reads only the locally held profile and makes no server call.
     */
    protected void updateProfileView() {

        UserProfile userProfile = getConnectClient().getUser().currentProfile();

        userName = userProfile.getName();
        nameInput.setText(userName);

        List<Alias> aliases = userProfile.getAliases();

        // Cleared before repopulating so the T view can be placed again on this rebuild.
        extraEmailShown = false;
        populateEmailAliases(aliases);
        populatePhoneAliases(aliases);

        profileImage.setImageDrawable(getConnectClient().getConnectHandler().getAvatarDrawable(R.attr.e));

        // A plain color background is swapped for a CircleDrawable of the same color to make it
        // round. Later calls find that drawable and keep it as the default.
        Drawable background = profileImage.getBackground();
        if (background instanceof ColorDrawable) {
            defaultBackground = new CircleDrawable(((ColorDrawable) background).getColor());
            profileImage.setBackgroundDrawable(defaultBackground);
        } else {
            defaultBackground = background;
        }

        // Non-custom profiles get name editing and avatar changes turned off; custom profiles get
        // the avatar, focus and change-name link handlers.
        if (!getConnectClient().getUser().currentProfile().isCustomProfile()) {
            changeNameLink.setVisibility(View.GONE);
            changeNameLink.setEnabled(false);
            nameInput.setEnabled(false);
            profileImage.setOnClickListener(null);
            profileImage.setFocusable(false);
        } else {
            changeNameLink.setEnabled(true);

            nameInput.setEnabled(true);
            int color = getContext().getResources().getColor(R.color.d);
            nameInput.setTextColor(color);

            profileImage.setFocusable(true);
            profileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeProfileImage();
                }
            });

            changeNameLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showChangePasswordDialog();
                }
            });

            profileImage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    // Created once from the theme's i color, then reused on later focus changes.
                    if (focusedBackground == null) {
                        final int color = ResourceIdUtils.resolveColor(getContext(), R.attr.i);
                        focusedBackground = new CircleDrawable(color);
                    }

                    if (hasFocus) {
                        profileImage.setBackgroundDrawable(focusedBackground);
                    } else {
                        profileImage.setBackgroundDrawable(defaultBackground);
                    }
                }
            });
        }
    }

    /**
     * Events may arrive on any thread, so the re-render is posted to the main thread.
     */
    @AnyThread
    @Override
    public void onEvent(@NonNull ConnectEvent event) {
        if (event.getType() == ConnectEvent.EventType.profileChanged) {
            BaseApplication.mainHandler.post(UserSettingsDialog.this::updateProfileView);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.t;
    }

    @Override
    public void onReady() {
        super.onReady();

        // Refreshes only when the dialog is visible and the refresh was not suppressed; the flag
        // is reset afterwards so suppression lasts one call.
        if (needsRefresh && isShowing()) {
            BaseApplication.mainHandler.post(() -> refreshProfile());
        }

        needsRefresh = true;
    }

    @Override
    protected void onNavigateBack() {
        // Back navigation is ignored while the name field is empty.
        String name = nameInput.getText().toString();
        if (!TextUtils.isEmpty(name)) {
            super.onNavigateBack();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // A valid code with verification type 3 reopens the phone dialog straight in verification.
        // Otherwise a pending friend invite opens the phone dialog if a phone was entered, else
        // the email dialog.
        if (SignUpDialog.isCodeValid() &&
                SignUpDialog.getVerificationType() == 3) {
            showPhoneDialog().openVerificationDialog();
        } else if (!TextUtils.isEmpty(SignUpDialog.getFriendInviteId())) {
            if (!TextUtils.isEmpty(SignUpDialog.getEnteredPhone())) {
                showPhoneDialog();
            } else {
                showChangeEmailDialog();
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only a child that is still showing is dismissed and forgotten.
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
            currentDialog = null;
        }

        getConnectClient().removeSyncListener(this);
    }

    @Override
    public void onClosed() {
        updateProfileView();
    }

    /**
     * Fills its bounds with an anti-aliased oval of one color. Alpha and color filters are
     * ignored, and the padding reported is 2 dp on each side.
     */
    private class CircleDrawable extends Drawable {
        private int color;

        public CircleDrawable(int color) {
            this.color = color;
        }

        @Override
        public void draw(Canvas canvas) {
            // A new Paint is built on every draw from the stored color.
            Paint p = new Paint();
            p.setColor(color);
            p.setAntiAlias(true);
            RectF rect = new RectF(getBounds());
            canvas.drawOval(rect, p);
        }

        @Override
        public void setAlpha(int i) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.UNKNOWN;
        }

        @Override
        public boolean getPadding(Rect padding) {
            // Returning true tells the view to inset its content by this padding.
            int dp2 = DensityUtils.dpToPx(2.0F);
            if (padding != null) {
                padding.set(dp2, dp2, dp2, dp2);
            }

            return true;
        }
    }
}

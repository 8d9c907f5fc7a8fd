/*
 * Supplies the avatar and cover drawables for the current user and runs the flow that changes or
 * clears a profile or group picture. showDialog records the target and group id, then offers pick,
 * take-photo and clear actions. Pick and take-photo launch activities through the ConnectManager's
 * activity, which must pass results to onActivityResult. That method starts a 400×400 crop into a
 * temp file. When the crop returns, it decodes the file and uploads it as base64 JPEG. photoUri,
 * cropFile, groupId and imageTarget carry state between these steps.
 */
package com.fenlerel.connect.client.connect;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import api.result.ApiResult;
import api.result.ResultListener;
import app.debug.DebugFlag;
import app.promo.PermissionCallbackAdapter;
import app.promo.PromoCallback;
import app.utils.AssertHelper;
import app.utils.ViewUtils;
import com.fenlerel.android.AppPermissions;
import com.fenlerel.android.BaseApplication;
import com.fenlerel.connect.client.R;
import com.fenlerel.connect.client.utils.BitmapCache;
import android.graphics.drawable.BitmapDrawable;
import com.fenlerel.connect.client.utils.CircleBitmapDrawable;
import com.fenlerel.connect.client.utils.DrawableWrapper;
import com.fenlerel.connect.client.utils.Logger;
import com.fenlerel.connect.client.utils.ResourceIdUtils;
import com.fenlerel.connect.common.beans.GroupProfile;
import com.fenlerel.connect.common.beans.UserProfile;
import com.fenlerel.connect.common.io.ApiException;
import com.fenlerel.libfilemng.imagecropper.ImageCropper;
import login.ResultCallback;
import com.fenlerel.connect.client.utils.NetworkActionHelper;
import util.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

public class ProfilePhotoHelper {
    static {
        new Point(400, 400);
    }

    /**
     * Chooses where uploadImage sends the cropped picture.
     */
    public enum ImageTarget {
        GROUP_IMAGE,
        PROFILE_IMAGE
    }

    private final ConnectManager connectManager;
    /**
     * The location the camera is told to write to. It is used when the capture result comes back
     * without a data URI, and it is the only field kept by saveState.
     */
    private Uri photoUri;
    /**
     * The temp file the cropper writes into. A new one is created for each crop, read when the
     * crop succeeds, and deleted after a successful upload.
     */
    private File cropFile;
    /**
     * A value of 0 means the user's own picture in clearImage and in the clear-button rule of
     * showDialog. A positive value also shows the group title in the dialog.
     */
    private long groupId;
    private ImageTarget imageTarget;

    public ProfilePhotoHelper(ConnectManager connectManager) {
        super();
        this.connectManager = connectManager;
    }

    /**
     * Drawables keyed by resolved resource id. An id that fails to load is not cached, so it is
     * retried on the next request and yields null until then.
     */
    private Map<Integer, Drawable> drawableCache = new HashMap<>();

    private Drawable loadDrawable(int iconId) {
        Drawable drawable = drawableCache.get(iconId);
        if (drawable == null) {
            try {
                drawable = AppUtils.getDrawable(iconId);
                drawableCache.put(iconId, drawable);
            } catch (Resources.NotFoundException e) {
                // A missing resource is printed only when the debug flag is on, and the method
                // then returns null.
                if (DebugFlag.CONNECT_UI_LOGS.enabled)
                    e.printStackTrace();
            }
        }
        return drawable;
    }

    public Context getContext() {
        // This can be null, and getCoverDrawable checks for that before using it.
        return getConnect().getActivity();
    }

    /*
     * The isGroup flag is currently ignored.
     */
    public Drawable getCoverDrawable(boolean isGroup) {
        // Without an activity this returns null. Otherwise the default cover is returned at once.
        if (getContext() == null)
            return null;
        Drawable drawable = AppUtils.getDrawable(getContext(), R.drawable.profile_cover);
        if (getConnectUser() == null) {
            // not logged in
            return drawable;
        }
        String key = getConnectUser().currentProfile().getProfileCoverPic();
        if (key != null && !key.isEmpty()) {
            // When the profile has a cover key, the wrapper is returned right away and swaps in
            // the loaded bitmap when BitmapCache delivers it. On error it keeps the default cover.
            final DrawableWrapper wrapper = new DrawableWrapper(drawable);
            BitmapCache.loadBitmap(key, new BitmapCache.BitmapLoadListener() {
                @Override
                public void onBitmap(Bitmap bitmap) {
                    wrapper.setDrawable(new BitmapDrawable(bitmap));
                }

                @Override
                public void onError(Exception e) {

                }
            });
            return wrapper;
        } else {
            return drawable;
        }
    }

    public Drawable getAvatarDrawable(int id) {
        try {
            // The id is resolved and then loaded through the cache as the fallback image. If any
            // throwable occurs along the way, the method returns null.
            id = ResourceIdUtils.resolveResourceId(getContext(), id);
            Drawable drawable = loadDrawable(id);
            if (getConnectUser() == null) {
                // not logged in
                return drawable;
            }
            String key = getConnectUser().currentProfile().getProfilePic();
            if (key != null && !key.isEmpty()) {
                // Works like the cover: the fallback shows until the profile picture loads, then a
                // CircleBitmapDrawable built from the bitmap and the fallback takes its place.
                final DrawableWrapper wrapper = new DrawableWrapper(drawable);
                BitmapCache.loadBitmap(key, new BitmapCache.BitmapLoadListener() {
                    @Override
                    public void onBitmap(Bitmap bitmap) {
                        // A null bitmap is reported and the fallback stays visible.
                        if (AssertHelper.assertFalse(bitmap == null))
                            return;
                        wrapper.setDrawable(new CircleBitmapDrawable(bitmap, drawable));
                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });
                return wrapper;
            } else {
                return drawable;
            }
        } catch (Throwable e) {
            if (DebugFlag.CONNECT_UI_LOGS.enabled)
                e.printStackTrace();
            return null;
        }
    }

    public ConnectUser getConnectUser() {
        return getConnect().getUser();
    }

    public ConnectManager getConnect() {
        return connectManager;
    }

    public void saveState(Bundle outState) {
        if (photoUri != null) {
            // Stored under the same key that restoreState reads back.
            outState.putParcelable("photoUri", photoUri);
        }
    }

    public void restoreState(Bundle state) {
        // A missing bundle or key leaves photoUri as it was.
        if (state != null && state.getParcelable("photoUri") != null)
            photoUri = state.getParcelable("photoUri");
    }

    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        try {
            // 6709 is the crop request; 5234 is its error result
            if (requestCode == 6709 && resultCode == Activity.RESULT_OK) {
                // Crop succeeded: the temp file is decoded and uploaded to the target chosen in
                // showDialog. If decoding fails, decodeStream gives null, and uploadImage ignores
                // a null image.
                uploadImage(BitmapFactory.decodeStream(new FileInputStream(cropFile)), imageTarget);
            } else if (requestCode == 6709 && resultCode == 5234) {
                Toast.makeText(getContext(), R.string.R, Toast.LENGTH_SHORT).show();
            }
            // Picker or camera result: the URI in the returned intent is preferred. For the camera
            // only, photoUri is the fallback, because the capture was given that output location.
            if (resultCode == Activity.RESULT_OK
                    && (requestCode == CHOOSE_IMAGE_FOR_CONTACT_PHOTO
                    || requestCode == TAKE_PHOTO_FOR_CONTACT_PHOTO)) {

                Uri uri = null;
                if (data != null) {
                    uri = data.getData();
                }
                if (uri == null && requestCode == TAKE_PHOTO_FOR_CONTACT_PHOTO) {
                    uri = photoUri;
                }
                if (uri == null) {
                    Logger.log("error taking photo");
                    return;
                }
                // A fresh temp PNG in the app files directory receives the crop, and the crop's
                // result is handled by the first branch above.
                cropFile = File.createTempFile("UserPhoto", ".png", BaseApplication.getInstance().getFilesDir());
                ImageCropper.of(uri, cropFile)
                        .build()
                        .setOutputSize(400, 400)
                        .start(getConnect().getActivity());
            }
        } catch (Throwable e) {
            // Any failure here, such as a missing crop file or a temp-file error, is only logged.
            Logger.log("error handling on activity result for photo chooser", e);
        }
    }


    public void showDialog(ImageTarget target, final long groupId, boolean hideClearButton) {
        // These are stored for the later upload or clear, which reads them once the picker, camera
        // or crop result arrives.
        this.imageTarget = target;
        this.groupId = groupId;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        final View dialogLayout = inflater.inflate(R.layout.g, null);
        // On devices without a camera, the take-photo entry is hidden.
        if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            dialogLayout.findViewById(R.id.M).setVisibility(View.GONE);
        }

        builder.setView(dialogLayout);

        final AlertDialog dialog = builder.create();
        // A positive group id shows the bold group title. Otherwise the title view is hidden.
        if (groupId > 0) {
            TextView title = dialogLayout.findViewById(R.id.x0);
            title.setText(R.string.m);
            title.setTypeface(null, Typeface.BOLD);
        } else {
            ViewUtils.hideView(dialogLayout.findViewById(R.id.x0));
        }
        ((TextView) dialogLayout.findViewById(R.id.L)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each entry starts its action and then dismisses the dialog.
                pickImage();
                dialog.dismiss();
            }
        });

        ((TextView) dialogLayout.findViewById(R.id.M)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
                dialog.dismiss();
            }
        });

        TextView clearButton = dialogLayout.findViewById(R.id.K);

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearImage();
                dialog.dismiss();
            }
        });

        // Clear is hidden when the caller asks, or when the user has no profile picture and the
        // target is the user's own (groupId 0). For example, groupId 0 with an empty picture key
        // hides it even when hideClearButton is false. getConnectUser must be non-null here.
        if (hideClearButton || (TextUtils.isEmpty(getConnectUser().currentProfile().getProfilePic()) && this.groupId == 0)) {
            ViewUtils.hideView(clearButton);
        }
        AppUtils.show(dialog);
    }

    private void clearImage() {

        // With groupId 0 the user's picture is removed through the profile API. Any other value
        // removes that group's picture through the data store.
        if (groupId == 0) {
            // The old key is captured before the request. On success its cached bitmap is evicted
            // and the returned profile is passed to updateProfile. On error a toast is shown.
            final String profilePic = getConnectUser().currentProfile().getProfilePic();
            getConnect().getUser().removeProfilePicture().enqueue(new ResultListener<UserProfile>() {
                @Override
                public boolean isDone() {
                    return false;
                }

                @Override
                public void onResult(ApiResult<UserProfile> result) {
                    if (result.getError() == null) {
                        BitmapCache.evict(profilePic);
                        getConnect().updateProfile(result.getValue(), null);
                    } else {
                        Context context = getContext();
                        Toast.makeText(context, context.getString(R.string.r), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            // setBusy(true) is called before the request and setBusy(false) when it finishes; the
            // flag's meaning is defined by the host.
            connectManager.getHost().setBusy(true);
            BaseApplication.getDataStore().getTokenCallback().removeGroupPicture(groupId).start(new ResultCallback<GroupProfile>() {
                @Override
                public void onError(ApiException e) {
                    Toast.makeText(getContext(), getContext().getString(R.string.try_again_message), Toast.LENGTH_SHORT).show();
                    connectManager.getHost().setBusy(false);
                }

                @Override
                public void onSuccess(GroupProfile res) {
                    // Busy is cleared in both callbacks. On success the host's group photo URL is
                    // set to null.
                    connectManager.getHost().setBusy(false);
                    connectManager.getHost().setGroupPhotoUrl(null);
                    Toast.makeText(getContext(), getContext().getString(R.string.N), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Request codes that come back through onActivityResult. The crop uses 6709.
     */
    public final static int TAKE_PHOTO_FOR_CONTACT_PHOTO = 5432;
    public final static int CHOOSE_IMAGE_FOR_CONTACT_PHOTO = 5433;

    private void pickImage() {
        // Opens a chooser for any openable image. The result arrives with
        // CHOOSE_IMAGE_FOR_CONTACT_PHOTO and its URI in the intent data.
        Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        photoPickerIntent.setType("image/*");
        photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
        Intent chooserIntent = Intent.createChooser(photoPickerIntent, getContext().getString(R.string.choose_picture_title));
        launchForResult(chooserIntent, CHOOSE_IMAGE_FOR_CONTACT_PHOTO);
    }

    private void takePhoto() {
        PromoCallback onPermissionChanged = new PermissionCallbackAdapter() {
            @Override
            public void onPermissionResult(boolean hasPermission) {
                // Runs after the permission step. Without permission nothing happens. Otherwise an
                // empty MediaStore image entry is inserted, its URI is kept in photoUri, and the
                // camera is asked to write there.
                if (!hasPermission) {
                    return;
                }
                ContentResolver resolver = getConnect().getActivity().getContentResolver();
                photoUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                launchForResult(intent, TAKE_PHOTO_FOR_CONTACT_PHOTO);
            }
        };
        String[] permissions;

        // Below API 30, write-storage is always requested, plus camera when
        // BaseApplication.hasCameraPermission() is true. From API 30, only camera is requested in
        // that case.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            permissions = (BaseApplication.hasCameraPermission()) ? new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA} : new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else {
            // on API 30+ without camera permission -> skip checks
            if (!BaseApplication.hasCameraPermission()) {
                onPermissionChanged.onChanged(true);
                return;
            } else {
                permissions = new String[]{Manifest.permission.CAMERA};
            }
        }
        AppPermissions.requestPermissionsFor(getConnect().getActivity(), onPermissionChanged, permissions);
    }

    private void launchForResult(Intent intent, int requestCode) {
        // Every launch uses the ConnectManager's activity, so results reach this helper only if
        // that activity forwards them to onActivityResult.
        getConnect().getActivity().startActivityForResult(intent, requestCode);
    }

    private void uploadImage(Bitmap image, final ImageTarget target) {

        // When offline, a retry toast is shown and nothing is sent. This check runs before the
        // null-image check, so a failed decode while offline still shows the toast.
        if (!NetworkActionHelper.isConnected()) {
            Toast.makeText(getContext(), R.string.try_again_message, Toast.LENGTH_SHORT).show();
            return;
        }
        if (image == null) {
            return;
        }
        // The current picture key is captured before uploading, so its cached bitmap can be
        // evicted once the server accepts the new one.
        final String profilePic = getConnectUser().currentProfile().getProfilePic();

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The bitmap is compressed to JPEG at quality 100, then Base64-encoded with default flags,
        // and sent as a string with the image/jpeg type.
        image.compress(Bitmap.CompressFormat.JPEG, 100, os);

        final String imageString = Base64.encodeToString(os.toByteArray(), Base64.DEFAULT);


        if (target == ImageTarget.PROFILE_IMAGE) {
            getConnect().getUser().saveProfilePicture(imageString, "image/jpeg")
                    .enqueue(new ResultListener<UserProfile>() {
                        private void deleteCropFile() {
                            cropFile.delete();
                        }

                        @Override
                        public boolean isDone() {
                            return false;
                        }

                        @Override
                        public void onResult(ApiResult<UserProfile> result) {
                            if (result.getError() == null) {
                                if (profilePic != null) {
                                    BitmapCache.evict(profilePic);
                                }
                                // The crop file is deleted only when updateProfile runs this
                                // completion callback. The error branch shows a toast and leaves
                                // the file in place.
                                getConnect().updateProfile(result.getValue(), new Runnable() {
											@Override
											public void run() {
												deleteCropFile();
											}
										});
                            } else {
                                Context context = getContext();
                                Toast.makeText(context, context.getString(R.string.r), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        } else if (target == ImageTarget.GROUP_IMAGE) {
            // A group upload marks the host busy until either callback clears it. On success the
            // host gets the new photo URL and the crop file is deleted.
            connectManager.getHost().setBusy(true);
            BaseApplication.getDataStore().getTokenCallback().saveGroupPicture(groupId, "image/jpeg", imageString).start(new ResultCallback<GroupProfile>() {
                @Override
                public void onError(ApiException e) {
                    Toast.makeText(getContext(), R.string.try_again_message, Toast.LENGTH_SHORT).show();
                    connectManager.getHost().setBusy(false);
                }

                @Override
                public void onSuccess(GroupProfile res) {
                    connectManager.getHost().setBusy(false);
                    connectManager.getHost().setGroupPhotoUrl(res.getPhotoUrl());
                    Toast.makeText(getContext(), R.string.group_picture_updated, Toast.LENGTH_SHORT).show();
                    cropFile.delete();
                }
            });
        }
    }


}

package com.obmeza.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.obmeza.android.utils.BitmapUtils;
import com.obmeza.android.utils.ImageFileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import timber.log.Timber;

/**
 * Gets the user's avatar from the camera or the gallery for the sign-up screen. The activity hands
 * its results on through onActivityResult; the chosen picture is shown in the avatar image view
 * (the switcher turns from its placeholder to that view) and kept for the sign-up as a bitmap.
 */
public class SignInImageAcquision {

    /**
     * Request codes of the camera and the gallery; they must differ from the login (537) and the
     * Facebook ones the same activity receives.
     */
    private static final int REQUEST_CODE_CAMERA = 1301;
    private static final int REQUEST_CODE_GALLERY = 1302;

    /**
     * Longest side of the avatar kept for the upload, in pixels.
     */
    private static final int AVATAR_MAX_SIZE = 512;

    private final Activity activity;
    private final ViewSwitcher avatarViewSwitcher;
    private final ImageView avatarImageView;

    private Bitmap avatarBitmap;
    private AlertDialog imageAcquisitionDialog;

    public SignInImageAcquision(Activity activity, ViewSwitcher avatarViewSwitcher, ImageView avatarImageView) {
        this.activity = activity;
        this.avatarViewSwitcher = avatarViewSwitcher;
        this.avatarImageView = avatarImageView;
    }

    /**
     * The picture chosen so far, or null while the user has chosen none.
     */
    @Nullable
    public Bitmap getAvatarBitmap() {
        return avatarBitmap;
    }

    /**
     * The camera-or-gallery dialog, or null while it was never shown.
     */
    @Nullable
    public AlertDialog getImageAcquisitionDialog() {
        return imageAcquisitionDialog;
    }

    /**
     * Lets the user choose between taking a picture and picking one from the gallery.
     */
    public void showImageSelectionDialog() {
        if (activity.isFinishing()) {
            return;
        }
        if (imageAcquisitionDialog != null && imageAcquisitionDialog.isShowing()) {
            return;
        }
        final String[] options = new String[]{"Tirar uma foto", "Escolher da galeria"};
        imageAcquisitionDialog = new AlertDialog.Builder(activity)
                .setTitle("Foto do perfil")
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            startCamera();
                        } else {
                            startGallery();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        imageAcquisitionDialog.show();
    }

    /**
     * The camera returns a small picture in the result's "data" extra, which is enough for an
     * avatar and needs no file shared with the camera app.
     */
    private void startCamera() {
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            activity.startActivityForResult(intent, REQUEST_CODE_CAMERA);
        } catch (ActivityNotFoundException e) {
            Timber.w(e, "startCamera");
            Toast.makeText(activity, "Nenhum aplicativo de câmera encontrado", Toast.LENGTH_SHORT).show();
        }
    }

    private void startGallery() {
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            activity.startActivityForResult(Intent.createChooser(intent, "Escolher foto"), REQUEST_CODE_GALLERY);
        } catch (ActivityNotFoundException e) {
            Timber.w(e, "startGallery");
            Toast.makeText(activity, "Nenhuma galeria de fotos encontrada", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Results of other requests are ignored, so the activity can pass on all of its results.
     */
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode != REQUEST_CODE_CAMERA && requestCode != REQUEST_CODE_GALLERY) {
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        Bitmap bitmap = null;
        if (requestCode == REQUEST_CODE_CAMERA) {
            final Bundle extras = data.getExtras();
            final Object picture = extras == null ? null : extras.get("data");
            if (picture instanceof Bitmap) {
                bitmap = BitmapUtils.createScaledBitmap((Bitmap) picture, AVATAR_MAX_SIZE);
            }
        } else {
            bitmap = decodeGalleryImage(data.getData());
        }
        if (bitmap == null) {
            Toast.makeText(activity, "Não foi possível carregar a foto", Toast.LENGTH_SHORT).show();
            return;
        }
        avatarBitmap = bitmap;
        avatarImageView.setImageBitmap(bitmap);
        final int avatarIndex = avatarViewSwitcher.indexOfChild(avatarImageView);
        if (avatarIndex >= 0 && avatarViewSwitcher.getDisplayedChild() != avatarIndex) {
            avatarViewSwitcher.setDisplayedChild(avatarIndex);
        }
    }

    /**
     * A picture stored on the device is read from its file, turned upright from its EXIF data;
     * any other one (cloud, document provider) is read through the content resolver.
     */
    @Nullable
    private Bitmap decodeGalleryImage(@Nullable Uri uri) {
        if (uri == null) {
            return null;
        }
        final String path = ImageFileUtils.getPath(activity, uri);
        if (path != null && new File(path).canRead()) {
            final Bitmap bitmap = BitmapUtils.createScaledAndRotatedBitmap(path, AVATAR_MAX_SIZE);
            if (bitmap != null) {
                return bitmap;
            }
        }
        try {
            final BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            decodeStream(uri, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }
            int inSampleSize = 1;
            final int longest = Math.max(bounds.outWidth, bounds.outHeight);
            while (longest / (inSampleSize * 2) >= AVATAR_MAX_SIZE) {
                inSampleSize *= 2;
            }
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = inSampleSize;
            return BitmapUtils.createScaledBitmap(decodeStream(uri, options), AVATAR_MAX_SIZE);
        } catch (IOException e) {
            Timber.e(e, "decodeGalleryImage : %s", uri);
        } catch (SecurityException e) {
            Timber.e(e, "decodeGalleryImage : %s", uri);
        } catch (OutOfMemoryError e) {
            Timber.e(e, "decodeGalleryImage : out of memory");
        }
        return null;
    }

    @Nullable
    private Bitmap decodeStream(Uri uri, BitmapFactory.Options options) throws IOException {
        final InputStream stream = activity.getContentResolver().openInputStream(uri);
        if (stream == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(stream, null, options);
        } finally {
            stream.close();
        }
    }
}

/*
 * getPath chooses a strategy from the form of the URI. Document URIs are split by provider
 * authority into external-storage paths, download ids or media-store rows. Other content URIs are
 * queried directly, except Google Photos ones, which give their last path segment, and file URIs
 * give their own path. isRemoteFile flags web schemes, cloud authorities and content rows whose
 * data column holds a web address. Both content lookups go through getDataColumn, which reads the
 * DATA column of the first row and turns any query failure into null.
 */
package com.obmeza.android.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.Nullable;

import timber.log.Timber;

/**
 * Turns the URIs that galleries and document pickers return into file paths, and tells which of
 * them point to images that are not on the device.
 */
public final class ImageFileUtils {

    private static final String AUTHORITY_EXTERNAL_STORAGE = "com.android.externalstorage.documents";
    private static final String AUTHORITY_DOWNLOADS = "com.android.providers.downloads.documents";
    private static final String AUTHORITY_MEDIA = "com.android.providers.media.documents";
    private static final String AUTHORITY_GOOGLE_PHOTOS = "com.google.android.apps.photos.content";
    private static final String AUTHORITY_GOOGLE_DRIVE = "com.google.android.apps.docs.storage";
    private static final String AUTHORITY_PICASA = "com.google.android.gallery3d.provider";

    private ImageFileUtils() {
    }

    /**
     * File path of the image behind uri. For Google Photos content URIs this is the original URL
     * carried in the last path segment (often an http address); null when no path can be found.
     */
    @Nullable
    public static String getPath(final Context context, final Uri uri) {
        if (uri == null) {
            return null;
        }
        // Document URIs exist only from KitKat on, so older releases fall through to the plain
        // content and file branches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            final String authority = uri.getAuthority();
            final String docId = DocumentsContract.getDocumentId(uri);
            if (AUTHORITY_EXTERNAL_STORAGE.equals(authority)) {
                // An id such as primary:DCIM/a.jpg splits into primary and DCIM/a.jpg, giving the
                // external storage root plus /DCIM/a.jpg; any other volume gives null.
                final String[] split = docId.split(":");
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
                return null;
            } else if (AUTHORITY_DOWNLOADS.equals(authority)) {
                // Ids with a raw: prefix already hold the path after those four characters.
                if (docId.startsWith("raw:")) {
                    return docId.substring(4);
                }
                try {
                    // Otherwise the id must be numeric; a non-numeric id makes parseLong throw,
                    // and the method returns null.
                    final Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                    return getDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            } else if (AUTHORITY_MEDIA.equals(authority)) {
                // An id such as image:42 selects the images table and queries the row with _id 42;
                // an unknown type or an id without a colon gives null.
                final String[] split = docId.split(":");
                final String type = split[0];
                Uri contentUri = null;
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                if (contentUri == null || split.length < 2) {
                    return null;
                }
                return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
            }
            // Other document providers are queried for the data column of the URI itself.
            return getDataColumn(context, uri, null, null);
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            if (AUTHORITY_GOOGLE_PHOTOS.equals(uri.getAuthority())) {
                // The segment is returned as it stands, with no query.
                return uri.getLastPathSegment();
            }
            return getDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    /**
     * True when the image is not stored on the device: web URIs, cloud providers (Google Photos,
     * Drive, Picasa) and content whose data column holds a web address.
     */
    public static boolean isRemoteFile(Uri uri, Context context) {
        if (uri == null) {
            return false;
        }
        final String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return true;
        }
        final String authority = uri.getAuthority();
        // Matching by prefix also catches authorities that extend these names.
        if (authority != null && (authority.startsWith(AUTHORITY_GOOGLE_PHOTOS)
                || authority.startsWith(AUTHORITY_GOOGLE_DRIVE)
                || authority.startsWith(AUTHORITY_PICASA))) {
            return true;
        }
        if ("content".equalsIgnoreCase(scheme)) {
            // Local content whose row cannot be read, or has no data column, counts as not remote.
            final String data = getDataColumn(context, uri, null, null);
            return data != null && (data.startsWith("http://") || data.startsWith("https://"));
        }
        return false;
    }

    @Nullable
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        final String column = MediaStore.MediaColumns.DATA;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, null);
            // Only the first row is read; a null cursor, no rows or a missing column give null.
            if (cursor != null && cursor.moveToFirst()) {
                final int index = cursor.getColumnIndex(column);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            // Any query exception, such as a security or argument error, is logged and gives null.
            Timber.w(e, "getDataColumn : %s", uri);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}

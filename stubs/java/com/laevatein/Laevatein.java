// Stand-in for the Laevatein gallery picker (not served): it asks Android's own document picker for images of
// the chosen types, several at once, and reads the chosen Uris back from the result.
package com.laevatein;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class Laevatein {
    // the picker lets no more than the asked count be chosen; Android's picker has no such limit
    private static int maxCount = Integer.MAX_VALUE;
    private final Activity activity;
    private final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

    private Laevatein(Activity activity) {
        this.activity = activity;
        intent.addCategory(Intent.CATEGORY_OPENABLE);
    }

    public static Laevatein from(Activity activity) {
        return new Laevatein(activity);
    }

    public Laevatein choose(Set<MimeType> types) {
        String[] mimeTypes = new String[types.size()];
        int i = 0;
        for (MimeType type : types) {
            mimeTypes[i++] = type.type;
        }
        intent.setType(mimeTypes.length == 1 ? mimeTypes[0] : "image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        return this;
    }

    public Laevatein count(int min, int max) {
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, max > 1);
        maxCount = max;
        return this;
    }

    public void forResult(int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    public static List<Uri> obtainResult(Intent data) {
        List<Uri> uris = new ArrayList<Uri>();
        if (data == null) {
            return uris;
        }
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount() && uris.size() < maxCount; i++) {
                uris.add(clipData.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        return uris;
    }
}

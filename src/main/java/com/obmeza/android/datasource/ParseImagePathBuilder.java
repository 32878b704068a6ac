/*
 * Builds image URL lists for a Parse product from its five slots, image_0 to image_4. For a
 * processed product, each slot maps to a URL under a fixed S3 base path. The folders in that path
 * come from the MD5 of the object id, and the file name is the MD5 of the original file URL plus
 * the size suffix. Otherwise the original Parse file URLs are used. getAllImagesForProduct returns
 * plain strings, while getAllImagesForNewProduct returns one AmbatanaImage per slot.
 */
package com.obmeza.android.datasource;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.obmeza.android.models.AmbatanaImage;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class ParseImagePathBuilder {


    public final static int FULL_IMAGE_SIZE = 1200;

    /**
     * Suffix appended after the file hash; the constructor selects it as the only size in use.
     */
    public final static String FULL = ".jpg";
    private final static String THUMB = "_thumb" + FULL;

    private final static String THUMB_400 = "_thumb400" + FULL;
    private final static String THUMB_600 = "_thumb600" + FULL;
    private final static String THUMB_800 = "_thumb800" + FULL;
    private final static String THUMB_1000 = "_thumb1000" + FULL;

    @Retention(RetentionPolicy.SOURCE)
    public @interface ImageSize {
    }

    /**
     * Set to FULL by the constructor and appended in buildImagePath, so every hashed path ends in
     * .jpg.
     */
    private final String imageSize;

    public ParseImagePathBuilder(int theScreenWidth) {
        imageSize = ParseImagePathBuilder.FULL;
    }

    /**
     * Returns at most five URLs in slot order and skips slots with no usable file; a null product
     * yields an empty list.
     */
    public List<String> getAllImagesForProduct(@Nullable ParseObject product) {
        List<String> results = new ArrayList<>(5);

        // try to load the image from the digest first
        if (product != null &&
                product.getBoolean("processed")) {

            // If hashing fails this is null, so buildImagePath returns null for every slot and the
            // fallback below runs.
            String basePath = buildBasePath(product.getObjectId());

            for (int i = 0; i < 5; i++) {
                if (product.containsKey("image_" + i)) {
                    ParseFile parseFile = product.getParseFile("image_" + i);
                    if (parseFile != null) {

                        // Null when the file URL is null or empty or hashing fails, in which case
                        // the slot is left out.
                        String fullImagePath = buildImagePath(basePath, parseFile.getUrl());
                        if (fullImagePath != null) {
                            results.add(fullImagePath);
                        }

                    }
                }
            }
        }

        // if image path didn't get added or processed not yet done, we should use the original path
        if (product != null && results.isEmpty()) {
            // Reached when the product is not processed or every hashed path came out null; adds
            // the Parse file URLs unchanged and skips null or empty ones.
            for (int i = 0; i < 5; i++) {
                if (product.containsKey("image_" + i)) {
                    ParseFile parseFile = product.getParseFile("image_" + i);
                    if (parseFile != null && parseFile.getUrl() != null) {

                        if (!parseFile.getUrl().isEmpty()) {
                            results.add(parseFile.getUrl());
                        }
                    }
                }
            }
        }

        return results;
    }

    /**
     * Unlike getAllImagesForProduct, this adds an entry for every slot 0 to 4, whether or not the
     * slot has a file, so a non-null product always yields exactly five entries.
     */
    public List<AmbatanaImage> getAllImagesForNewProduct(@Nullable ParseObject product) {
        List<AmbatanaImage> results = new ArrayList<>(5);

        // try to load the image from the digest first
        if (product != null &&
                product.getBoolean("processed")) {

            String basePath = buildBasePath(product.getObjectId());

            for (int i = 0; i < 5; i++) {
                AmbatanaImage image = null;
                String urlFull = null;
                boolean isOnline = false;
                String key = "image_" + i;
                if (product.containsKey(key)) {
                    ParseFile parseFile = product.getParseFile(key);
                    if (parseFile != null) {
                        urlFull = buildImagePath(basePath, parseFile.getUrl());
                        // isOnline becomes true as soon as a ParseFile exists, even when
                        // buildImagePath returned null for it.
                        isOnline = true;
                    }
                }
                // The same hashed urlFull goes in both the second and fourth argument positions.
                image = new AmbatanaImage(i, urlFull, isOnline, urlFull);
                if (!TextUtils.isEmpty(urlFull)) {
                    image.setThumbUri(Uri.parse(urlFull));
                }
                results.add(image);
            }
        }

        // if image path didn't get added or processed not yet done, we should use the original path
        if (product != null && results.isEmpty()) {
            // The processed branch always adds five entries, so this fallback runs only for a
            // product that is not processed.
            for (int i = 0; i < 5; i++) {
                AmbatanaImage image = null;
                String urlFull = null;
                String urlThumb = null;
                boolean isOnline = false;
                String key = "image_" + i;
                if (product.containsKey(key)) {
                    ParseFile parseFile = product.getParseFile(key);
                    if (parseFile != null && parseFile.getUrl() != null) {
                        if (!parseFile.getUrl().isEmpty()) {
                            // The original Parse URL is used as both the full and the thumb value.
                            urlThumb = urlFull = parseFile.getUrl();
                            isOnline = true;
                        }
                    }
                }
                // Slots without a usable file still get an entry with null URLs and isOnline
                // false, so the list index always equals the slot number.
                image = new AmbatanaImage(i, urlFull, isOnline, urlThumb);
                if (!TextUtils.isEmpty(urlFull)) {
                    image.setThumbUri(Uri.parse(urlFull));
                }
                results.add(image);
            }
        }

        return results;
    }

    /**
     * - build the digest
     * - get the first 4 2-letter combination from the digest
     * - create the basepath with the image dir + the 2-letter folders
     *
     * @param productId
     * @return
     */
    @Nullable
    protected String buildBasePath(@NonNull final String productId) {
        // Returns null when the id is null or empty or MD5 is unavailable. For example, a digest
        // beginning 3fa9c10b gives the base URL followed by /3f/a9/c1/0b/.
        String digest = getMD5(productId);
        if (digest != null) {
            List<String> imagePathSplit = new ArrayList<>();
            StringBuilder basePathBuilder = new StringBuilder();

            // split the digest into 2-letter folders
            int i = 0;
            int max = 0;
            while (i < digest.length()) {
                // Math.min keeps the final chunk in range if the digest length were odd.
                imagePathSplit.add(digest.substring(i, Math.min(i + 2, digest.length())));
                i += 2;
                max++;
                // Only the first four 2-character chunks become folders; the rest of the digest is
                // not used in the path.
                if (max >= 4) {
                    break;
                }
            }

            // make base path
            basePathBuilder.append("https://s3-us-west-2.amazonaws.com/example-bucket/images");
            // Each folder ends with a slash, so buildImagePath can append the file hash directly.
            basePathBuilder.append("/");

            // add the folders
            for (String imagePathSplitter : imagePathSplit) {
                basePathBuilder.append(imagePathSplitter);
                basePathBuilder.append("/");
            }

            return basePathBuilder.toString();
        }

        return null;
    }

    @Nullable
    protected String buildImagePath(@Nullable String basePath, @Nullable String filePath) {
        String fullImagePath = null;
        // Both inputs must be non-null and non-empty, otherwise the result is null.
        if (basePath != null && !basePath.isEmpty() && filePath != null && !filePath.isEmpty()) {

            // hash the file path
            String fileMd5 = getMD5(filePath);

            // create the complete image path
            if (fileMd5 != null) {
                Timber.d("Using image size %s", imageSize);
                // For example, base .../images/3f/a9/c1/0b/ plus the hash of the file URL plus
                // .jpg.
                fullImagePath = basePath + fileMd5 + imageSize;
            }
        }

        return fullImagePath;
    }

    @Nullable
    private String getMD5(@Nullable String path) {
        String md5FileName = null;
        if (path != null && !path.isEmpty()) {
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                // getBytes() uses the platform default charset, so non-ASCII paths hash according
                // to that encoding.
                byte[] messageDigest = md.digest(path.getBytes());

                // Create Hex String
                BigInteger number = new BigInteger(1, messageDigest);
                // The digest is read as a positive number, so leading zero digits are dropped
                // here.
                String md5 = number.toString(16);
                // Left-pads back to 32 hex digits; a digest whose first byte is 0x0a gives a
                // 31-character string that becomes "0a...".
                while (md5.length() < 32) {
                    md5 = "0" + md5;
                }
                md5FileName = md5;
            } catch (NoSuchAlgorithmException e) {
                // The result stays null, which makes both buildBasePath and buildImagePath return
                // null.
                Timber.e(e, "This device does not support md5");
            }
        }

        return md5FileName;
    }

}

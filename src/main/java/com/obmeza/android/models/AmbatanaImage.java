/*
 * Describes one numbered image slot of a listing: its local path, content and thumbnail URIs,
 * remote URL, and flags for remote, already online and used. The slot number fixes the column
 * name, so slot 3 maps to "image_3". Instances cross Android components as Parcelables, so
 * writeToParcel and the Parcel constructor must keep the same field order, or each field after the
 * first mismatch is read wrongly.
 */
package com.obmeza.android.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class AmbatanaImage implements Parcelable {

  public static final String IMAGE_PREFIX = "image_";
  private final int imageId;
  /**
   * Derived once from imageId in the two plain constructors and carried through the parcel as its
   * own string.
   */
  private final String parseImageColumnName;
  public boolean used = false;
  private boolean isAlreadyOnline;
  private String path;
  private Uri uri;
  private boolean isRemote = false;
  private Uri thumbUri;
  private String remoteUrl;

  /**
   * Empty slot: no path, so used stays false and remoteUrl is null.
   */
  public AmbatanaImage(int imageId) {
    this.imageId = imageId;
    this.parseImageColumnName = IMAGE_PREFIX + imageId;
    remoteUrl = null;
  }

  public AmbatanaImage(int imageId, String path, boolean isAlreadyOnline, String mRemoteUrl) {
    this.imageId = imageId;
    this.path = path;
    this.isAlreadyOnline = isAlreadyOnline;
    this.parseImageColumnName = IMAGE_PREFIX + imageId;
    remoteUrl = mRemoteUrl;
    // A slot loaded with a photo is taken: a gallery pick goes to a free one.
    used = path != null;
  }

  /**
   * Reads fields in exactly the order writeToParcel writes them; the Uri class loader is needed to
   * rebuild the nested Parcelable URIs.
   */
  public AmbatanaImage(Parcel in) {
    imageId = in.readInt();
    path = in.readString();
    uri = in.readParcelable(Uri.class.getClassLoader());
    isRemote = in.readByte() != 0;
    thumbUri = in.readParcelable(Uri.class.getClassLoader());
    isAlreadyOnline = in.readByte() != 0;
    parseImageColumnName = in.readString();
    remoteUrl = in.readString();
  }


  public String getParseImageColumnName() {
    return parseImageColumnName;
  }

  public boolean isAlreadyOnline() {
    return isAlreadyOnline;
  }

  public void setIsAlreadyOnline(boolean isAlreadyOnline) {
    this.isAlreadyOnline = isAlreadyOnline;
  }

  /**
   * Writes the same isRemote field as setRemote; both setters behave identically.
   */
  public void setIsRemote(boolean isRemote) {
        this.isRemote = isRemote;
    }

  public boolean isRemote() {
        return isRemote;
    }

    public void setRemote(boolean remote) {
        isRemote = remote;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public int getImageId() {
    return imageId;
  }

  public Uri getUri() {
    return uri;
  }

  public void setUri(Uri uri) {
    this.uri = uri;
  }

  public Uri getThumbUri() {
    return thumbUri;
  }

  public void setThumbUri(Uri thumbUri) {
    this.thumbUri = thumbUri;
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(imageId);
    dest.writeString(path);
    dest.writeParcelable(uri, flags);
    // Booleans travel as one byte, 1 or 0, and the Parcel constructor reads any non-zero byte as
    // true.
    dest.writeByte((byte) (isRemote ? 1 : 0));
    dest.writeParcelable(thumbUri, flags);
    dest.writeByte((byte) (isAlreadyOnline ? 1 : 0));
    dest.writeString(parseImageColumnName);
    dest.writeString(remoteUrl);
  }

  public String getRemoteUrl() {
    return remoteUrl;
  }

  public void setRemoteUrl(String remoteUrl) {
    this.remoteUrl = remoteUrl;
  }

  /**
   * Android finds this static CREATOR field by name to rebuild instances and arrays; each rebuild
   * goes through the Parcel constructor.
   */
  public static final Parcelable.Creator<AmbatanaImage> CREATOR = new Parcelable.Creator<AmbatanaImage>() {
    @Override public AmbatanaImage createFromParcel(Parcel source) {
      return new AmbatanaImage(source);
    }

    @Override public AmbatanaImage[] newArray(int size) {
      return new AmbatanaImage[size];
    }
  };
}

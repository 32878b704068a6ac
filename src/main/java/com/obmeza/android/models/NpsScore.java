/*
 * Maps a 0–10 Net Promoter Score rating to its respondent profile and carries both through Android
 * parcels. The public constructor derives the profile, and the private one restores score and
 * profile from a Parcel through CREATOR.
 */
package com.obmeza.android.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class NpsScore implements Parcelable {

    public static final String DETRACTOR = "detractor";
    public static final String PASSIVE = "passive";
    public static final String PROMOTER = "promoter";

    private final int mScore;
    private String mProfile;

    /**
     * 0–6 gives detractor, 7–8 passive and 9–10 promoter; any other value, such as -1 or 11,
     * leaves the profile null.
     */
    public NpsScore(int score) {
        mScore = score;
        if (score >= 0 && score <= 6) {
            mProfile = DETRACTOR;
        } else if (score == 7 || score == 8) {
            mProfile = PASSIVE;
        } else if (score == 9 || score == 10) {
            mProfile = PROMOTER;
        }
    }

    /**
     * Reads in the same order writeToParcel writes, int then string; changing one side without the
     * other corrupts restored objects.
     */
    private NpsScore(Parcel parcel) {
        mScore = parcel.readInt();
        mProfile = parcel.readString();
    }

    public int getScore() {
        return mScore;
    }

    @Nullable
    public String getProfile() {
        return mProfile;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mScore);
        dest.writeString(mProfile);
    }

    public static final Creator<NpsScore> CREATOR = new NpsScoreCreator();

    private static final class NpsScoreCreator implements Creator<NpsScore> {

        @Override
        public NpsScore createFromParcel(Parcel parcel) {
            return new NpsScore(parcel);
        }

        @Override
        public NpsScore[] newArray(int i) {
            return new NpsScore[i];
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface NpsScoreProfile {
    }
}

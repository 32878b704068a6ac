// Stand-in for the old Play services Places API's AutocompleteFilter (not served at a pre-AndroidX version).
package com.google.android.gms.location.places;

public final class AutocompleteFilter {
    final int typeFilter;

    private AutocompleteFilter(int typeFilter) {
        this.typeFilter = typeFilter;
    }

    public static final class Builder {
        private int typeFilter;

        public Builder setTypeFilter(int typeFilter) {
            this.typeFilter = typeFilter;
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter(typeFilter);
        }
    }
}

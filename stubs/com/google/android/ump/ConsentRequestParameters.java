// Stand-in for Google's User Messaging Platform ConsentRequestParameters, which is not served
// here: empty parameters for a consent info update.
package com.google.android.ump;

public final class ConsentRequestParameters {

    private ConsentRequestParameters() {
    }

    public static final class Builder {

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}

// Stand-in for Google's User Messaging Platform FormError, which is not served here: the error
// type of the consent callbacks; none is ever made, as the stand-in consent never fails.
package com.google.android.ump;

public final class FormError {

    private FormError() {
    }
}

// Stand-in for Google's User Messaging Platform (consent): a consent form error.
package com.google.android.ump;

public class FormError {
}

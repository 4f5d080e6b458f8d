// Stand-in for StartApp's ad (not served).
package com.startapp.android.publish;

public class Ad {
}

// Stand-in for Google Play services' ConnectionResult: an empty result type; the stand-in
// client never fails to connect.
package com.google.android.gms.common;

public final class ConnectionResult {
}

// Stand-in for Google Play services' marker type: an API whose code is an optional module that
// Play services installs on request.
package com.google.android.gms.common.api;

public interface OptionalModuleApi {
}

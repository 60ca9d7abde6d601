// Stand-in for com.google.android.maps.MapActivity, the Google Maps add-on of the devices of LiveMessenger's day that
// Android 15 lacks: the host's class, not the app's. The app only checks by name that it exists (ChatFragment's
// location send), so it has no members.
package com.google.android.maps;

public class MapActivity {
}

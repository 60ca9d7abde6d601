// Stand-in for android.net.NetworkConnectivityListener, a hidden class of the devices of LiveMessenger's day that
// Android 15 lacks: the host's class, not the app's. The app only checks by name that it exists (ChatFragment's
// location send, AdapterJumptap), so it has no members.
package android.net;

public class NetworkConnectivityListener {
}

package unnamed;

/**
 * What ConnectionHelper reports about devices and their connections.
 */
public interface ControllerCallbacks
{
	void updateTrayStatus(int detected);
	void notifyConnectionChanged(int connected, boolean added, Endpoint endpoint);
	void onDeviceAdded(Connection connection, BoundsMessage message);
	void onDeviceClosed(Connection connection);
}

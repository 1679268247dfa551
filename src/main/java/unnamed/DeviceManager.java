/*
 * Tracks connected devices and routes traffic between them, the desktop integrator and file
 * transfers. A device enters through onDeviceAdded, which makes this object the connection's
 * packet listener and starts its Receiver, so parsed messages from that device arrive at onPacket;
 * onDeviceClosed interrupts that device's file supplier and cancels its transfers before dropping
 * it. The integrator listener turns local input and events into packets sent through sendPacket,
 * and records file access grants that handleFileRequest later consumes. Every device lookup, by
 * "name" or by id, goes through devicesByName, whose keys are transport endpoint ids, and
 * registerServerListener takes the device key from the part of a path before its first slash.
 */
package unnamed;

import com.floriandraschbacher.deskdockserver.Main;

import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DeviceManager implements
		ControllerCallbacks,
		DeviceEventSource.Listener,
		Connection.PacketListener{
	
	private Connector host;
	public ConnectionNotifier listener;
	public List<DeviceListener> deviceListeners = new ArrayList<>();
	/**
	 * Keyed by the connection's transport endpoint id, not by the device's display name;
	 * getConnection and sendToDevice use the same key for their "deviceName" argument.
	 */
	Map<String, Device> devicesByName = new HashMap<>();
	public SystemIntegrator systemIntegrator;
	public ConnectionHelper connectionHelper;
	private DownloadManager transferManager;    
	/**
	 * Maps a file entry name to the ids of devices allowed to request it. Each grant in
	 * onFileBatch adds one element and each served request removes one, so a device sent the same
	 * file in two batches may fetch it twice.
	 */
	Map<String, List<String>> accessRights = new HashMap<>();
	/**
	 * Keyed by the full requested path, for example "abc/docs/a.txt"; incoming chunks addressed to
	 * "server" are matched against these keys.
	 */
	private Map<String, ServerFileListener> serverListeners = new HashMap<>();
	/**
	 * Holds at most one supplier per device id; a new request from the same device replaces the
	 * map entry.
	 */
	Map<String, FileSupplier> fileSuppliers = new HashMap<>();
	
	public static class ConnectionNotifier {

		public void showMessage(String title, String message, Runnable onClick){
			Main.getTray().showConfirmation(title, message, onClick);
		}
		
		public void notifyConnectionChanged(int count, boolean connected, 
				Endpoint endpoint){
			// On Linux the tray icon is shown only while at least one device is connected, and no
			// popup is shown; on other systems a popup appends the endpoint name to the localized
			// connected or disconnected text.
			Main.getTray().setConnectedDevices(count);
			if(Main.isOsLinux()){
				Main.getTray().setTrayVisible(count != 0);
			} else {
				if (connected) {
					Main.getTray().showMessage(StringResources.getString("PROGRAM_NAME_KEY"), 
							StringResources.getString("DEVICE_CONNECTED_KEY") + endpoint.name);
				} else {
					Main.getTray().showMessage(StringResources.getString("PROGRAM_NAME_KEY"), 
							StringResources.getString("DEVICE_DISCONNECTED_KEY") + endpoint.name);
				}
			}
		}
		
		public void updateTrayStatus(int count) {
			Main.getTray().setDetectedDevices(count);
		}
	}
	
	public static interface DeviceListener {
		
		/**
		 * Called if a device was added or removed.
		 */
		void onChanged();
	}

	private SystemIntegrator.IntegratorListener integratorListener = 
			new SystemIntegrator.IntegratorListener() {

		@Override
		public final void showMessage(final String title, final String message, 
				final Runnable onOk) {
			listener.showMessage(title, message, onOk);
		}

		@Override
		public final void onActivated(final Connection connection) {
			sendPacket(connection, new MessagePacket(new ActiveMessage(true)));
		}

		@Override
		public final void onDeactivated(final Connection connection) {
			sendPacket(connection, new MessagePacket(new ActiveMessage(false)));
		}

		@Override
		public final void onRange(final Connection connection, final int x, 
				final int y) {
			RangeValue r = new RangeValue(x, y);
			sendPacket(connection, new MessagePacket(r));
		}

		@Override
		public final void onMouseButton(final Connection connection, final int x, 
				final int y, final int button,
				final boolean isPressed) {
			MouseButtonMessage msg = new MouseButtonMessage(button, isPressed, x, y);
			sendPacket(connection, new MessagePacket(msg));
		}

		@Override
		public final void onMouseMove(final Connection connection, final int x, 
				final int y, final int xRel, 
				final int yRel) {
			MouseMoveMessage msg = new MouseMoveMessage(x, y, xRel, yRel);
			sendPacket(connection, new MessagePacket(msg));
		}

		@Override
		public final void onKeyTyped(final Connection connection, 
				final int code,
				final char c) {
			// The character is sent along only when ConnectionHelper counts it as typed; otherwise
			// only the key code goes out.
			ConfigPacket msg = null;
			if (ConnectionHelper.isTypedCharacter(c))
				msg = new ConfigPacket(code, c, true);
			else msg = new ConfigPacket(code, true);
			sendPacket(connection, new MessagePacket(msg));
		}

		@Override
		public final void onKeyReleased(final Connection connection, 
				final int code) {
			sendPacket(connection, new MessagePacket(new ConfigPacket(code, false)));
		}

		@Override
		public final void onNamedValue(final Connection connection, 
				final String key, 
				final boolean value) {
			sendPacket(connection, new MessagePacket(new NamedValue(key, value)));
		}

		@Override
		public final void onBatch(final Connection connection, 
				final MeasurementBatch batch) {
			sendPacket(connection, new MessagePacket(new BatchPacket(batch)));
		}

		@Override
		public final void onFileBatch(final Connection connection, 
				final MeasurementBatch batch) {
			// Each entry in the batch grants the sending device one future request for that entry
			// name; handleFileRequest checks and consumes this grant.
			for (FileEntry e : batch.entries){
				String deviceId = connection.transport.endpoint.id;
				List<String> deviceIds = accessRights.get(e.name);
				if (deviceIds == null){
					deviceIds = new ArrayList<>();
				}
				deviceIds.add(deviceId);
				accessRights.put(e.name, deviceIds);
			}
		}

		@Override
		public final void onText(final String text) {
			for (Device d : devicesByName.values()){
				d.connection.sendBytes(new MessagePacket(new TextPacket(text)).toBytes());
			}
		}
		
	};
	
	private FileSupplier.Listener supplierListener = new FileSupplier.Listener() {

		@Override
		public final void onData(final FileSupplier supplier, final byte[] data, 
				final boolean isStart, 
				final boolean isEnd) {
			// The path is prefixed with "server/" so that, when the device asks for it back,
			// handleFileRequest can strip the prefix to get the local path.
			FullMessage packet = new FullMessage("server", supplier.deviceName, 
					"server/" + supplier.file.getPath(),
					isStart, isEnd, data);
			sendToDevice(packet, supplier.deviceName);
			// The supplier is forgotten after its last chunk, so onDeviceClosed finds nothing left
			// to interrupt.
			if (isEnd)
				fileSuppliers.remove(supplier.deviceName);
		}

		@Override
		public final void onError(final FileSupplier supplier) {
			Logger.log(this, "Error in supplier: " + supplier.file.getPath() + " to " 
					+ supplier.deviceName);
			Message message = new FailureEvent("server", supplier.deviceName, 
					"server/" + supplier.file.getPath(),
					FailureEvent.TRANSFER_FAILED);
			sendToDevice(message, supplier.deviceName);
			fileSuppliers.remove(supplier.deviceName);
		}
		
	};
	
	/**
	 * Creates a new device manager for the given host.
	 */
	public DeviceManager(final Connector h){
		host = h;
		// ConnectionHelper reports device arrival, loss and tray counts back through this object's
		// callbacks.
		connectionHelper = new ConnectionHelper(host);
		connectionHelper.setListener(this);
		transferManager = new DownloadManager(this);
		// The integrator type follows the boolean preference at construction time; onConfigChanged
		// swaps it later when the preference changes.
		systemIntegrator = Preferences.getInstance().getBoolean("PREF_KEY_SYNERGY_ENABLED") ?
				new SynergyIntegrator(integratorListener) : new MainPresenter(integratorListener);
	}
	
	private void setSystemIntegrator(final SystemIntegrator si) {
		if (systemIntegrator == null) {
			Logger.log(this, "System integrator is null! How could that happen?");
			return;
		}
		// The old integrator is stopped before the new one starts, and every device already known
		// is announced again so the new integrator starts with the same device set.
		systemIntegrator.stop();
		systemIntegrator = si;
		systemIntegrator.start();
		for (Device d : devicesByName.values())
			systemIntegrator.onDeviceAdded(d);
	}
	
	@Override
	public final void onConfigChanged() {
		boolean isSynergyIntegrator = Preferences.getInstance().getBoolean("PREF_KEY_SYNERGY_ENABLED");
		// A swap happens only when the preference and the current integrator type disagree, so
		// repeated calls with an unchanged setting do nothing.
		if (isSynergyIntegrator && !(systemIntegrator instanceof SynergyIntegrator)) 
			setSystemIntegrator(new SynergyIntegrator(integratorListener));
		else if (!isSynergyIntegrator && systemIntegrator instanceof SynergyIntegrator)
			setSystemIntegrator(new MainPresenter(integratorListener));
	}
	
	public final List<Device> getDevices(){
		// A copy is returned so callers can iterate it while devices are added or removed.
		return new ArrayList<>(devicesByName.values());
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	// Indirectly  refer to notifier
	/////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public final void updateTrayStatus(final int deviceCount) {
		// Without a notifier the count is dropped silently.
		if (listener != null)
			listener.updateTrayStatus(deviceCount);
	}

	@Override
	public final void notifyConnectionChanged(final int clients, final boolean added, 
			final Endpoint remote) {
		if (listener != null)
			listener.notifyConnectionChanged(clients, added, remote);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////
	// Connect/disconnect device
	/////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public final void onDeviceAdded(final Connection connection, 
			final BoundsMessage message) {
		connection.listener = this;
		// The Receiver is created only once per connection, so a repeated add does not start a
		// second reader on the same transport; its listener is the connection's readerListener,
		// which parses each message and hands it to onPacket here.
		if (connection.packetReader == null){
			connection.packetReader = new Receiver(connection.transport);
			connection.packetReader.listener = connection.readerListener;
			ConnectionHelper.startReceiving(connection.packetReader);
		}
		Device d = new Device(connection,	
				new Dimension(message.width, message.height),
				message.scale,
				message.name);
		// Adding a device with an id already present replaces the earlier Device for that
		// endpoint.
		devicesByName.put(connection.transport.endpoint.id, d);
		systemIntegrator.onDeviceAdded(d);
		for (DeviceListener l : deviceListeners){
			l.onChanged();
		}
	}
	
	@Override
	public final void onDeviceClosed(final Connection connection) {
		String deviceId = connection.transport.endpoint.id;
		FileSupplier supplier = fileSuppliers.get(deviceId);
		if (supplier != null) {
			supplier.interrupt();
		}
		fileSuppliers.remove(deviceId);
		
		// Cancel transfers
		List<String> pathsToKill = new ArrayList<>();
		List<FileEntry> entriesToKill = new ArrayList<>();
		for (CacheFile cf : transferManager.files.values()) {
			if (DownloadManager.getKeyPrefix(cf.entry.name).equals(deviceId)) {
				pathsToKill.add(cf.entry.name);
			}
		}
		for (FileEntry e : transferManager.pending) {
			if (DownloadManager.getKeyPrefix(e.name).equals(deviceId)) {
				entriesToKill.add(e);
			}
		}
		transferManager.pending.removeAll(entriesToKill);
		for (String path : pathsToKill) {
			CacheFile cf = transferManager.files.get(path);
			cf.deleteFile();
			if (cf.listener != null) {
				Logger.log(cf, "Transfer cancelled: " + cf.entry.name);
				// Listeners get a cancellation with 0 as the second argument for every transfer
				// owned by the closed device.
				cf.listener.onCancelled(cf, 0);
			}
		}
		removeDevice(connection);
	}
	
	private void removeDevice(final Connection connection){
		Device device = devicesByName.get(connection.transport.endpoint.id);
		devicesByName.remove(connection.transport.endpoint.id);
		systemIntegrator.onDeviceRemoved(device);
		for (DeviceListener l : deviceListeners)
			l.onChanged();
	}
	
	
	/**
	 * Unlike onDeviceAdded, this rebuilds the Device from a new BoundsMessage on an existing
	 * connection and tells the integrator the device changed rather than was added.
	 */
	private void addDevice(final Connection connection, final BoundsMessage message) {
		Device device = new Device(connection, new Dimension(message.width, message.height),
				message.scale, message.name);
		devicesByName.put(connection.transport.endpoint.id, device);
		systemIntegrator.onDeviceChanged(device);
		for (DeviceListener l : deviceListeners)
			l.onChanged();
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	// Control packets
	/////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public final void onPacket(final Connection connection, final Message packet) {
		// Dispatch is by message type; each branch casts the message to the class it handles, so a
		// type number paired with a different class would throw ClassCastException.
		if (packet.getType() == 1){
			ControlPacket cp = (ControlPacket) packet;
			if (cp.action == 1){
				if (!ConnectionHelper.startService(host, connection.transport.endpoint,
						cp.argument)){
					Logger.log(this, "Could not start service");
				}
			} else if (cp.action == 5){
				String path = Preferences.getInstance().getString("PREF_KEY_DATA_PATH");
				// The sender runs on its own thread, so onPacket returns without waiting for the
				// file to be sent.
				new Thread(new FileSender(host, connection.transport.endpoint, new File(path))).start();
			} else if (cp.action == 3){
				String ip = cp.argument;
				Logger.log("Wireless", "Starting");
				Logger.log("Wireless", "IP is " + ip);
				// The endpoint's mode is changed first and then a connection is opened to the
				// address carried in the packet argument; if connecting fails the method only logs
				// and returns.
				host.changeMode(connection.transport.endpoint, true, 5555, true, true);
				Logger.log("Wireless", "Changed mode");
				if (!host.connectTo(ip, 5555, true, true)){
					Logger.log("Wireless", "Connection failed");
					return;
				}
				Logger.log("Wireless", "Connected");
			} else if (cp.action == 4){
				host.changeMode(connection.transport.endpoint, false, -1, true, true);
			}
		} else if (packet.getType() == 2){
			MessagePacket mp = (MessagePacket) packet;
			Packet p = mp.packet;
			if (p.getType() == 1){
				systemIntegrator.typeText(((TextPacket) p).text);
			} else if (p.getType() == 6){
				BatchPacket bp = (BatchPacket) p;
				// a batch holding only the "DIRECT" entry is not queued
				if (bp.batch.entries.size() == 1 && bp.batch.entries.get(0).name.equals("DIRECT"))
					return;
				transferManager.enqueue(bp.batch);
			}
		} else if (packet.getType() == 3){
			addDevice(connection, (BoundsMessage) packet);
		} else if (packet.getType() == 4){
			FailureEvent event = (FailureEvent) packet;
			// A zero reason is treated as a file request: addressed to "server" it is served from
			// this machine, otherwise it is forwarded unchanged to the target device.
			if (event.reason != 0){
				if (event.reason == FailureEvent.TRANSFER_FAILED){
					transferManager.onFailure(event);
				}
			} else {
				if ("server".equals(event.target)){
					handleFileRequest(event.path, event.source);
				} else {
					sendToDevice(packet, event.target);
				}
			}
		} else if (packet.getType() == 5){
			FullMessage chunk = (FullMessage) packet;
			// Chunks addressed to "server" go to the listener registered for that exact path and
			// are dropped if none exists; all others are relayed to the target device.
			if ("server".equals(chunk.target)){
				ServerFileListener srvListener = serverListeners.get(chunk.path);
				if (srvListener != null){
					srvListener.onFileReceived(chunk.path, 
							chunk.data, chunk.finished);
				}
			} else {
				sendToDevice(packet, chunk.target);
			}
		}
	}
	
	public final boolean registerServerListener(final String file, 
			final ServerFileListener l) {
		// The listener is stored even when no connection exists and false is returned. A path
		// without "/" makes indexOf return -1 and substring throw StringIndexOutOfBoundsException.
		serverListeners.put(file, l);
		int endIndex = file.indexOf("/");
		String deviceName = file.substring(0, endIndex);
		FailureEvent fileRequest = new FailureEvent("server", deviceName, file);
		Connection c = getConnection(deviceName);
		if (c != null) {
			sendPacket(c, fileRequest);
			return true;
		}
		return false;
	}
	
	private void handleFileRequest(final String file, final String deviceName) {
		// For example "server/home/a.txt" becomes "home/a.txt"; access rights are still looked up
		// under the unstripped name.
		String strippedFilePath = file.replaceFirst("server/", "");
		Logger.log(this, deviceName+" requested "+strippedFilePath);
		if (!(accessRights.containsKey(file) && 
				accessRights.get(file).contains(deviceName))){
			Logger.log(this, deviceName+" does not have access to "+file);
			return;
		}
		List<String> accessList = accessRights.get(file);
		if (accessList != null){
			// The grant is consumed: one occurrence of the device id is removed, and the key is
			// deleted once its list is empty.
			accessList.remove(deviceName);
			if (accessList.size() > 0){
				accessRights.put(file, accessList);
			} else {
				accessRights.remove(file);
			}
		}
		if (getConnection(deviceName) == null){
			Logger.log(this, "No device found for name: " + deviceName);
			for (Device d : devicesByName.values())
				Logger.log(this, "Have device: " + d.getName());
		}
		File requestedFile = new File(strippedFilePath);
		if (requestedFile.exists()) {
			FileSupplier fileSupplier = new FileSupplier(requestedFile, deviceName);
			fileSuppliers.put(deviceName, fileSupplier);
			fileSupplier.listener = supplierListener;
			fileSupplier.start();
		} else
			Logger.log(this, "Requested file does not exist");
	}
	
	void sendToDevice(final Message m, final String deviceName){
		Connection con = getConnection(deviceName);
		if (con == null) return;
		sendPacket(con, m);
	}
	
	private Connection getConnection(final String deviceName){
		Device d = devicesByName.get(deviceName);
		if (d != null) return d.connection;
		return null;
	}
	
	public final void sendPacket(final Connection connection, final Message packet){		
		// Sends on one connection are serialized, so packets from the reader, integrator and
		// supplier threads are written to the transport one at a time.
		synchronized (connection) {
			if (!connection.sendBytes(packet.toBytes())){
				connectionHelper.handleFailure(connection);
			}
		}
	}
	
	public interface ServerFileListener {
		
		/**
		 * Called when a file was received from another device.
		 * 
		 * @param file path identifying the file
		 * @param data the data contained in the file
		 * @param finished whether this is the last data package that is sent for this file
		 */
		public void onFileReceived(final String file, final byte[] data, 
				final boolean finished);
	}
}

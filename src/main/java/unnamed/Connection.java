package unnamed;

/**
 * Connection over a transport.
 */
public final class Connection {
	
	PacketListener listener;
	ConnectionClosedListener closeListener;
	Transport transport;
	Receiver packetReader;
	
	public interface PacketListener {
		
		/**
		 * Called when a packet was received.
		 * @param connection the connection that received the packet
		 * @param packet the packet received
		 */
		void onPacket(Connection connection, Message packet);
	}
	
	/**
	 * Listener interface to get notified when this connection closes.
	 */
	public interface ConnectionClosedListener {
		/**
		 * Called when this connection closes.
		 * 
		 * @param connection the connection that closed
		 */
		void onClosed(Connection connection);
	}
	
	Receiver.DataListener readerListener = new Receiver.DataListener(){

		@Override
		public final void onData(final byte[] data) {
			Message packet = Message.parse(data);
			if (packet == null){
				close();
				return;
			}
			if (listener == null){
				Logger.log(this, "No listener for packet of type: " + packet.getType());
				return;
			}
			listener.onPacket(Connection.this, packet);
		}

		@Override
		public final void onEnd() {
			close();
		}
		
	};
	
	/**
	 * Creates a new connection on top of an existing transport.
	 */
	public Connection(final Transport t){
		transport = t;
	}
	
	/**
	 * Sends a byte array to the remote side. Closes the connection if sending fails.
	 * @param data the bytes to send
	 * @return always {@code true}
	 */
	public final boolean sendBytes(final byte[] data){
		boolean success = transport.send(data);
		if (!success){
			close();
		}
		return true;
	}
	
	void close(){
		if (packetReader != null)
			packetReader.stop();
		if (closeListener != null)
			closeListener.onClosed(this);
	}
	
	public final Endpoint getRemote(){
		return transport.endpoint;
	}

}

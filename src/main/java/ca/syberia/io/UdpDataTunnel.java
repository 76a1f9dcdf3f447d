package ca.syberia.io;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

/**
 * Provides an ability to disturb the flow of data across an
 * instable network connection. It uses UDP packets to 
 * connect the sending and receiving ports. 
 * 
 * Packet drops can be added using a boolean argument.
 * 
 */
class UdpDataTunnel extends Thread {

	private final static int BUFSIZE = 1000;

	/**
	 * Compared with millisecond differences, so 300000 means five minutes of forwarding between
	 * drop bursts.
	 */
	private final static long DROP_FREQUENCY = 300000;

	/**
	 * Upper bounds on burst size, used in rotation.
	 */
	private final static int[] MULTIPLIER = { 10, 30, 50, 100 };

	private final byte[] m_buf = new byte[BUFSIZE];

	private final DatagramSocket m_in;

	private final DatagramSocket m_out;

	private final boolean m_dropData;
	
	public UdpDataTunnel(DatagramSocket in, DatagramSocket out) {
		m_in = in;
		m_out = out;
		m_dropData = false;
	}

	public UdpDataTunnel(DatagramSocket in, DatagramSocket out, boolean dropData) {
		m_in = in;
		m_out = out;
		m_dropData = dropData;
	}

	@Override
    public void run() {
		DatagramPacket p = new DatagramPacket(m_buf, BUFSIZE);

		int numToDrop = 0;
		long t = System.currentTimeMillis();
		// Starts at 1, so the first burst uses index 2 (bound 50), and later bursts use 3, 0, 1.
		int losses = 1;
		try {
			while (true) {

				try {

					// receive() shrinks the packet length to the last datagram's size
					p.setLength(BUFSIZE);
					m_in.receive(p);
                    
					if (m_dropData == false) {
						// After receive the packet holds the sender's address, so it is sent back
						// to that address from the out socket.
						m_out.send(p);
					} else {

						if (numToDrop > 0) {
							// drop this package
							numToDrop--;
							// The quiet period restarts at each dropped packet.
							t = System.currentTimeMillis();
						} else if ((System.currentTimeMillis() - t) > DROP_FREQUENCY) {
							losses++;
							losses %= MULTIPLIER.length;
							// With bound 50 this gives 0..49, then -1..48 after the decrement. A
							// count of zero or less drops nothing more, but the packet that
							// triggered the draw is not sent.
							numToDrop = (int) (Math.random() * MULTIPLIER[losses]);
							numToDrop--;
						} else {
							m_out.send(p);
						}

					}
				} catch (SocketTimeoutException ex) {
					// ignore timeouts and keep receiving
				}
				
			}

		} catch (IOException e) {
			// socket failed or was closed; stop tunnelling
		} finally {
			m_in.close();
			m_out.close();
	    }
		
	}

	/**
	 * Starts the data tunnel. 
	 * <br/>
	 * Needs at least 2 command line arguments as follows:
	 * <br/>
	 * <br/>
	 * 1. IN PORT, the port to listen on<br/>
	 * 2. OUT PORT, the port to send on<br/>
	 * 3. DROP_DATA (optional), the 3rd argument will cause packets to be dropped
	 *    at varying rates
	 * 
	 * 
	 * @param args list of command line arguments.
	 */
	public static void main(String[] args) {
		if( args.length < 2) {
			System.out.println("Usage:\nDataTunnel [in_port] [out_port] [true/false drop data]");
			return;
		}
		try {
			boolean dropData = false;
			DatagramSocket in = new DatagramSocket(Integer.parseInt(args[0]));
			DatagramSocket out = new DatagramSocket(Integer.parseInt(args[1]));
			if( args.length > 2) {
				// Any value other than "true", ignoring case, leaves dropping off.
				dropData = Boolean.parseBoolean(args[2]);
			}
			
			final UdpDataTunnel tunnel = new UdpDataTunnel(in, out, dropData);
			tunnel.start();
		} catch (IOException e) {
			e.printStackTrace();
		} 

	}
}

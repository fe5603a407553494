/*
 * Wraps a TCP Socket that connects with a timeout and writes text or raw bytes. When a listener is
 * set, it runs one background thread that polls the input stream and hands each chunk to the
 * listener. Each didReadData call returns how many bytes to read next. The socket, streams, thread
 * and running flag are shared between caller threads and the reader; connectToHost and close take
 * the object's lock to replace or tear them down.
 */
package com.jalsalor.utils;

import com.torrorel.model.sources.OnSocketListener;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public class AsyncSocket {
	public static final String TAG = "AsyncSocket";
	public static final int MAX_FRAME_SIZE = 512 * 1024;
	public static final int BUFFER_SIZE_FOR_HEADER = 4 * 1024;
	public static final int BUFFER_SIZE = 1024;

	/**
	 * Together with NO_DATA_SLEEP_TIME this bounds idle polling, since every empty poll sleeps 5
	 * ms before being counted.
	 */
	private static final int NO_DATA_RETRY_TIMES = 5000;
	private static final int NO_DATA_SLEEP_TIME = 5;
	private OnSocketListener _listener = null;
	private Socket _socket = null;
	private InetAddress _serverAddr = null;
	private SocketAddress _socketAddress = null;
	private BufferedWriter _out = null;
	private OutputStream _os = null;
	private InputStream _in = null;
	private boolean _isRunning = false;
	private volatile Thread _thread;

	public void setListener(OnSocketListener listener) {
		_listener = listener;
	}

	public boolean connectToHost(String serverIp, int port, int timeout) {
		try {
			synchronized (this) {
				// A reader from an earlier connection is stopped first. Clearing the flag ends its
				// loop at the next check, the 200 ms sleep gives it time to see that, and the
				// interrupt breaks it out of a sleep.
				if (_isRunning) {
					_isRunning = false;
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					synchronized (_thread) {
						_thread.interrupt();
					}
					_thread = null;
				}
				_serverAddr = InetAddress.getByName(serverIp);

				if (_socketAddress != null) {
					_socketAddress = null;
				}
				_socketAddress = new InetSocketAddress(_serverAddr, port);

				if (_socket != null) {
					synchronized (_socket) {
						_socket.close();
					}
					_socket = null;
				}
				// A fresh Socket is made for each connection; the 512 KB receive buffer matches
				// the largest read the reader performs.
				_socket = new Socket();
				_socket.connect(_socketAddress, timeout);
				_socket.setReceiveBufferSize(MAX_FRAME_SIZE); // 512k
				_socket.setKeepAlive(true);
				_out = new BufferedWriter(new OutputStreamWriter(_socket.getOutputStream()));
				_os = _socket.getOutputStream();
				_in = _socket.getInputStream();
				_in.mark(MAX_FRAME_SIZE);

				// Without a listener the connection is still made and true is returned, but no
				// reader thread starts.
				if (_listener != null) {
					_listener.didConnectToHost(serverIp, port);
					_isRunning = true;
					_thread = new Thread(runnable);
					_thread.start();
				}
				return true;
			}

		} catch (UnknownHostException e) {
			// Either failure closes whatever was already opened and returns false.
			close();
			e.printStackTrace();
		} catch (IOException e) {
			close();
			e.printStackTrace();
		}

		return false;
	}

	public boolean isConnected() {
		return _socket == null ? false : _socket.isConnected();
	}

	/**
	 * Tears down the connection and then tells the listener, even when no socket was open.
	 */
	public void disconnect() {
		if (_socket != null) {
			close();
		}

		if (_listener != null) {
			synchronized (_listener) {
				_listener.onSocketDidDisconnect();
			}
		}
	}

	/**
	 * Encodes with the platform default charset and decodes as UTF-8 before the writer encodes
	 * again. didWriteData fires whether or not anything was written.
	 */
	public void writeData(String s) {
		try {
			if (_out != null) {
				synchronized (_out) {
					_out.write(new String(s.getBytes(), "UTF-8"));
					_out.flush();
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (_listener != null) {
			synchronized (_listener) {
				_listener.didWriteData();
			}
		}
	}

	/**
	 * Raw bytes go straight to the socket stream; flushing _out then flushes that same stream.
	 */
	public void writeData(byte[] s) {
		try {
			if (_os != null) {
				synchronized (_os) {
					_os.write(s);
				}
				synchronized (_out) {
					_out.flush();
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (_listener != null) {
			synchronized (_listener) {
				_listener.didWriteData();
			}
		}
	}

	/**
	 * Reader loop. len starts at MAX_FRAME_SIZE and is replaced after every poll by the listener's
	 * return value, including polls that read nothing (size 0). read is called only when available
	 * reports waiting bytes.
	 */
	Runnable runnable = new Runnable() {
		public void run() {
			if (_listener == null) {
				return;
			}
			// number of bytes the listener asks for next
			int len = MAX_FRAME_SIZE;
			int noDataCount = 0;
			byte[] buffer = new byte[MAX_FRAME_SIZE];
			while (_isRunning && _thread != null && !_thread.isInterrupted()) {
				int size = 0;
				try {
					// A request above the buffer size ends the reader. For example, a listener
					// returning 600000 stops it with ERROR_ID_NEED_TO_RECONNECT instead of reading
					// past the buffer.
					if (len > MAX_FRAME_SIZE) {
						LogEx.e(TAG, "size out of bound - " + len);
						_listener.willDisconnectWithError(ID_Defs.ERROR_ID_NEED_TO_RECONNECT);
						_isRunning = false;
						break;
					}

					if (_in != null && _in.available() > 0) {
						size = _in.read(buffer, 0, len);
					}
				} catch (IOException e1) {
					e1.printStackTrace();
					_listener.willDisconnectWithError(ID_Defs.ERROR_ID_READ_SOCKET_FAIL);
					// A read failure returns at once, skipping the ownership check and disconnect
					// at the end of run.
					return;
				}
				
				len = _listener.didReadData(buffer, size);
				// When data arrived, a positive len keeps reading; zero or less is reported as a
				// read failure and ends the loop.
				if (size > 0) {
					noDataCount = 0;
					if (len > 0) {
						continue;
					}

					_listener.willDisconnectWithError(ID_Defs.ERROR_ID_READ_SOCKET_FAIL);
					_isRunning = false;

				} else {
					try {
						Thread.sleep(NO_DATA_SLEEP_TIME);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// noDataCount is compared before it is incremented, so old values 0 through
					// 5000 continue and the 5002nd consecutive empty poll ends the loop.
					if (noDataCount++ <= NO_DATA_RETRY_TIMES) {
						continue;
					}
					// will disconnect if no data is read for about 25 seconds
					_listener.willDisconnectWithError(ID_Defs.ERROR_ID_NEED_TO_RECONNECT);
					_isRunning = false;
				}

				// Reached only by the stopping paths above; every continue skips it.
				break;
			}

			synchronized (AsyncSocket.this) {
				// A connectToHost that replaced this reader owns the new socket and reader now.
				if (_thread != null && _thread != Thread.currentThread()) {
					return;
				}
			}
			// This reader still owns the connection, so it disconnects, which closes the socket
			// and notifies the listener.
			_isRunning = false;
			disconnect();
		}
	};

	/**
	 * Repeatable teardown: closes and nulls each stream and the socket, then interrupts the
	 * reader. An IOException from one close skips the steps after it.
	 */
	private void close() {
		synchronized (this) {
			try {
				_isRunning = false;

				if (_in != null) {
					synchronized (_in) {
						_in.close();
					}
					_in = null;
				}

				if (_os != null) {
					synchronized (_os) {
						_os.close();
					}
					_os = null;
				}

				if (_out != null) {
					synchronized (_out) {
						_out.close();
					}
					_out = null;
				}

				if (_socket != null) {
					synchronized (_socket) {
						_socket.close();
					}
					_socket = null;
				}

				if (_thread != null) {
					synchronized (_thread) {
						_thread.interrupt();
					}
					_thread = null;
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}

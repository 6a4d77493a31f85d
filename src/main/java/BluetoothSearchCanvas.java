/*
 * Shows a full-screen canvas that finds nearby Bluetooth devices on a worker thread, lists their
 * friendly names, and on the fire key searches the chosen device for a service, opens a stream
 * connection, exchanges a short handshake and hands the streams to the midlet to start a
 * multiplayer mode. The worker in run starts an inquiry and waits on the canvas monitor until
 * inquiryCompleted stores the result and notifies. The key handler does the same wait for
 * servicesDiscovered or serviceSearchCompleted. searchState tells cancelPendingSearch which search
 * to cancel, and stopWorker clears running, which the checks between steps read to return early.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class BluetoothSearchCanvas extends GameCanvas implements Runnable, DiscoveryListener
{
	private int screenWidth;

	private int screenHeight;

	private DiscoveryAgent discoveryAgent;

	private RunMidlet midlet;

	private Vector devices;

	/**
	 * Result code passed to inquiryCompleted, read by run after its wait ends.
	 */
	private int discoveryCode;

	/**
	 * Static, so the open connection is reachable outside this canvas; reset closes and clears it.
	 */
	public static StreamConnection connection;

	private OutputStream outputStream;

	private InputStream inputStream;

	private boolean listReady;

	/**
	 * List cursor, also reused in the handshake to hold the game mode byte read from the peer.
	 */
	private int selectedIndex = 0;

	private String[] deviceNames;

	private String statusText = " ";

	/**
	 * First service record found on the selected device; null after a search means none matched.
	 */
	private ServiceRecord serviceRecord;

	private Thread worker;

	private boolean running = true;

	/**
	 * Transaction id returned by searchServices, needed by cancelServiceSearch.
	 */
	private int searchId;

	/**
	 * 0 means no search, 1 means a device inquiry is pending, 2 means a service search is pending.
	 */
	private int searchState;

	public BluetoothSearchCanvas(RunMidlet midlet)
	{
		super(false);
		setFullScreenMode(true);
		this.midlet = midlet;
		devices = new Vector();
		screenWidth = getWidth();
		screenHeight = getHeight();
		worker = new Thread(this);
		// Discovery begins as soon as the canvas is constructed, on this separate thread.
		worker.start();
	}

	public final void run()
	{
		try
		{
			discoveryAgent = LocalDevice.getLocalDevice().getDiscoveryAgent();
			// The last argument is how far left of the centre the text starts: with a 240-pixel
			// width, 18*240/52 is 83, so the text begins at x=37.
			showMessage("/Images/taxi_ORG2.png", "you are connecting",
					18 * screenWidth / 52);
			if (!running)
				return;
		} catch (Exception ex)
		{
			ex.printStackTrace();
			showMessage("/Images/taxi_ORG2.png", "Can't initialize bluetooth",
					25 * screenWidth / 52);
			return;
		}
		// Set before the inquiry starts so a cancel arriving meanwhile targets the inquiry.
		searchState = 1;
		devices.removeAllElements();
		try
		{
			// startInquiry returns at once; devices arrive through deviceDiscovered and the end
			// through inquiryCompleted, on another thread.
			discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
			showMessage("/Images/taxi_ORG2.png", "Searching",
					9 * screenWidth / 52);
			if (!running)
				return;
		} catch (BluetoothStateException e1)
		{
			e1.printStackTrace();
			return;
		}
		try
		{
			synchronized (this)
			{
				// Blocks until inquiryCompleted or stopWorker calls notify.
				wait();
			}
			if (!running)
				return;
		} catch (InterruptedException ex)
		{
			ex.printStackTrace();
		}
		switch (discoveryCode)
		{
		case DiscoveryListener.INQUIRY_COMPLETED:
			// With nothing found the worker shows a message for one second, clears all state and
			// ends.
			if (devices.size() == 0)
			{
				showMessage("/Images/taxi_ORG2.png", "No devices in range",
						19 * screenWidth / 52);
				try
				{
					Thread.sleep(1000);
				} catch (InterruptedException ex)
				{
					ex.printStackTrace();
				}
				reset();
				return;
			} else
			{
				statusText = " searching";
			}
			deviceNames = new String[devices.size()];
			if (!running)
				return;
			showMessage("/Images/taxi_ORG2.png", "Searching " + devices.size(),
					9 * screenWidth / 52);
			for (int i = 0; i < devices.size(); i++)
			{
				try
				{
					if (!running)
						return;
					RemoteDevice remoteDevice = (RemoteDevice) devices
							.elementAt(i);
					if (!running)
						return;
					// Passing false lets the stack return a cached name; a name that fails stays
					// null and drawDeviceList skips it.
					deviceNames[i] = remoteDevice.getFriendlyName(false);
					drawDeviceList();
				} catch (BluetoothStateException bse)
				{
					bse.printStackTrace();
				} catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
			statusText = " ";
			drawDeviceList();
			// Only from here do the arrow and fire keys act on the list.
			listReady = true;
			break;
		// Reported after cancelInquiry, so nothing more is done.
		case DiscoveryListener.INQUIRY_TERMINATED:
			break;
		case DiscoveryListener.INQUIRY_ERROR:
			showMessage("/Images/taxi_ORG2.png",
					"Device discovering error...", 27 * screenWidth / 52);
			break;
		default:
			System.err
					.println("system error: unexpected device discovery code: "
							+ discoveryCode);
			stopWorker();
			reset();
			break;
		}
	}

	private void cancelPendingSearch()
	{
		synchronized (this)
		{
			if (searchState == 1)
			{
				discoveryAgent.cancelInquiry(this);
			} else if (searchState == 2)
			{
				discoveryAgent.cancelServiceSearch(searchId);
			}
		}
	}

	/**
	 * Called once per found device; indexOf relies on RemoteDevice.equals, which compares device
	 * addresses, so repeats are dropped.
	 */
	public final void deviceDiscovered(RemoteDevice remoteDevice,
			DeviceClass deviceClass)
	{
		if (devices.indexOf(remoteDevice) == -1)
		{
			devices.addElement(remoteDevice);
		}
	}

	/**
	 * Keeps only the first record of the first callback and wakes the waiting key handler; later
	 * callbacks return without notifying. A null array still notifies, leaving serviceRecord null.
	 */
	public final void servicesDiscovered(int transID,
			ServiceRecord[] serviceRecords)
	{
		if (serviceRecord == null)
		{
			if (serviceRecords != null)
			{
				serviceRecord = serviceRecords[0];
			}
		} else
			return;
		synchronized (this)
		{
			notify();
		}
	}

	/**
	 * Notifies only when no record was found, since servicesDiscovered has already woken the
	 * waiter otherwise; the handler then shows "Incorrect selection".
	 */
	public final void serviceSearchCompleted(int transID, int respCode)
	{
		if (serviceRecord == null)
		{
			synchronized (this)
			{
				notify();
			}
		} else
			return;
	}

	public final void inquiryCompleted(int discoveryType)
	{
		discoveryCode = discoveryType;
		synchronized (this)
		{
			notify();
		}
	}

	/**
	 * Closes the connection and streams only when both streams are set, then clears every search
	 * field; devices becomes null here.
	 */
	private void reset()
	{
		try
		{
			if (outputStream != null & inputStream != null)
			{
				if (connection != null)
				{
					connection.close();
					connection = null;
				}
				outputStream.close();
				inputStream.close();
				outputStream = null;
				inputStream = null;
			}
			screenWidth = 0;
			screenHeight = 0;
			searchState = 0;
			discoveryAgent = null;
			devices = null;
			discoveryCode = 0;
			listReady = false;
			selectedIndex = 0;
			serviceRecord = null;
			deviceNames = null;
			System.gc();
		} catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
	}

	private void stopWorker()
	{
		// Wakes the worker if it is blocked in wait.
		synchronized (this)
		{
			notify();
		}
		try
		{
			running = false;
			// Blocks the caller until run returns.
			worker.join();
			System.gc();
		} catch (InterruptedException ex)
		{
			ex.printStackTrace();
		}
	}

	private void showMessage(String imagePath, String message, int width)
	{
		System.out.println(imagePath + "  " + message);
		try
		{
			Graphics g = getGraphics();
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(255, 255, 255);
			// A path of " " draws text only.
			if (!imagePath.equals(" "))
			{
				Image image = Image.createImage(imagePath);
				g.drawImage(image, screenWidth / 2, screenHeight / 2,
						Graphics.VCENTER | Graphics.HCENTER);
			}
			// "back" is anchored at the bottom-right corner.
			g.drawString(message, (screenWidth / 2) - width, screenHeight / 2,
					Graphics.TOP | Graphics.LEFT);
			g.drawString("back", screenWidth, screenHeight, Graphics.BOTTOM	| Graphics.RIGHT);
			flushGraphics();
		} catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
	}

	/**
	 * Redraws the whole list from deviceNames; row i is drawn at y=(i+2)*height/10+20, so on a
	 * 320-pixel height row 0 sits at 84 and row 1 at 116, with the selected row in red.
	 */
	private void drawDeviceList()
	{
		try
		{
			Graphics g = getGraphics();
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(255, 255, 255);
			Image image = Image.createImage("/Images/taxi_ORG2.png");
			g.drawImage(image, screenWidth / 2, screenHeight / 2,Graphics.VCENTER | Graphics.HCENTER);
			g.drawString("back", screenWidth, screenHeight, Graphics.BOTTOM| Graphics.RIGHT);
			g.drawString(statusText, screenWidth / 10, screenHeight / 10 + 20,
					Graphics.TOP | Graphics.LEFT);
			for (int i = 0; i < devices.size(); i++)
			{
				if (selectedIndex == i)
				{
					g.setColor(255, 0, 0);
				} else
				{
					g.setColor(255, 255, 255);
				}
				if (deviceNames[i] != null)
				{
					g.drawString(deviceNames[i], screenWidth / 10,
							(i + 2) * screenHeight / 10 + 20, Graphics.TOP | Graphics.LEFT);
				}
			}
			flushGraphics();
		} catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
	}

	public final void keyPressed(int keyCode)
	{
		// either of these keys cancels the search, shuts the screen down and returns to the menu
		if(keyCode==-7)
		{
			cancelPendingSearch();
			stopWorker();
			reset();
			midlet.backToMenu(0);
		}
		if (keyCode == -11)
		{
			cancelPendingSearch();
			stopWorker();
			reset();
			midlet.backToMenu(0);
		}
		// Game actions map the device's keys to UP, DOWN and FIRE.
		int keyAction = getGameAction(keyCode);
		if (listReady)
		{
			if (keyAction == Canvas.UP)
			{
				// The cursor wraps: with three devices, UP at 0 gives 2 and DOWN at 2 gives 0.
				if (selectedIndex == 0)
				{
					selectedIndex = devices.size();
				}
				selectedIndex--;
			} else if (keyAction == Canvas.DOWN)
			{
				selectedIndex++;
				if (selectedIndex == devices.size())
				{
					selectedIndex = 0;
				}
			} else if (keyAction == Canvas.FIRE)
			{
				// Marks a service search as pending for cancelPendingSearch.
				searchState = 2;
				showMessage("/Images/taxi_ORG2.png",
						"Search Other Player", 19 * screenWidth / 52);
				search:
				{
					// searchServices only returns records that contain every UUID in this set.
					final UUID uuid = new UUID(0x1101);
					UUID[] searchUuidSet = new UUID[2];
					searchUuidSet[0] = uuid;
					// false marks the string as a full 128-bit UUID.
					searchUuidSet[1] = new UUID(
							"F0E0D0C0B0A000908070605040302010", false);
					if (!running)
						break search;
					// The search starts while this thread holds the lock, so its callbacks cannot
					// notify before the wait below.
					synchronized (this)
					{
					try
					{
						final RemoteDevice dev = (RemoteDevice) devices.elementAt(selectedIndex);
						if (!running)
							break search;
						// A null attribute set requests only the default attributes; the callbacks
						// notify once records or completion arrive.
						searchId = discoveryAgent.searchServices(
								null, searchUuidSet, dev, this);
						System.gc();
					} catch (BluetoothStateException e1)
					{
						e1.printStackTrace();
						break search; // no search started, so no callback would end the wait
					}
						try
						{
							// Releases the monitor while waiting, so servicesDiscovered,
							// serviceSearchCompleted or stopWorker can notify.
							wait();
							if (!running)
								break search;
						} catch (InterruptedException ex)
						{
							ex.printStackTrace();
						}
					}
					showMessage("/Images/taxi_ORG2.png",
							"connecting", 10*screenWidth/52);
					if (serviceRecord != null)
					{
						try
						{
							if (!running)
								break search;
							// Builds a URL asking for no authentication or encryption, without
							// requiring this device to be master.
							String url = serviceRecord.getConnectionURL(
									ServiceRecord.NOAUTHENTICATE_NOENCRYPT,
									false);
							connection = (StreamConnection) Connector.open(url);
							if (!running)
								break search;
							outputStream = connection.openOutputStream();
							if (!running)
								break search;
							inputStream = connection.openInputStream();
							// handshake: send request byte, then read game mode and game settings
							byte[] request = new byte[1];
							request[0] = 4;
							if (!running)
								break search;
							outputStream.write(request);
							outputStream.flush();
							if (!running)
								break search;


							// read returns -1 at end of stream, which matches neither mode below.
							selectedIndex = inputStream.read();
							System.out.println("------------------------------------------------" + selectedIndex);
							// The next three bytes are the hardness, the vehicle index and the map
							// index, each from 0 to 255.
							int hardness = inputStream.read();
							int vehicleIndex = inputStream.read();
							int mapIndex = inputStream.read();
							if (!running)
								break search;
							showMessage("/Images/taxi_ORG2.png",
									"Connected with Player", 21*screenWidth/52);
							// Any mode other than 10 or 11 starts no game but still drops the
							// streams and stops the worker.
							if (selectedIndex == 10)//hot pursuit
							{

								midlet.hotPursuit(inputStream,outputStream,hardness,false,vehicleIndex,mapIndex);
							}
							
							else if (selectedIndex == 11)//challenge
							{
								midlet.challengeMultiplayer(inputStream, outputStream, hardness,false, vehicleIndex,mapIndex);
							}
							


							// The streams now belong to the started game; clearing the fields
							// keeps reset from closing them.
							inputStream = null;
							outputStream = null;
							stopWorker();

						} catch (IOException ioe)
						{
							// On any stream or connection failure the user sees an error, then the
							// cursor and record are cleared so another FIRE starts afresh.
							try
							{
								showMessage("/Images/taxi_ORG2.png",
										"Conncetion error", 16*screenWidth/52);
								Thread.sleep(1000);
								selectedIndex = 0;
								serviceRecord = null;
								drawDeviceList();
							} catch (InterruptedException ex)
							{
								ex.printStackTrace();
							}
						}
					} else
					{
						try
						{
							showMessage("/Images/taxi_ORG2.png",
									"Incorrect selection", 16*screenWidth/52);
							Thread.sleep(1000);
							selectedIndex = 0;
							serviceRecord = null;
							drawDeviceList();
						} catch (InterruptedException ex)
						{
							ex.printStackTrace();
						}
					}
				}
			}
			// Every key handled while the list is ready ends with a redraw.
			System.out.println(selectedIndex);
			drawDeviceList();
		}
	}

}

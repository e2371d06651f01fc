/*
 * Splits incoming GPS text into lines and sends each line to Unity through CbData. Bluetooth
 * streams go through ReadDataFromStream, which starts a worker thread that polls the stream. Text
 * that is already decoded, from the phone's GPS or from UDP, goes through ReadDataFromStrings. The
 * worker's state is static, so only one stream reader is tracked at a time, and StopReading ends
 * it by setting the flag that the loop checks.
 */
package com.talnenex.fieldcompanion.androidgpsplugin;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;

/**
 * Class to read data from a GPS Device !
 * Data is always structure by line
 * The class will parse the data by line and send them through CbData to UNITY
 */
public class CDataReader {

	private static volatile Thread workerThread;
	private static int readBufferPosition;
	private static volatile boolean stopWorker;
	
	public static void ReadDataFromStream(final InputStream inputStream)
	{
		readBufferPosition = 0;
		stopWorker = false;
		workerThread = new Thread(new Runnable()
		{
			
			
		    @Override
		    public void run()
		    {
		    	// Polls available() instead of blocking on read; the loop ends on interrupt, on
		    	// StopReading, after an IOException, or once a newer worker has replaced this one.
		    	// The line is collected across reads, so a line that arrives in two reads stays whole.
		    	byte[] packetBytes = new byte[1024];
		    	while(Thread.currentThread() == workerThread && !workerThread.isInterrupted() && !stopWorker)
	            {
	                try
	                {
	                    int bytesAvailable = inputStream.available();                        
	                    if(bytesAvailable > 0)
	                    {
	                        
	                        byte[] readBuffer = new byte[bytesAvailable];
	                        inputStream.read(readBuffer);
	                        for(int i=0;i<bytesAvailable;i++)
	                        {
	                            // A line longer than the buffer loses its start: once the
	                            // position reaches the buffer's length, it resets to 0 and that
	                            // byte is not stored.
	                            if(readBufferPosition < packetBytes.length)
	                            {
	                                byte b = readBuffer[i];
	                                // Only '\n' ends a line, so a '\r' before it stays at the end
	                                // of the line that is sent.
	                                if(b == '\n')
	                                {                          
	                                    byte[] encodedBytes = new byte[readBufferPosition];
	                                    System.arraycopy(packetBytes, 0, encodedBytes, 0, encodedBytes.length);
	                                    String data = new String(encodedBytes, "US-ASCII");
	                                    readBufferPosition = 0; 
	                                    UnityPlayer.UnitySendMessage(MainManager.GameObjectCb, MainManager.CbData, data);
	                                }
	                                else
	                                {
	                                	packetBytes[readBufferPosition++] = b;
	                                }
	                            }
	                            else
	                            {
	                            	readBufferPosition = 0;
	                            }
	                        }
	                    }
	                }catch(IOException e)
	                {
	                	String cbMsg = "CANT_READ_DATA ";
						cbMsg+=e.getMessage();
						UnityPlayer.UnitySendMessage(MainManager.GameObjectCb, MainManager.CbError, cbMsg);
						// A read failure reports CANT_READ_DATA followed by the exception message,
						// then ends the loop; a replaced worker leaves the flag to the newer one.
						if (Thread.currentThread() == workerThread) stopWorker = true;
	                }
	            }
		    }

		});

		workerThread.start();
	}
	
	public static void ReadDataFromStrings(String data)
	{
		// Any run of CR and LF counts as one separator, so "A\r\nB\r\n" yields "A" and "B".
		// Trailing empty strings are dropped, but input that begins with a newline yields a
		// leading empty line.
		String[] nmeaLines = data.split("[\\r\\n]+");
		for (String line : nmeaLines)
			UnityPlayer.UnitySendMessage(MainManager.GameObjectCb, MainManager.CbData, line);
	}
	
	public static void StopReading()
	{
		// Only sets the flag; the worker stops when it next checks its loop condition.
		stopWorker = true;
	}
	
}

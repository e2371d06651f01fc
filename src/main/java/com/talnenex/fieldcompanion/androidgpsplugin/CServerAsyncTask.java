/*
 * Listens for GPS text sent as UDP datagrams on port 8988 from a background AsyncTask, and
 * forwards each datagram's text to CDataReader as lines. The socket and isRunning are static, so
 * CloseSocketServer can stop the loop from another thread. Closing the socket makes the blocked
 * receive throw, and the catch block then reports that to Unity.
 */
package com.talnenex.fieldcompanion.androidgpsplugin;

import android.os.AsyncTask;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;

public class CServerAsyncTask extends AsyncTask<Void, Void, String> {

    private static DatagramSocket dataServerSocket;
    private static ServerSocket serverSocket;
    private static Socket clientSocket;

    public static boolean isRunning;

    public static void CloseSocketServer()
    {
        try {

            isRunning = false;
            // Each open socket is closed and the reader stopped, so calling this again after a
            // close does nothing.
            if (serverSocket != null && !serverSocket.isClosed()) {
                serverSocket.close();
                CDataReader.StopReading();
            }
            if (dataServerSocket!=null && !dataServerSocket.isClosed())
            {
                dataServerSocket.close();
                CDataReader.StopReading();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {

            // Kept in the field so that CloseSocketServer can close it
            dataServerSocket=new DatagramSocket(8988);
            isRunning = true;

            while (isRunning) {

            	// Datagrams longer than 2048 bytes are truncated to the buffer size.
            	byte recBuf[] = new byte[2048];
                DatagramPacket packet = new DatagramPacket(recBuf, recBuf.length);
                dataServerSocket.receive(packet);
                // Only the received bytes are decoded, using the packet's offset and length, so
                // stale bytes in the buffer are never sent.
                CDataReader.ReadDataFromStrings(new String(packet.getData(), packet.getOffset(), packet.getLength(), "US-ASCII"));
                packet.setLength(recBuf.length);
            }
        } catch (IOException ex) {

        	// Also reached when CloseSocketServer closes the socket during receive, so a normal
        	// stop is reported as a server error too.
        	UnityPlayer.UnitySendMessage(MainManager.GameObjectCb, MainManager.CbError, "Server error on running task :" + ex.getMessage());
            CloseSocketServer();
            isRunning = false;
        }
        return null;
    }

}

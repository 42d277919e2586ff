/*
 * Runs on its own thread, reading the socket and handing each chunk of received bytes to
 * SettingActivity.UIupdater as message 0, with the byte count in arg1 and the bytes in obj. write
 * sends bytes out on the same socket from the caller's thread.
 */
package ir.norlarel.wi_firemote5;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class CommsThread extends Thread
{
    private final InputStream inputStream;
    private final OutputStream outputStream;

    public CommsThread(Socket socket) throws IOException {
        this.inputStream = socket.getInputStream();
        this.outputStream = socket.getOutputStream();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[1024];
        try {
            int bytes;
            while ((bytes = inputStream.read(buffer)) != -1) {
                // The chunk is copied because the next read reuses buffer while the handler may
                // not have handled the message yet.
                SettingActivity.UIupdater.obtainMessage(0, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
            }
        } catch (IOException ioe) {
            Log.d("Sockets", "read: " + ioe);
        }
    }

    public void write(byte[] bytes) {
        try {
            outputStream.write(bytes);
        } catch (IOException ioe) {
            Log.d("Sockets", "write: " + ioe);
        }
    }
}

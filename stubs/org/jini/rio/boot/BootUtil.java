/* Stand-in for the Rio boot utilities (not served): host address and a free port. */
package org.jini.rio.boot;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;

/**
 * Network helpers used when starting services.
 */
public class BootUtil
{
    /**
     * @return the IP address of the local host, as text
     */
    public static String getHostAddress() throws UnknownHostException
    {
        return InetAddress.getLocalHost().getHostAddress();
    }

    /**
     * @return a port that was free when asked; the socket that found it is closed again
     */
    public static int getAnonymousPort() throws IOException
    {
        ServerSocket socket = new ServerSocket(0);
        try
        {
            return socket.getLocalPort();
        }
        finally
        {
            socket.close();
        }
    }
}

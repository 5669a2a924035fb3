/* Stand-in for the Rio Webster class server (not served): a small HTTP server for files. */
package org.jini.rio.tools.webster;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Serves the files under its root folders over HTTP GET, one request per connection, from a daemon
 * thread. A request path is looked up in each root in turn; the first existing file is sent.
 */
public class Webster implements Runnable
{
    private final ServerSocket _serverSocket;
    private final List<File> _roots = new ArrayList<File>();

    /**
     * @param port the port to listen on; 0 takes any free port
     * @param roots folders to serve, separated by ';'
     * @param address the address to bind to
     */
    public Webster(int port, String roots, String address) throws IOException
    {
        StringTokenizer tokens = new StringTokenizer(roots, ";");
        while (tokens.hasMoreTokens())
        {
            String root = tokens.nextToken().trim();
            if (root.length() > 0)
                _roots.add(new File(root));
        }

        _serverSocket = new ServerSocket(port, 50, InetAddress.getByName(address));
        Thread thread = new Thread(this, "Webster-" + _serverSocket.getLocalPort());
        thread.setDaemon(true);
        thread.start();
    }

    public void run()
    {
        while (true)
        {
            Socket socket;
            try
            {
                socket = _serverSocket.accept();
            }
            catch (IOException e)
            {
                return;
            }

            try
            {
                serve(socket);
            }
            catch (IOException e)
            {
                // the client went away; serve the next one
            }
            finally
            {
                try
                {
                    socket.close();
                }
                catch (IOException e)
                {
                    // nothing left to do with this connection
                }
            }
        }
    }

    private void serve(Socket socket) throws IOException
    {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
        String requestLine = in.readLine();
        String header = in.readLine();
        while (header != null && header.length() > 0)
            header = in.readLine();

        OutputStream out = socket.getOutputStream();
        StringTokenizer tokens = new StringTokenizer(requestLine == null ? "" : requestLine);
        String method = tokens.hasMoreTokens() ? tokens.nextToken() : "";
        String path = tokens.hasMoreTokens() ? tokens.nextToken() : "/";

        // Only GET is served, so HEAD also gets 404 here, whereas Rio's Webster answers HEAD
        // requests.
        File file = method.equals("GET") ? findFile(path) : null;
        if (file == null)
        {
            out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes("ISO-8859-1"));
            out.flush();
            return;
        }

        out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + file.length()
            + "\r\n\r\n").getBytes("ISO-8859-1"));
        InputStream fileIn = new FileInputStream(file);
        try
        {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = fileIn.read(buffer)) != -1)
                out.write(buffer, 0, read);
        }
        finally
        {
            fileIn.close();
        }
        out.flush();
    }

    /**
     * @return the first regular file under a root that matches the request path, or null
     */
    private File findFile(String path) throws IOException
    {
        path = URLDecoder.decode(path, "UTF-8");
        while (path.startsWith("/"))
            path = path.substring(1);

        for (File root : _roots)
        {
            File file = new File(root, path);
            if (file.isFile())
                return file;
        }
        return null;
    }
}

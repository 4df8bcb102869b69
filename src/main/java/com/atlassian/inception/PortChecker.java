/*
 * Tests whether a TCP port number is in range and whether a server socket can currently be bound
 * to it. canConnect opens a ServerSocket, reports whether it bound, and closes it again in the
 * finally block.
 */
package com.atlassian.inception;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public class PortChecker
{
    private static final int MAX_PORT = 65535;

    private int port = 0;

    public PortChecker(int port)
    {
        this.port = port;
    }

    /**
     * The valid range is 1 to 65535; for example, 0 and 65536 both fail.
     */
    public boolean isValidPortRange()
    {
        return (this.port > 0) && (this.port <= MAX_PORT);
    }

    public boolean canConnect(InetAddress localInterface)
    {
        ServerSocket serverSocket = null;

        try
        {
            // A null interface binds to all local addresses, and a backlog of 0 means the default
            // queue length. An IOException, for example when the port is already in use, yields
            // false.
            serverSocket = (localInterface == null) ? new ServerSocket(this.port)
                    : new ServerSocket(this.port, 0, localInterface);
            if (serverSocket.isBound())
            {
                return true;
            }

        }
        catch (IOException e)
        {
            return false;
        }
        finally
        {
            if (serverSocket != null)
            {
                try
                {
                    serverSocket.close();
                }
                catch (IOException ignored) { }
            }
        }

        return false;
    }
}

/*
 * Tests that PortChecker accepts only ports 1 to 65535, and that canConnect reports a port as free
 * only when nothing holds it.
 */
package com.atlassian.inception;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class PortCheckerTest
{
    @Test
    void acceptsOnlyPortsFromOneTo65535()
    {
        assertFalse(new PortChecker(0).isValidPortRange());
        assertFalse(new PortChecker(65536).isValidPortRange());
        assertTrue(new PortChecker(1).isValidPortRange());
        assertTrue(new PortChecker(65535).isValidPortRange());
    }

    @Test
    void portHeldOpenIsNotFreeAndReleasedPortIs() throws Exception
    {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system pick a free port, and binding to loopback keeps the check local;
        // while this socket is open the port counts as taken.
        ServerSocket held = new ServerSocket(0, 0, loopback);
        PortChecker checker = new PortChecker(held.getLocalPort());
        assertFalse(checker.canConnect(loopback));

        held.close();
        assertTrue(checker.canConnect(loopback));
    }
}

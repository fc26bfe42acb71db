/*
 * Tests the server end to end against a stub COM1 process, and checks that a handler exception
 * closes its channel. The first test captures System.out, runs TcpServer.main on port 18888 in a
 * daemon thread, and matches the lines printed for each message sent.
 */
package server;

import static org.junit.Assert.*;

import io.netty.channel.embedded.EmbeddedChannel;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.FutureTask;
import org.junit.Test;

public class TcpServerTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * Polls the captured output every 100 ms for about 10 seconds, then asserts, using the whole
     * output as the failure message.
     */
    private void waitFor(String text) throws Exception {
        for (int i = 0; i < 100 && !out.toString("UTF-8").contains(text); i++) {
            Thread.sleep(100);
        }
        assertTrue(out.toString("UTF-8"), out.toString("UTF-8").contains(text));
    }

    @Test
    public void relaysEachMessageThroughCom1UntilCom1IsHeld() throws Exception {
        // Before the stub starts, openComm is expected to return null.
        assertNull(TcpServerHandler.openComm());
        Process com1 = new ProcessBuilder("stubs/com1.sh").start();
        PrintStream stdout = System.out;
        try {
            for (int i = 0; i < 100 && !Files.exists(Paths.get("/dev/COM1")); i++) {
                Thread.sleep(100);
            }
            System.setOut(new PrintStream(out, true, "UTF-8"));
            // The FutureTask lets main's checked exception pass without a try block, and the
            // daemon flag stops the blocking server from keeping the JVM alive.
            Thread server = new Thread(new FutureTask<>(() -> {
                TcpServer.main(new String[] {"18888"});
                return null;
            }));
            server.setDaemon(true);
            server.start();
            Socket socket = null;
            // Retries the connection until the server has bound, since it starts on another
            // thread.
            for (int i = 0; i < 100 && socket == null; i++) {
                try {
                    socket = new Socket("localhost", 18888);
                } catch (java.net.ConnectException e) {
                    Thread.sleep(100);
                }
            }
            OutputStream tcp = socket.getOutputStream();
            tcp.write("first".getBytes());
            waitFor("**COM口读出数据<<start:first>>end");
            tcp.write("second".getBytes());
            waitFor("**COM口读出数据<<start:second>>end");

            // Once the server has opened COM1, another openComm call yields a port that is not
            // open, so the third message prints the not-opened line and a null read.
            assertFalse(TcpServerHandler.openComm().isOpen());
            tcp.write("third".getBytes());
            waitFor("COM口未打开\n**COM口读出数据<<start:null>>end");
        } finally {
            System.setOut(stdout);
            com1.destroy();
        }
    }

    @Test
    public void exceptionClosesTheConnection() {
        EmbeddedChannel channel = new EmbeddedChannel(new TcpServerHandler());
        channel.pipeline().fireExceptionCaught(new RuntimeException("broken"));
        assertFalse(channel.isOpen());
    }
}

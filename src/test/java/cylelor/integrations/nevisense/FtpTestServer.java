/*
 * Embedded Apache FtpServer that NevisenseTest uses in place of the remote device. The constructor
 * configures a loopback listener, the single user with write permission and an Ftplet hooked
 * before each command, then starts the server and reads back the bound port. Tests point device
 * entities at port, inspect downloads to count fetches, and call stop when done.
 */
package cylelor.integrations.nevisense;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * An FTP server on 127.0.0.1 in the place of the device, with the user nevisense/nevisense whose
 * home is root. It refuses to delete files whose name holds "locked" and counts the downloads of
 * each path.
 */
class FtpTestServer {

    static final String USER = "nevisense";

    private final FtpServer server;
    final int port;
    /**
     * A concurrent map, since the Ftplet updates it on server threads while the test thread reads
     * it.
     */
    final Map<String, Integer> downloads = new ConcurrentHashMap<>();

    FtpTestServer(File root) throws Exception {
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port; the actual port is read back after start.
        listenerFactory.setPort(0);
        serverFactory.addListener("default", listenerFactory.createListener());
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(USER);
        user.setHomeDirectory(root.getAbsolutePath());
        // WritePermission lets the client upload and delete as well as read.
        user.setAuthorities(List.of(new WritePermission()));
        serverFactory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        serverFactory.getUserManager().save(user);
        // Runs before each command. A RETR is counted under its argument, and a DELE whose
        // argument contains "locked" is answered with 550 and SKIP, so the file is never removed.
        serverFactory.setFtplets(new HashMap<>(Map.of("device", new DefaultFtplet() {
            @Override
            public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException {
                if (request.getCommand().equals("RETR")) {
                    // merge starts a path at 1 and adds 1 for each later RETR; the key is the raw
                    // argument, e.g. /results/locked.gdt.
                    downloads.merge(request.getArgument(), 1, Integer::sum);
                } else if (request.getCommand().equals("DELE") && request.getArgument().contains("locked")) {
                    session.write(new DefaultFtpReply(550, "locked"));
                    return FtpletResult.SKIP;
                }
                return FtpletResult.DEFAULT;
            }
        })));
        server = serverFactory.createServer();
        server.start();
        // The cast reaches the named listener, whose port holds the real bound value only once
        // start() has run.
        port = ((DefaultFtpServer) server).getListener("default").getPort();
    }

    void stop() {
        server.stop();
    }
}

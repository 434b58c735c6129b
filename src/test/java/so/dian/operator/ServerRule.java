package so.dian.operator;

import org.junit.rules.ExternalResource;

import server.StandInServer;

/** The server stand-in for one test, the app pointed at it. */
public class ServerRule extends ExternalResource {
    public StandInServer server;

    @Override
    protected void before() throws Throwable {
        server = Shell.startServer();
    }

    @Override
    protected void after() {
        server.stop();
    }
}

/*
 * Part of the backend stand-in (see StubServer): apiversion, the published and the minimum
 * version of the app, one a line.
 */
package server;

public class Versions implements StubServer.Endpoint {
    public String published;
    public String minimum;

    Versions(StubServer server) {
        String[] row = server.rows("version").get(0);
        published = row[0];
        minimum = row[1];
    }

    @Override
    public StubServer.Reply answer(StubServer.Request request) {
        return StubServer.Reply.text(published + "\n" + minimum + "\n");
    }
}

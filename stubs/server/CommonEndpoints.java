// Part of the server stand-in (StandInServer): the endpoints of the web shell (CommonApi, the
// version file, push registration).
package server;

final class CommonEndpoints {
    private CommonEndpoints() {
    }

    static void register(StandInServer server) {
    }
}

// Stand-in for the game server's holder of Mojang services, in the shape that SideGate's reflection
// finds.
package plainserver;

public final class Services {

    private final MinecraftSessionService sessionService;

    public Services(final MinecraftSessionService sessionService) {
        this.sessionService = sessionService;
    }

    public MinecraftSessionService sessionService() {
        return sessionService;
    }
}

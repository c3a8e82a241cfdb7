/*
 * install resolves the player's injector and Netty channel reflectively, then adds a single-use
 * inbound handler on the channel's event loop. The handler lets the login hello pass, removes
 * itself on the next inbound packet and holds that packet. It verifies the packet on a Bukkit
 * async task, then returns to the event loop in finishVerification, which forwards the packet,
 * kicks, or enables encryption and injects a Guest login through GuestLoginService.
 * disconnectWithLoginMessage separately writes a login disconnect packet straight to the channel
 * and closes it.
 */
package me.valvitra.sidegate.service;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.WrappedChatComponent;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.util.concurrent.Future;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.SocketAddress;

import me.valvitra.sidegate.SideGatePlugin;
import me.valvitra.sidegate.config.SideGateConfig;

import org.bukkit.entity.Player;

/**
 * Hooks the login pipeline so the Premium session response is verified before
 * the server handles it, falling back to a Guest login or a kick on failure.
 */
public final class LoginEncryptionHookService {

    /**
     * Combined with the injector's hex identity hash, so repeated installs for the same injector
     * find the existing handler and add nothing.
     */
    private static final String HANDLER_PREFIX = "sidegate_premium_session_";

    private final SideGatePlugin plugin;
    private final SideGateConfig config;
    private final PremiumSessionService premiumSessionService;
    private final GuestLoginService guestLoginService;

    public LoginEncryptionHookService(
            final SideGatePlugin plugin,
            final SideGateConfig config,
            final PremiumSessionService premiumSessionService,
            final GuestLoginService guestLoginService) {
        this.plugin = plugin;
        this.config = config;
        this.premiumSessionService = premiumSessionService;
        this.guestLoginService = guestLoginService;
    }

    public boolean install(
            final Player player,
            final String username,
            final SocketAddress address) {
        try {
            final Object injector = getInjector(player);
            final Channel channel = getChannel(injector);
            // Returns false without logging when no injector or channel can be found.
            if (injector == null || channel == null) {
                return false;
            }

            final String handlerName = HANDLER_PREFIX + Integer.toHexString(
                    System.identityHashCode(injector));
            final Runnable installer = () -> installInPipeline(
                    channel, handlerName, injector, username, address);

            // Pipeline changes run on the channel's event loop. Off-loop callers block until the
            // task finishes, so a true result means installInPipeline has run. A failed task is
            // rethrown as IllegalStateException and reported as false by the catch below.
            if (channel.eventLoop().inEventLoop()) {
                installer.run();
            } else {
                final Future<?> installation = channel.eventLoop().submit(installer);
                installation.syncUninterruptibly();
                if (!installation.isSuccess()) {
                    final Throwable cause = installation.cause();
                    throw new IllegalStateException(
                            cause == null
                                    ? "Netty handler installation failed"
                                    : cause.getMessage(),
                            cause);
                }
            }
            return true;
        } catch (final ReflectiveOperationException | RuntimeException ex) {
            plugin.getLogger().warning(
                    "Could not install Premium session hook for " + username
                            + ": " + ex.getMessage());
            return false;
        }
    }

    /**
     * Sends a login disconnect packet with the given legacy-formatted message. Returns false if
     * the channel or a writable reason field is missing, or if reflection fails.
     */
    public boolean disconnectWithLoginMessage(
            final Player player, final String message) {
        try {
            final Object injector = getInjector(player);
            final Channel channel = getChannel(injector);
            if (channel == null) {
                return false;
            }

            final PacketContainer packet = new PacketContainer(
                    PacketType.Login.Server.DISCONNECT);
            final WrappedChatComponent component =
                    WrappedChatComponent.fromLegacyText(message);

            if (packet.getChatComponents().size() > 0) {
                packet.getChatComponents().write(0, component);
            } else if (packet.getModifier().size() > 0) {
                packet.getModifier().write(0, component.getHandle());
            } else {
                return false;
            }

            // The CLOSE listener closes the channel after the write completes, so the message is
            // sent before the connection drops. Off-loop the task is only queued, so true does not
            // mean the packet was already written.
            final Runnable disconnect = () -> channel
                    .writeAndFlush(packet.getHandle())
                    .addListener(ChannelFutureListener.CLOSE);
            if (channel.eventLoop().inEventLoop()) {
                disconnect.run();
            } else {
                channel.eventLoop().execute(disconnect);
            }
            return true;
        } catch (final ReflectiveOperationException | RuntimeException ex) {
            plugin.getLogger().warning(
                    "Could not send Premium-name conflict message: " + ex.getMessage());
            return false;
        }
    }

    private void installInPipeline(
            final Channel channel,
            final String handlerName,
            final Object injector,
            final String username,
            final SocketAddress address) {
        final ChannelPipeline pipeline = channel.pipeline();
        // A handler with this name is already installed for the injector, so nothing is added.
        if (pipeline.get(handlerName) != null) {
            return;
        }

        final ChannelInboundHandlerAdapter handler = new ChannelInboundHandlerAdapter() {
            // Set once the packet to verify has been taken; any later read on this handler passes
            // straight through.
            private boolean handled;

            @Override
            public void channelRead(final ChannelHandlerContext context, final Object message) {
                if (handled) {
                    context.fireChannelRead(message);
                    return;
                }

                if (isLoginHello(message)) {
                    // Login start passes through; the next packet is the one verified.
                    context.fireChannelRead(message);
                    return;
                }

                // The packet is not forwarded here. It stays held until finishVerification
                // forwards it or replaces the login.
                handled = true;
                removeHandler(context.pipeline(), handlerName);
                plugin.getLogger().info(
                        "Verifying Premium session response for "
                                + username + " (" + message.getClass().getName() + ").");
                // Verification runs on a Bukkit async task so it does not run on the event loop.
                // The result is handed back to the channel's event loop to continue the pipeline.
                plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                    final PremiumSessionService.VerificationResult result =
                            premiumSessionService.verifySession(message, username, address);
                    context.channel().eventLoop().execute(() ->
                            finishVerification(
                                    context, message, injector,
                                    username, address, result));
                });
            }

            @Override
            public void channelInactive(final ChannelHandlerContext context) {
                // Removes the handler if the channel closes before a packet was verified.
                removeHandler(context.pipeline(), handlerName);
                context.fireChannelInactive();
            }
        };

        // Placed before "packet_handler" when that exists, so the packet is intercepted before it
        // reaches that handler; otherwise appended at the end.
        if (pipeline.get("packet_handler") != null) {
            pipeline.addBefore("packet_handler", handlerName, handler);
        } else {
            pipeline.addLast(handlerName, handler);
        }
        plugin.getLogger().info("Installed Premium session hook for " + username + ".");
    }

    /**
     * Compared by class-name suffix, so any package qualifies. For example, a class ending in
     * ".ServerboundHelloPacket" counts as the login hello.
     */
    private static boolean isLoginHello(final Object message) {
        if (message == null) {
            return false;
        }
        final String className = message.getClass().getName();
        return className.endsWith(".ServerboundHelloPacket")
                || className.endsWith(".ServerboundLoginStartPacket")
                || className.endsWith(".PacketLoginInStart");
    }

    private void finishVerification(
            final ChannelHandlerContext context,
            final Object message,
            final Object injector,
            final String username,
            final SocketAddress address,
            final PremiumSessionService.VerificationResult result) {
        // Released whatever the outcome, even when the channel has already closed.
        premiumSessionService.consumeTrackedUsername(address, username);

        // On a closed channel the held packet is dropped and nothing is sent.
        if (!context.channel().isActive()) {
            return;
        }

        if (result.getStatus() == PremiumSessionService.VerificationStatus.VALID) {
            context.fireChannelRead(message);
            return;
        }

        // Only INVALID with a secret key takes the kick or Guest path. Every other status, and
        // INVALID without a key, forwards the packet to normal server authentication.
        if (result.getStatus() == PremiumSessionService.VerificationStatus.INVALID
                && result.getSecretKey() != null) {
            if (config.getPremiumSessionFailureAction()
                    == SideGateConfig.PremiumSessionFailureAction.KICK_WITH_MESSAGE) {
                // If the kick cannot be sent, the packet is forwarded so the server authenticates
                // normally.
                if (disconnect(injector, config.getPremiumSessionFailureMessage())) {
                    plugin.getLogger().info(
                            "Rejected invalid Premium session for " + username
                                    + " with the configured login message.");
                } else {
                    plugin.getLogger().warning(
                            "Could not send the configured invalid-session message to "
                                    + username + "; using normal server authentication.");
                    context.fireChannelRead(message);
                }
                return;
            }

            // Guest fallback needs connection encryption enabled with the verified secret key. If
            // that fails, the packet is forwarded instead.
            if (!guestLoginService.enableEncryption(address, username, result.getSecretKey())) {
                plugin.getLogger().warning(
                        "Premium session failed for " + username
                                + ", but Guest fallback could not enable connection encryption.");
                context.fireChannelRead(message);
                return;
            }

            plugin.getLogger().info("Premium session failed; allowing Guest fallback: " + username);
            // On success the held packet is never forwarded. The Guest login is injected by
            // address, or by name when no address is known.
            if (address != null) {
                guestLoginService.injectGuestLogin(address, username);
            } else {
                guestLoginService.injectGuestLoginByName(username);
            }
            return;
        }

        context.fireChannelRead(message);
    }

    /**
     * Calls a public no-argument getInjector on the player's runtime class. NoSuchMethodException
     * or other reflection errors reach the callers' catch blocks.
     */
    private static Object getInjector(final Player player)
            throws ReflectiveOperationException {
        final Method method = player.getClass().getMethod("getInjector");
        method.setAccessible(true);
        return method.invoke(player);
    }

    /**
     * Walks from the injector's class up through its superclasses and returns the first declared
     * field whose type is a Channel. The value may itself be null; null is also returned when no
     * such field exists.
     */
    private static Channel getChannel(final Object injector) throws IllegalAccessException {
        if (injector == null) {
            return null;
        }
        for (Class<?> current = injector.getClass(); current != null;
                current = current.getSuperclass()) {
            for (final Field field : current.getDeclaredFields()) {
                if (Channel.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    return (Channel) field.get(injector);
                }
            }
        }
        return null;
    }

    /**
     * Calls the injector's disconnect(String); any reflective or runtime failure returns false.
     */
    private static boolean disconnect(final Object injector, final String message) {
        try {
            injector.getClass().getMethod("disconnect", String.class).invoke(injector, message);
            return true;
        } catch (final ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Guarded because both channelRead and channelInactive may try to remove the handler, and
     * Netty's remove by name throws when the handler is absent.
     */
    private static void removeHandler(
            final ChannelPipeline pipeline, final String handlerName) {
        if (pipeline.get(handlerName) != null) {
            pipeline.remove(handlerName);
        }
    }
}

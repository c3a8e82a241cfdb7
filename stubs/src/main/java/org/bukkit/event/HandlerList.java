// Stand-in for the Bukkit API's HandlerList: one list of the plain server's @EventHandler methods for
// all event types, which the plain server registers and calls through it.
package org.bukkit.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;

public class HandlerList {

    private static final List<Registration> HANDLERS = new CopyOnWriteArrayList<>();

    public static void unregisterAll(final Listener listener) {
        HANDLERS.removeIf(registration -> registration.listener == listener);
    }

    public static void unregisterAll(final Plugin plugin) {
        HANDLERS.removeIf(registration -> registration.plugin == plugin);
    }

    public static void register(final Listener listener, final Plugin plugin) {
        // Only public methods are found, so a non-public @EventHandler is never registered, where
        // Bukkit also scans the declared methods.
        for (final Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                HANDLERS.add(new Registration(listener, plugin, method));
            }
        }
    }

    public static void call(final Event event) {
        // Handlers run in registration order, without Bukkit's priorities.
        for (final Registration registration : HANDLERS) {
            if (!registration.method.getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                registration.method.invoke(registration.listener, event);
            } catch (final IllegalAccessException | InvocationTargetException ex) {
                final Throwable cause = ex.getCause() == null ? ex : ex.getCause();
                registration.plugin.getLogger().severe("Could not pass event "
                        + event.getClass().getSimpleName() + " to " + registration.plugin.getName() + ": " + cause);
            }
        }
    }

    private static final class Registration {
        private final Listener listener;
        private final Plugin plugin;
        private final Method method;

        private Registration(final Listener listener, final Plugin plugin, final Method method) {
            this.listener = listener;
            this.plugin = plugin;
            this.method = method;
        }
    }
}

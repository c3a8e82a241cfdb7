/*
 * Builds one server per test and tears it down. Setup runs in order: capture output, create the
 * server with the Notch account, write config.yml, optionally enable ProtocolLib, then load
 * SideGate. close stops the server and restores System.out, so each fixture belongs in
 * try-with-resources.
 */
package me.valvitra.sidegate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.plugin.java.JavaPlugin;

import plainserver.GameProfile;
import plainserver.PlainServer;

/**
 * Starts the plain server with SideGate from the test class path, as a server owner would: the
 * config.yml in the data folder is the shipped one with some lines replaced, and its profile lookup
 * points at the server's Mojang stand-in. Standard output is kept for the log lines.
 */
final class PlainServerFixture implements AutoCloseable {

    final PlainServer server;
    final JavaPlugin plugin;
    final Path configFile;
    final GameProfile notch;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final PrintStream standardOut = System.out;

    /** replacements: pairs of (shipped text, text in its place). */
    PlainServerFixture(Path dir, String bukkitVersion, String protocolLibVersion, String... replacements)
            throws Exception {
        // Output is redirected before the server exists, so startup log lines are captured too.
        // Autoflush makes each line visible to output() right away.
        System.setOut(new PrintStream(output, true, StandardCharsets.UTF_8));
        server = new PlainServer(dir.toFile(), bukkitVersion, 0);
        notch = server.addAccount("Notch");
        configFile = dir.resolve("plugins/SideGate/config.yml");
        Files.createDirectories(configFile.getParent());
        // The config is written before the plugin loads, so the first enable already reads the
        // test's version.
        writeConfig(replacements);
        // Passing null loads SideGate without ProtocolLib.
        if (protocolLibVersion != null) {
            server.enableProtocolLib(protocolLibVersion);
        }
        plugin = server.loadPlugin(getClass().getClassLoader());
    }

    /** Rewrites config.yml from the shipped one; "sidegate reload" picks it up. */
    void writeConfig(String... replacements) throws IOException {
        String text;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            // The shipped profile address is replaced first, so every written config queries this
            // server's profile API unless a later pair replaces it.
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8)
                .replace("https://api.mojang.com/users/profiles/minecraft/", server.getProfileApiUrl());
        }
        // Arguments are taken as pairs and applied in order. String.replace changes every
        // occurrence, and text that is not found leaves the file unchanged without any error.
        for (int i = 0; i < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        Files.writeString(configFile, text);
    }

    String output() {
        return output.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        // The server is stopped first, so its shutdown output still goes into the captured stream.
        server.stop();
        System.setOut(standardOut);
    }
}

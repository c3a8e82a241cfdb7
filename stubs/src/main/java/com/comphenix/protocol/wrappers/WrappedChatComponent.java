// Stand-in for ProtocolLib's WrappedChatComponent, whose real class needs the game's chat classes as
// soon as it loads: a chat component as its JSON. On the plain server the wrapper is also the game's
// component, so it is its own handle. Only the members that SideGate calls.
package com.comphenix.protocol.wrappers;

import com.google.gson.JsonObject;

public class WrappedChatComponent {

    private final String json;

    private WrappedChatComponent(final String json) {
        this.json = json;
    }

    /** The text as one component; legacy colour codes stay in the text. */
    public static WrappedChatComponent fromLegacyText(final String text) {
        final JsonObject component = new JsonObject();
        component.addProperty("text", text);
        return new WrappedChatComponent(component.toString());
    }

    public String getJson() {
        return json;
    }

    public Object getHandle() {
        return this;
    }

    @Override
    public String toString() {
        return json;
    }
}

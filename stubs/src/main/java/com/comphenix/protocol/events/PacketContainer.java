// Stand-in for ProtocolLib's PacketContainer, whose real class needs the game's classes as soon as it
// loads: a packet type over a plain packet object. A new packet of a type needs the game's packet
// class, so here that constructor refuses. Only the members that SideGate and ProtocolLib's
// PacketEvent call.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.reflect.StructureModifier;
import com.comphenix.protocol.wrappers.WrappedChatComponent;

import java.util.UUID;

public class PacketContainer {

    private final PacketType type;
    private final Object handle;
    private final StructureModifier<Object> structureModifier;

    public PacketContainer(final PacketType type) {
        throw new UnsupportedOperationException("The plain server has no game packet class for " + type.name());
    }

    public PacketContainer(final PacketType type, final Object handle, final StructureModifier<Object> structure) {
        this.type = type;
        this.handle = handle;
        this.structureModifier = structure.withTarget(handle);
    }

    public PacketType getType() {
        return type;
    }

    public Object getHandle() {
        return handle;
    }

    public StructureModifier<Object> getModifier() {
        return structureModifier;
    }

    public StructureModifier<String> getStrings() {
        return structureModifier.withType(String.class);
    }

    public StructureModifier<UUID> getUUIDs() {
        return structureModifier.withType(UUID.class);
    }

    /** The plain server's packets hold their chat components as the wrapper itself. */
    public StructureModifier<WrappedChatComponent> getChatComponents() {
        return structureModifier.withType(WrappedChatComponent.class);
    }
}

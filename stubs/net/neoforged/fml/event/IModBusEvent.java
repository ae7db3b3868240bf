// Stand-in for the host's class net.neoforged.fml.event.IModBusEvent (Minecraft/NeoForge are not available here): marks the events that may be posted on a mod's event bus.
package net.neoforged.fml.event;

public interface IModBusEvent {
}

// Stand-in for the host's class net.neoforged.neoforge.registries.RegisterEvent (Minecraft/NeoForge are not available here): mod bus event at load when the registries take the mods' entries.
package net.neoforged.neoforge.registries;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Carries no registry key.
 */
public class RegisterEvent extends Event implements IModBusEvent {
}

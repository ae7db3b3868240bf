// Stand-in for the host's class net.minecraft.network.syncher.EntityDataAccessor (Minecraft/NeoForge are not available here): the id and serializer of one synced entity value.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}

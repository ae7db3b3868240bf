// Stand-in for the host's class net.minecraft.world.damagesource.DamageSource (Minecraft/NeoForge are not available here): the cause of a hit; nothing here deals damage.
package net.minecraft.world.damagesource;

public class DamageSource {
}

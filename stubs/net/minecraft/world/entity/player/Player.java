// Stand-in for the host's class net.minecraft.world.entity.player.Player (Minecraft/NeoForge are not available here): the entity a person plays, with abilities; each tick posts PlayerTickEvent.Post.
package net.minecraft.world.entity.player;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public abstract class Player extends Entity {
    private final Abilities abilities = new Abilities();

    protected Player(Level level) {
        super(EntityType.PLAYER, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public void tick() {
        super.tick();
        // NeoForge also posts PlayerTickEvent.Pre before the tick; only Post is posted here.
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    @Override
    public float getEyeHeight() {
        return 1.62F;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    // Tells the player's client about changed abilities; a plain player has no client.
    public void onUpdateAbilities() {
    }

    public void displayClientMessage(Component message, boolean actionBar) {
    }
}

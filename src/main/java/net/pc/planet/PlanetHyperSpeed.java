/*
 * Speeds up flight on the server while a player keeps flying and sprinting. Each post-tick event
 * for a ServerPlayer does one of two things: it resets the player, or it advances that player's
 * FlightState in STATES. The first tick stores the player's own flying speed, and boosting starts
 * once the tick counter reaches WARMUP_TICKS. Reset and logout remove the state and put the stored
 * speed back.
 */
package net.pc.planet;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "planetcraft")
public final class PlanetHyperSpeed {
    private static final int WARMUP_TICKS = 40;
    private static final float START_FLYING_SPEED = 0.12F;
    private static final float MAX_FLYING_SPEED = 12.0F;
    private static final float ACCELERATION = 1.075F;
    private static final Map<UUID, FlightState> STATES = new HashMap<>();

    private PlanetHyperSpeed() {}

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player && !player.level().isClientSide) {
            UUID id = player.getUUID();
            // Dropping either flying or sprinting ends the boost at once, and the warm-up starts
            // over next time.
            if (!player.getAbilities().flying || !player.isSprinting()) {
                reset(player, id);
                return;
            }

            FlightState state = STATES.computeIfAbsent(id, ignored -> new FlightState());
            if (state.originalFlyingSpeed < 0.0F) {
                state.originalFlyingSpeed = player.getAbilities().getFlyingSpeed();
            }

            state.sprintFlightTicks++;
            if (state.sprintFlightTicks < WARMUP_TICKS) {
                return;
            }

            // The boost starts at twice the stored speed but never below 0.12, then grows 7.5% a
            // tick up to 12. Starting from 0.12, the cap is reached after 64 more ticks: 0.12 ×
            // 1.075^64 ≈ 12.3, which is clamped to 12.
            float base = Math.max(START_FLYING_SPEED, state.originalFlyingSpeed * 2.0F);
            state.boostedFlyingSpeed = Math.min(MAX_FLYING_SPEED,
                    state.boostedFlyingSpeed <= 0.0F ? base : state.boostedFlyingSpeed * ACCELERATION);
            // Only a change is pushed to the player, so once the cap holds, the abilities are not
            // resent on every tick.
            if (Math.abs(player.getAbilities().getFlyingSpeed() - state.boostedFlyingSpeed) > 0.0001F) {
                player.getAbilities().setFlyingSpeed(state.boostedFlyingSpeed);
                player.onUpdateAbilities();
            }
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            reset(player, player.getUUID());
        }
    }

    private static void reset(ServerPlayer player, UUID id) {
        FlightState state = STATES.remove(id);
        if (state == null || state.originalFlyingSpeed < 0.0F) {
            return;
        }

        if (Math.abs(player.getAbilities().getFlyingSpeed() - state.originalFlyingSpeed) > 0.0001F) {
            player.getAbilities().setFlyingSpeed(state.originalFlyingSpeed);
            player.onUpdateAbilities();
        }
    }

    private static final class FlightState {
        private int sprintFlightTicks;
        /**
         * -1 marks that the player's own speed has not been recorded yet.
         */
        private float originalFlyingSpeed = -1.0F;
        private float boostedFlyingSpeed;
    }
}

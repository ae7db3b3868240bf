/*
 * Bundles what an editor works on: an entity id, its PlanetConfig, the entity when it is loaded
 * (null otherwise), and a local flag that defaults to false.
 */
package net.pc.planet;

public record PlanetEditorTarget(int entityId, PlanetConfig config, PlanetEntity entity, boolean local) {
    public PlanetEditorTarget(int entityId, PlanetConfig config, PlanetEntity entity) {
        this(entityId, config, entity, false);
    }

    public String name() {
        return config.name;
    }

    public boolean isLoadedEntity() {
        return entity != null;
    }

    public boolean isLocal() {
        return local;
    }
}

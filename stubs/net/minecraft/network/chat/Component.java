// Stand-in for the host's class net.minecraft.network.chat.Component (Minecraft/NeoForge are not available here): a piece of chat text; only plain literal text here.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static Component literal(String text) {
        return () -> text;
    }

    static Component empty() {
        return literal("");
    }
}

// Stand-in for the host's class net.minecraft.client.player.LocalPlayer (Minecraft/NeoForge are not available here): the client's player; keeps the action bar text and chat lines it is shown.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public final ClientPacketListener connection;
    private final List<String> chat = new ArrayList<>();
    private String actionBar = "";

    public LocalPlayer(ClientLevel level, ClientPacketListener connection) {
        super(level);
        this.connection = connection;
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        String text = message.getString();
        if (actionBar) {
            if (!text.equals(this.actionBar)) {
                System.out.println("[action bar] " + text);
            }
            this.actionBar = text;
        } else {
            System.out.println("[chat] " + text);
            chat.add(text);
        }
    }

    public String actionBar() {
        return actionBar;
    }

    public List<String> chat() {
        return chat;
    }
}

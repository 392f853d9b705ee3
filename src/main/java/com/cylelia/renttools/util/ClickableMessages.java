/*
 * Builds one chat message telling an announcement owner that another player responded, and sends
 * it to that owner. The message holds the announcement id and an "[Открыть]" button, both of which
 * run the same open command when clicked.
 */
package com.cylelia.renttools.util;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

public final class ClickableMessages {

    private ClickableMessages() {
    }

    public static void sendAnnouncementResponse(Player owner, String requesterName, String announcementId) {
        TextComponent prefix = new TextComponent("[RentTools] Игрок " + requesterName + " откликнулся на твоё объявление аренды! ");
        prefix.setColor(ChatColor.YELLOW);

        TextComponent idComponent = new TextComponent(announcementId);
        idComponent.setColor(ChatColor.GOLD);
        idComponent.setUnderlined(true);
        // Clicking makes the owner's client run "/rent openann <id>", so the id text is both shown
        // and used as the command argument.
        idComponent.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/rent openann " + announcementId));
        idComponent.setHoverEvent(new HoverEvent(
            HoverEvent.Action.SHOW_TEXT,
            new ComponentBuilder("Открыть объявление").color(ChatColor.GREEN).create()
        ));

        TextComponent openButton = new TextComponent(" [Открыть]");
        openButton.setColor(ChatColor.GREEN);
        openButton.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/rent openann " + announcementId));
        openButton.setHoverEvent(new HoverEvent(
            HoverEvent.Action.SHOW_TEXT,
            new ComponentBuilder("Нажми, чтобы открыть своё объявление").color(ChatColor.GREEN).create()
        ));

        // Appended parts take on the prefix's yellow unless they set their own colour, which is
        // why each sets one.
        prefix.addExtra(idComponent);
        prefix.addExtra(openButton);
        // The component form needs spigot(), because plain sendMessage only takes strings.
        owner.spigot().sendMessage(prefix);
    }
}

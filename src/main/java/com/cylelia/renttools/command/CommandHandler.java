/*
 * Handles the /rent command for players. With no arguments it opens the main GUI; otherwise the
 * first argument selects a subcommand, which either opens a GUI screen or goes to a private
 * handler. Each handler checks the argument count, parses values, calls the managers and reports
 * the outcome in chat. Admin subcommands require the renttools.admin permission. Tab completion
 * suggests subcommand names and, for cancel, the ids of listings and announcements the sender
 * owns, or all of them for admins. onCommand always returns true, so Bukkit never prints the
 * plugin.yml usage text.
 */
package com.cylelia.renttools.command;

import com.cylelia.renttools.gui.GUIManager;
import com.cylelia.renttools.manager.AnnouncementManager;
import com.cylelia.renttools.manager.BlacklistManager;
import com.cylelia.renttools.manager.LogManager;
import com.cylelia.renttools.manager.PenaltyManager;
import com.cylelia.renttools.manager.RentManager;
import com.cylelia.renttools.manager.WarehouseManager;
import com.cylelia.renttools.model.RentLogEntry;
import com.cylelia.renttools.util.Text;
import com.cylelia.renttools.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class CommandHandler implements CommandExecutor, TabCompleter {
    private final RentManager rentManager;
    private final AnnouncementManager announcementManager;
    private final GUIManager guiManager;
    private final PenaltyManager penaltyManager;
    private final BlacklistManager blacklistManager;
    private final LogManager logManager;
    private final WarehouseManager warehouseManager;

    public CommandHandler(RentManager rentManager, AnnouncementManager announcementManager, GUIManager guiManager,
                          PenaltyManager penaltyManager, BlacklistManager blacklistManager, LogManager logManager,
                          WarehouseManager warehouseManager) {
        this.rentManager = rentManager;
        this.announcementManager = announcementManager;
        this.guiManager = guiManager;
        this.penaltyManager = penaltyManager;
        this.blacklistManager = blacklistManager;
        this.logManager = logManager;
        this.warehouseManager = warehouseManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command blocks are rejected, and the pattern binds the sender as a Player
        // for the rest of the method.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Text.prefixed("Only players can use this command."));
            return true;
        }
        if (args.length == 0) {
            guiManager.openMain(player);
            return true;
        }
        // The subcommand is lowercased, so matching ignores case; several aliases open the same
        // screen, and any unknown word shows the help.
        switch (args[0].toLowerCase()) {
            case "create" -> create(player, args);
            case "list" -> guiManager.openRentals(player);
            case "board" -> guiManager.openBoard(player);
            case "my" -> guiManager.openMy(player);
            case "warehouse", "storage", "sklad", "склад" -> guiManager.openWarehouse(player);
            case "penalties", "penalty", "fines", "штрафы" -> guiManager.openPenalties(player);
            case "extend" -> extend(player, args);
            case "blacklist" -> blacklist(player, args);
            case "admin" -> admin(player, args);
            case "cancel" -> cancel(player, args);
            case "openann" -> openAnnouncement(player, args);
            default -> sendHelp(player, label);
        }
        return true;
    }

    /**
     * Expected form: create <price> <time> [deposit] [extension]. For example, "/rent create 50 1h
     * 10 true" gives price 50, a duration parsed by TimeUtil, deposit 10 and extension allowed.
     * The item is whatever is in the main hand when the command runs.
     */
    private void create(Player player, String[] args) {
        if (args.length < 3) {
            player.sendMessage(Text.prefixed("§cИспользование: /rent create <цена> <время>"));
            return;
        }
        try {
            double price = Double.parseDouble(args[1]);
            long duration = TimeUtil.parseToMillis(args[2]);
            ItemStack item = player.getInventory().getItemInMainHand();
            double deposit = args.length >= 4 ? Double.parseDouble(args[3]) : 0D;
            // Boolean.parseBoolean is true only for "true" in any case, so "yes" or an omitted
            // fifth argument disables extension.
            boolean extensionAllowed = args.length >= 5 && Boolean.parseBoolean(args[4]);
            String id = rentManager.createDirectListing(player, item, price, deposit, duration, extensionAllowed);
            player.sendMessage(Text.prefixed("§aСоздана прямая аренда §e" + id + "§a."));
        } catch (NumberFormatException exception) {
            player.sendMessage(Text.prefixed("§cНекорректная цена."));
        } catch (IllegalArgumentException exception) {
            player.sendMessage(Text.prefixed("§c" + exception.getMessage()));
        }
    }

    private void cancel(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(Text.prefixed("§cИспользование: /rent cancel <id>"));
            return;
        }
        String id = args[1];
        // The id is tried as a direct listing first and then as an announcement; the first cancel
        // that succeeds ends the method.
        if (rentManager.cancelListing(player, id)) {
            player.sendMessage(Text.prefixed("§aПрямая аренда отменена."));
            return;
        }
        if (announcementManager.cancel(player, id)) {
            player.sendMessage(Text.prefixed("§aОбъявление отменено."));
            return;
        }
        player.sendMessage(Text.prefixed("§cАренда/объявление не найдено или нет прав."));
    }

    private void openAnnouncement(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(Text.prefixed("§cИспользование: /rent openann <id>"));
            return;
        }
        announcementManager.find(args[1]).ifPresentOrElse(announcement -> {
            // Only the announcement's owner or a player with renttools.admin may open it.
            if (!announcement.ownerId().equals(player.getUniqueId()) && !player.hasPermission("renttools.admin")) {
                player.sendMessage(Text.prefixed("§cЭто не твоё объявление."));
                return;
            }
            guiManager.openAnnouncement(player, announcement);
        }, () -> player.sendMessage(Text.prefixed("§cОбъявление не найдено.")));
    }

    private void extend(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(Text.prefixed("§cИспользование: /rent extend <activeId>"));
            return;
        }
        rentManager.extendRental(player, args[1]);
    }

    /**
     * Expected form: blacklist <add|remove> <player>. The target must be online and is looked up
     * by exact name. Entries are keyed by the sender's UUID as well as the target's, and an action
     * other than add or remove sends no reply.
     */
    private void blacklist(Player player, String[] args) {
        if (args.length < 3) {
            player.sendMessage(Text.prefixed("§cИспользование: /rent blacklist <add|remove> <player>"));
            return;
        }
        Player target = Bukkit.getPlayerExact(args[2]);
        if (target == null) {
            player.sendMessage(Text.prefixed("§cИгрок должен быть онлайн."));
            return;
        }
        if (args[1].equalsIgnoreCase("add")) {
            blacklistManager.add(player.getUniqueId(), target.getUniqueId());
            player.sendMessage(Text.prefixed("§aИгрок добавлен в чёрный список аренды."));
        } else if (args[1].equalsIgnoreCase("remove")) {
            blacklistManager.remove(player.getUniqueId(), target.getUniqueId());
            player.sendMessage(Text.prefixed("§aИгрок убран из чёрного списка аренды."));
        }
    }

    private void admin(Player player, String[] args) {
        if (!player.hasPermission("renttools.admin")) {
            player.sendMessage(Text.prefixed("§cНет прав."));
            return;
        }
        if (args.length < 2) {
            player.sendMessage(Text.prefixed("§c/rent admin <delete|fine|unfine|warehouse|logs>"));
            return;
        }
        switch (args[1].toLowerCase()) {
            case "delete" -> adminDelete(player, args);
            case "fine" -> adminFine(player, args);
            case "unfine" -> adminUnfine(player, args);
            // Reports the number of stored items across all warehouses.
            case "warehouse" -> player.sendMessage(Text.prefixed("§eВсего предметов на складах: §6" + warehouseManager.allItems().size()));
            case "logs" -> {
                // Prints the ten entries returned by logManager.recent(10), each with its id,
                // action and message.
                for (RentLogEntry log : logManager.recent(10)) {
                    player.sendMessage(Text.prefixed("§8" + log.id() + " §e" + log.action() + " §7" + log.message()));
                }
            }
            default -> player.sendMessage(Text.prefixed("§c/rent admin <delete|fine|unfine|warehouse|logs>"));
        }
    }

    private void adminDelete(Player player, String[] args) {
        if (args.length < 3) {
            player.sendMessage(Text.prefixed("§c/rent admin delete <id>"));
            return;
        }
        // Deletion tries an active rental first, then a listing, then an announcement; the ||
        // means the announcement cancel runs only if cancelListing returns false.
        if (rentManager.removeActiveRental(args[2]).isPresent()) {
            player.sendMessage(Text.prefixed("§aУдалено."));
            return;
        }
        if (rentManager.cancelListing(player, args[2]) || announcementManager.cancel(player, args[2])) {
            player.sendMessage(Text.prefixed("§aУдалено."));
            return;
        }
        player.sendMessage(Text.prefixed("§cНе найдено."));
    }

    private void adminFine(Player player, String[] args) {
        if (args.length < 4) {
            player.sendMessage(Text.prefixed("§c/rent admin fine <player> <amount>"));
            return;
        }
        Player target = Bukkit.getPlayerExact(args[2]);
        if (target == null) {
            player.sendMessage(Text.prefixed("§cИгрок должен быть онлайн."));
            return;
        }
        try {
            // The amount comes from args[3], the issuer is recorded as the admin's UUID and name,
            // and the reason is fixed.
            penaltyManager.issueManual(target, player.getUniqueId(), player.getName(), Double.parseDouble(args[3]), "Админ-штраф");
            player.sendMessage(Text.prefixed("§aШтраф выдан."));
        } catch (NumberFormatException exception) {
            player.sendMessage(Text.prefixed("§cНекорректная сумма."));
        }
    }

    private void adminUnfine(Player player, String[] args) {
        if (args.length < 3) {
            player.sendMessage(Text.prefixed("§c/rent admin unfine <penaltyId>"));
            return;
        }
        // penaltyManager.remove returns whether a penalty with this id was found, which selects
        // the reply.
        player.sendMessage(penaltyManager.remove(args[2]) ? "§aШтраф удалён." : "§cШтраф не найден.");
    }

    /**
     * The label the player typed is echoed, so the help shows whichever alias they used.
     */
    private void sendHelp(Player player, String label) {
        player.sendMessage(Text.prefixed("§e/" + label + " §7— открыть GUI"));
        player.sendMessage(Text.prefixed("§e/" + label + " create <цена> <время> §7— создать прямую аренду"));
        player.sendMessage(Text.prefixed("§e/" + label + " list §7— доступные аренды"));
        player.sendMessage(Text.prefixed("§e/" + label + " board §7— доска объявлений"));
        player.sendMessage(Text.prefixed("§e/" + label + " my §7— мои аренды"));
        player.sendMessage(Text.prefixed("§e/" + label + " warehouse §7— склад предметов"));
        player.sendMessage(Text.prefixed("§e/" + label + " penalties §7— штрафы"));
        player.sendMessage(Text.prefixed("§e/" + label + " extend <id> §7— продлить аренду"));
        player.sendMessage(Text.prefixed("§e/" + label + " blacklist <add|remove> <player> §7— чёрный список"));
        player.sendMessage(Text.prefixed("§e/" + label + " cancel <id> §7— отменить"));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // For the first argument, subcommand names are filtered by the lowercased prefix typed so
        // far.
        if (args.length == 1) {
            return List.of("create", "list", "board", "my", "warehouse", "penalties", "extend", "blacklist", "admin", "cancel").stream()
                    .filter(value -> value.startsWith(args[0].toLowerCase())).toList();
        }
        // For "cancel <id>", listing ids are collected first and then announcement ids; the prefix
        // match on ids is case-sensitive.
        if (args.length == 2 && args[0].equalsIgnoreCase("cancel") && sender instanceof Player player) {
            List<String> ids = new ArrayList<>();
            rentManager.listings().stream().filter(listing -> listing.ownerId().equals(player.getUniqueId()) || player.hasPermission("renttools.admin")).forEach(listing -> ids.add(listing.id()));
            announcementManager.announcements().stream().filter(announcement -> announcement.ownerId().equals(player.getUniqueId()) || player.hasPermission("renttools.admin")).forEach(announcement -> ids.add(announcement.id()));
            return ids.stream().filter(id -> id.startsWith(args[1])).toList();
        }
        // Returning an empty list instead of null stops Bukkit from falling back to suggesting
        // online player names.
        return List.of();
    }
}

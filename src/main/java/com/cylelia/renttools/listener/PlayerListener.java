/*
 * Keeps rented items in the renter's own inventory and settles them when the renter dies. On join,
 * the rent, request and penalty managers each get the player in turn. Dropping a rental item is
 * cancelled with a message, and so is moving one into the top inventory of an open view. On death,
 * each rental item is removed from the drops and its active rental is ended through RentManager.
 * PenaltyManager then issues a penalty, and an online owner is told the item is lost.
 */
package com.cylelia.renttools.listener;

import com.cylelia.renttools.manager.PenaltyManager;
import com.cylelia.renttools.manager.RentManager;
import com.cylelia.renttools.manager.RequestManager;
import com.cylelia.renttools.model.ActiveRental;
import com.cylelia.renttools.util.Text;

import java.util.Optional;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;

public final class PlayerListener implements Listener {

    private final RentManager rentManager;
    private final RequestManager requestManager;
    private final PenaltyManager penaltyManager;

    public PlayerListener(
            RentManager rentManager,
            RequestManager requestManager,
            PenaltyManager penaltyManager
    ) {
        this.rentManager = rentManager;
        this.requestManager = requestManager;
        this.penaltyManager = penaltyManager;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        rentManager.handleJoin(event.getPlayer());
        requestManager.notifyJoin(event.getPlayer());
        penaltyManager.notifyJoin(event.getPlayer());
    }

    @EventHandler
    public void onDrop(PlayerDropItemEvent event) {
        if (rentManager.isRentalItem(event.getItemDrop().getItemStack())) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(Text.prefixed("§cНельзя выбрасывать арендованный предмет."));
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        ItemStack current = event.getCurrentItem();
        ItemStack cursor = event.getCursor();
        // getHotbarButton is negative when no number key was pressed. Otherwise the item in that
        // hotbar slot is checked as well, because a number-key press can swap it into the clicked
        // slot.
        ItemStack hotbar = event.getHotbarButton() < 0 ? null : event.getWhoClicked().getInventory().getItem(event.getHotbarButton());
        // Clicks with no rental item in the clicked slot, on the cursor or in the pressed hotbar
        // slot are left alone.
        if (!rentManager.isRentalItem(current) && !rentManager.isRentalItem(cursor) && !rentManager.isRentalItem(hotbar)) {
            return;
        }

        // Clicks inside the player's own inventory are allowed unless they are shift-clicks, quick
        // moves or hotbar swaps, which can push the item into the top container.
        boolean topInventoryClicked = event.getClickedInventory() != null && event.getClickedInventory().equals(event.getView().getTopInventory());
        boolean quickMoveOrHotbar = event.isShiftClick()
                || event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY
                || event.getAction() == InventoryAction.HOTBAR_SWAP;

        if (topInventoryClicked || quickMoveOrHotbar) {
            event.setCancelled(true);
            event.getWhoClicked().sendMessage(Text.prefixed("§cНельзя перемещать арендованный предмет в контейнеры."));
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!rentManager.isRentalItem(event.getOldCursor())) {
            return;
        }

        int topSize = event.getView().getTopInventory().getSize();
        // Raw slots below the top inventory's size belong to the top inventory. With a 27-slot
        // chest, for example, raw slots 0 to 26 are the chest and 27 upwards are the player's
        // inventory.
        boolean draggedIntoTop = event.getRawSlots().stream().anyMatch(slot -> slot < topSize);
        if (draggedIntoTop) {
            event.setCancelled(true);
            event.getWhoClicked().sendMessage(Text.prefixed("§cНельзя перемещать арендованный предмет в контейнеры."));
        }
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        // The drops are copied to an array first, so removing from event.getDrops() inside the
        // loop does not disturb the iteration.
        ItemStack[] drops = event.getDrops().toArray(ItemStack[]::new);
        for (ItemStack drop : drops) {
            Optional<String> id = rentManager.rentalId(drop);
            if (id.isEmpty()) {
                continue;
            }

            event.getDrops().remove(drop);
            // The penalty and the owner's message only follow when an active rental with that id
            // was actually removed.
            rentManager.removeActiveRental(id.get()).ifPresent(rental -> issuePenalty(event, rental, drop));
        }
    }

    private void issuePenalty(PlayerDeathEvent event, ActiveRental rental, ItemStack lostItem) {
        penaltyManager.issueDeathPenalty(rental, event.getEntity(), lostItem);
        // getPlayer returns null for an owner who is offline, so that owner gets no message.
        Player owner = event.getEntity().getServer().getPlayer(rental.ownerId());
        if (owner != null) {
            owner.sendMessage(Text.prefixed("§cАрендатор §e" + rental.renterName() + " §cумер с вашим арендованным предметом. Предмет утерян и не возвращается; арендатору начислен штраф."));
        }
    }
}

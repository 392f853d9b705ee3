/*
 * Boots the rent-tools plugin. It writes the default config, loads storage and tries to hook a
 * Vault economy, then builds the managers in dependency order, passing each one the managers it
 * needs. Storage comes first because most managers take it, and the rent manager must exist before
 * the announcement and request managers, which receive it. Once wiring is done it registers the
 * /rent command, three listeners and two repeating rental checks. On shutdown every manager that
 * was created saves its state, and storage saves last.
 */
package com.cylelia.renttools;

import com.cylelia.renttools.command.CommandHandler;
import com.cylelia.renttools.economy.EconomyBridge;
import com.cylelia.renttools.gui.ChatInputManager;
import com.cylelia.renttools.gui.GUIManager;
import com.cylelia.renttools.listener.PlayerListener;
import com.cylelia.renttools.manager.AnnouncementManager;
import com.cylelia.renttools.manager.BlacklistManager;
import com.cylelia.renttools.manager.CurrencyManager;
import com.cylelia.renttools.manager.EnchantPenaltyManager;
import com.cylelia.renttools.manager.ItemPenaltyManager;
import com.cylelia.renttools.manager.LogManager;
import com.cylelia.renttools.manager.PenaltyManager;
import com.cylelia.renttools.manager.RentManager;
import com.cylelia.renttools.manager.ReputationManager;
import com.cylelia.renttools.manager.RequestManager;
import com.cylelia.renttools.manager.WarehouseManager;
import com.cylelia.renttools.storage.StorageManager;
import com.cylelia.renttools.util.ToolValidator;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class RentToolsPlugin extends JavaPlugin {
    /**
     * Manager references are kept as fields so onDisable can save them; any left null mean
     * onEnable returned before creating them.
     */
    private StorageManager storageManager;
    private RentManager rentManager;
    private AnnouncementManager announcementManager;
    private RequestManager requestManager;
    private WarehouseManager warehouseManager;
    private CurrencyManager currencyManager;
    private EnchantPenaltyManager enchantPenaltyManager;
    private ItemPenaltyManager itemPenaltyManager;
    private PenaltyManager penaltyManager;
    private ReputationManager reputationManager;
    private BlacklistManager blacklistManager;
    private LogManager logManager;
    private GUIManager guiManager;

    @Override
    public void onEnable() {
        // saveDefaultConfig only writes config.yml when none exists, and it must run before the
        // getConfig reads below.
        saveDefaultConfig();
        getLogger().info("Plugin By Example Author");

        storageManager = new StorageManager(this);
        storageManager.load();
        ToolValidator toolValidator = new ToolValidator(getConfig());

        EconomyBridge economyBridge = new EconomyBridge();
        boolean economyAvailable = economyBridge.setup();
        // A missing economy is only fatal when vault.require-when-enabled is true; otherwise item
        // currency still works and startup continues.
        if (getConfig().getBoolean("vault.enabled", true) && !economyAvailable) {
            getLogger().warning("Vault economy was not found. Item currency will still work; Vault currency will not.");
            if (getConfig().getBoolean("vault.require-when-enabled", false)) {
                // disablePlugin triggers onDisable, where the null checks skip every manager not
                // yet built, so only storage is saved.
                getServer().getPluginManager().disablePlugin(this);
                return;
            }
        }

        // The warehouse manager is created and loaded first because the currency manager is
        // constructed with it.
        warehouseManager = new WarehouseManager(this, storageManager);
        warehouseManager.load();
        currencyManager = new CurrencyManager(this, economyBridge, warehouseManager);
        enchantPenaltyManager = new EnchantPenaltyManager(this);
        enchantPenaltyManager.load();
        itemPenaltyManager = new ItemPenaltyManager(this);
        itemPenaltyManager.load();
        // The penalty manager takes the currency, enchant-penalty and item-penalty managers, so
        // those are built and loaded before it.
        penaltyManager = new PenaltyManager(this, storageManager, currencyManager, enchantPenaltyManager, itemPenaltyManager);
        penaltyManager.load();
        reputationManager = new ReputationManager(storageManager);
        reputationManager.load();
        blacklistManager = new BlacklistManager(storageManager);
        logManager = new LogManager(this, storageManager);
        logManager.load();

        rentManager = new RentManager(this, storageManager, toolValidator, currencyManager, warehouseManager);
        // The penalty, reputation, blacklist and log managers are handed to the rent manager
        // through setManagers rather than its constructor, and this happens before
        // rentManager.load().
        rentManager.setManagers(penaltyManager, reputationManager, blacklistManager, logManager);
        rentManager.load();
        announcementManager = new AnnouncementManager(this, storageManager, rentManager);
        announcementManager.load();
        // The request manager depends on both the announcement and rent managers, so it is built
        // after them.
        requestManager = new RequestManager(this, storageManager, announcementManager, rentManager);
        requestManager.load();

        // One ChatInputManager instance is shared: the GUI manager uses it and it is also
        // registered as a listener below.
        ChatInputManager chatInputManager = new ChatInputManager(this);
        guiManager = new GUIManager(this, rentManager, announcementManager, requestManager, penaltyManager, warehouseManager,
                chatInputManager);
        CommandHandler commandHandler = new CommandHandler(rentManager, announcementManager, guiManager, penaltyManager, blacklistManager, logManager, warehouseManager);
        PluginCommand rentCommand = getCommand("rent");
        // getCommand returns null when "rent" is not declared in plugin.yml; in that case the
        // command is simply left unregistered.
        if (rentCommand != null) {
            rentCommand.setExecutor(commandHandler);
            rentCommand.setTabCompleter(commandHandler);
        }

        getServer().getPluginManager().registerEvents(chatInputManager, this);
        getServer().getPluginManager().registerEvents(guiManager, this);
        getServer().getPluginManager().registerEvents(new PlayerListener(rentManager, requestManager, penaltyManager), this);

        // Expiry checks run every period ticks, with the first run after one period; the default
        // of 1200 ticks is 60 seconds at 20 ticks per second.
        long period = getConfig().getLong("rentals.check-period-ticks", 1200L);
        getServer().getScheduler().runTaskTimer(this, rentManager::checkExpiredRentals, period, period);
        // Warning checks run every 20 ticks, about once a second, starting one second after
        // enable.
        getServer().getScheduler().runTaskTimer(this, rentManager::checkRentalWarnings, 20L, 20L);
    }

    @Override
    public void onDisable() {
        // Each save is guarded because an early return in onEnable can leave later managers null.
        if (rentManager != null) {
            rentManager.saveAll();
        }
        if (announcementManager != null) {
            announcementManager.save();
        }
        if (requestManager != null) {
            requestManager.save();
        }
        if (warehouseManager != null) {
            warehouseManager.save();
        }
        if (penaltyManager != null) {
            penaltyManager.save();
        }
        if (reputationManager != null) {
            reputationManager.save();
        }
        if (logManager != null) {
            logManager.save();
        }
        // Storage is saved after every other manager's save call.
        if (storageManager != null) {
            storageManager.saveAll();
        }
    }
}

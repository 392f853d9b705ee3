// Stand-in for the Vault API (net.milkbowl.vault.economy.EconomyResponse): not the real thing.
package net.milkbowl.vault.economy;

public class EconomyResponse {

    private final boolean success;

    public EconomyResponse(boolean success) {
        this.success = success;
    }

    public boolean transactionSuccess() {
        return success;
    }
}

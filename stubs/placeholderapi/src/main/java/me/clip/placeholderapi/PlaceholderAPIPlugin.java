/*
 * Stand-in for the PlaceholderAPI plug-in (not served by any registry). PlaceholderAPIPlugin: the
 * plug-in itself; "/papi parse <player> <text>" shows what a text expands to for a player.
 */
package me.clip.placeholderapi;

import java.util.Arrays;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Main class of the PlaceholderAPI stand-in. */
public final class PlaceholderAPIPlugin extends JavaPlugin {

    @Override
    public void onEnable() {
        getCommand("papi").setExecutor((sender, command, label, args) -> {
            if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) {
                return false;
            }
            Player online = Bukkit.getPlayerExact(args[1]);
            OfflinePlayer target = online != null ? online : Bukkit.getOfflinePlayer(args[1]);
            String text = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
            // Sent as plain text, so the expanded value is shown exactly as an expansion returned it.
            sender.sendMessage(Component.text(PlaceholderAPI.setPlaceholders(target, text)));
            return true;
        });
    }

    @Override
    public void onDisable() {
        // Expansions belong to this run of the server; a new start registers them again.
        PlaceholderAPI.EXPANSIONS.clear();
    }
}

/*
 * Replacement for the ReinCore library (the plug-in maker's own library, not served by any
 * registry). DiscordWebhook: posts one embed to a Discord webhook URL as JSON, off the main
 * thread.
 */
package rein.me.core.discord;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import org.bukkit.Bukkit;

/** A Discord webhook target; {@link #send} is fire-and-forget. */
public final class DiscordWebhook {

    // HTTP/1.1: a plain-http URL (e.g. a local test receiver) then gets no h2c upgrade attempt.
    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    private final String url;
    private String username;

    /** @param url the webhook URL; blank means not configured */
    public DiscordWebhook(String url) {
        this.url = url == null ? "" : url.trim();
    }

    /** Sets the name the messages are posted under. */
    public DiscordWebhook username(String username) {
        this.username = username;
        return this;
    }

    public boolean isConfigured() {
        return !url.isEmpty();
    }

    /** Posts the embed on the HTTP client's own threads; a failure is only logged. */
    public void send(Embed embed) {
        JsonObject body = new JsonObject();
        if (username != null && !username.isBlank()) {
            body.addProperty("username", username);
        }
        JsonArray embeds = new JsonArray();
        embeds.add(embed.json);
        body.add("embeds", embeds);
        HttpRequest request;
        try {
            request = HttpRequest.newBuilder(URI.create(url))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build();
        } catch (IllegalArgumentException ex) {
            Bukkit.getLogger().warning("Discord webhook URL is not valid: " + url);
            return;
        }
        HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString()).whenComplete((response, ex) -> {
            if (ex != null) {
                Bukkit.getLogger().warning("Discord webhook post failed: " + (ex.getCause() != null ? ex.getCause() : ex));
            } else if (response.statusCode() / 100 != 2) {
                Bukkit.getLogger().warning("Discord webhook answered " + response.statusCode() + ": " + response.body());
            }
        });
    }

    /** One embed: title, colour, fields, footer and timestamp. */
    public static final class Embed {

        private final JsonObject json = new JsonObject();
        private final JsonArray fields = new JsonArray();

        public Embed() {
            json.add("fields", fields);
        }

        public Embed title(String title) {
            json.addProperty("title", title);
            return this;
        }

        /** @param color RGB, e.g. 0xff5555 */
        public Embed color(int color) {
            json.addProperty("color", color);
            return this;
        }

        public Embed field(String name, String value, boolean inline) {
            JsonObject field = new JsonObject();
            field.addProperty("name", name);
            field.addProperty("value", value);
            field.addProperty("inline", inline);
            fields.add(field);
            return this;
        }

        public Embed footer(String text) {
            JsonObject footer = new JsonObject();
            footer.addProperty("text", text);
            json.add("footer", footer);
            return this;
        }

        /** Sent as ISO-8601, as Discord expects. */
        public Embed timestamp(Instant time) {
            json.addProperty("timestamp", time.toString());
            return this;
        }
    }
}

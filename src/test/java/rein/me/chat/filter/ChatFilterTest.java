/*
 * The chat filter: a flagged public line is stored, told, alerted and posted to a webhook on
 * this machine; bypass, ignored rules and pruning; then each stage (spam, links with their
 * whitelist, word rules with leetspeak, caps) and the order they run in.
 */
package rein.me.chat.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import rein.me.chat.PluginTest;
import rein.me.chat.storage.OffenseStore;
import stub.paper.StubPlayer;

/**
 * Each test starts a local HTTP receiver on a free port and enables the plug-in, then rewrites
 * filters.yml so Discord posts go to that receiver and the caps rule is ignored, and finally joins
 * Steve, Alex and Bob with Alex opped. The checks read what players and the console received, the
 * webhook bodies queued by the receiver, and offense counts from the plug-in's store. The second
 * test calls ChatFilter.check directly, so it sees each stage's result without chat delivery.
 */
class ChatFilterTest extends PluginTest {

    /**
     * Shut down in stop() only after the plug-in has stopped.
     */
    HttpServer http;
    /**
     * The handler runs on the receiver's own thread, so the test polls this queue with a timeout
     * instead of reading it at once.
     */
    final BlockingQueue<String> posts = new LinkedBlockingQueue<>();
    /**
     * A plain player who watches other players' lines and whose own offense count should stay at
     * zero.
     */
    StubPlayer bob;

    /** A webhook receiver on this machine and filters.yml edited before anyone joins. */
    @Override
    @BeforeEach
    protected void start() throws Exception {
        // Port 0 lets the system pick a free port; it is read back through getAddress() when the
        // webhook URL is written.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/hook", ex -> {
            posts.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends 204 with no response body.
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        http.start();
        enable();
        // The old text must match the bundled filters.yml exactly, or nothing is replaced and no
        // post ever arrives.
        edit("filters.yml", "discord:\n  enabled: false\n  webhook-url: \"\"",
                "discord:\n  enabled: true\n  webhook-url: \"http://127.0.0.1:" + http.getAddress().getPort() + "/hook\"");
        // With caps ignored, Bob's loud line is still lowered but is not stored as an offense.
        edit("filters.yml", "ignore-rules: []", "ignore-rules: [caps]");
        steve = server.join("Steve");
        alex = server.join("Alex");
        bob = server.join("Bob");
        // Op status is what lets Alex get the filter alert and chat uncensored.
        alex.setOp(true);
    }

    @Override
    @AfterEach
    protected void stop() {
        super.stop();
        http.stop(0);
    }

    /**
     * Waits at most five seconds for the store's asynchronous count.
     */
    private int offenses(StubPlayer p) throws Exception {
        return plugin.offenses().count(p.getUniqueId()).get(5, TimeUnit.SECONDS);
    }

    @Test
    void flaggedLineIsStoredToldAlertedAndPostedUnlessBypassedIgnoredOrOld() throws Exception {
        steve.chat("oh shit man");
        assertTrue(steve.received().stream().anyMatch(l -> l.endsWith("Your message was censored: Please keep the chat clean.")));
        assertTrue(last(bob).endsWith("oh **** man"));
        String alert = "<red>[Filter] <white>Steve <gray>swearing: <white>oh shit man";
        assertTrue(alex.received().contains(alert) && server.console().contains(alert) && !bob.received().contains(alert));
        String post = posts.poll(5, TimeUnit.SECONDS);
        assertTrue(post.contains("\"title\":\"Chat filter: swearing\"") && post.contains("```oh shit man```"), post);
        assertEquals(1, offenses(steve));

        alex.chat("shit happens");
        assertTrue(last(bob).endsWith("shit happens"));
        bob.chat("THIS IS VERY LOUD");
        assertTrue(last(steve).endsWith("this is very loud"));
        assertEquals(0, offenses(bob));

        // 91L keeps the product in long arithmetic: 91 × 86,400,000 = 7,862,400,000 ms, which
        // would overflow an int.
        plugin.offenses().record(new OffenseStore.Offense(0, bob.getUniqueId(), "Bob", "server", "links", "BLOCK", "x",
                "old", System.currentTimeMillis() - 91L * 86_400_000));
        assertEquals(1, offenses(bob));
        // 600 ticks is thirty seconds of server time; the prune finishes off the main thread, so
        // the loop below polls for up to two seconds (100 × 20 ms).
        server.tick(600);
        for (int i = 0; i < 100 && offenses(bob) > 0; i++) Thread.sleep(20);
        assertEquals(0, offenses(bob));
        assertEquals(1, offenses(steve));
    }

    @Test
    void stagesRunSpamThenLinksThenRulesThenCaps() throws Exception {
        ChatFilter f = plugin.filter();
        // The first line passes, but "other" right after it is refused because min-delay-ms is
        // still 1000.
        assertNull(f.check(steve, "hello").action());
        assertEquals("You're chatting too fast.", f.check(steve, "other").reason());
        edit("filters.yml", "min-delay-ms: 1000", "min-delay-ms: 0");
        // With no delay left, "Hello!" still counts as a repeat of "hello", so case and
        // punctuation don't make it new.
        assertEquals("Don't repeat yourself.", f.check(steve, "Hello!").reason());

        ChatFilter.Result r = f.check(bob, "see play.example.com now");
        assertEquals("links BLOCK play.example.com", r.rule() + " " + r.action() + " " + r.matched());
        // A subdomain of a whitelisted host passes, while notyoutube.com below is still flagged.
        assertNull(f.check(bob, "watch https://music.youtube.com/x").action());
        assertEquals("links", f.check(bob, "notyoutube.com").rule());
        r = f.check(bob, "JOIN MY SERVER NOW");
        // Caps would also match, but the advertising rule is reported because word rules run
        // before the caps stage.
        assertEquals("advertising BLOCK", r.rule() + " " + r.action());
        assertEquals("oh **** man", f.check(bob, "oh shit man").text());
        r = f.check(bob, "oh 5h1t");
        assertEquals("swearing BLOCK", r.rule() + " " + r.action());
        // Tags inside the word are stripped before matching.
        assertEquals("swearing", f.check(bob, "sh<red>it").rule());
        r = f.check(bob, "THIS IS VERY LOUD");
        assertEquals("caps this is very loud", r.rule() + " " + r.text());
        // This short all-caps line gets no action.
        assertNull(f.check(bob, "OK FINE").action());
        assertNull(f.check(alex, "shit at play.example.com").action());

        // Censoring links: the first stage names the offense, every stage changes the text.
        edit("filters.yml", "action: BLOCK\n  # Hosts", "action: CENSOR\n  # Hosts");
        // Worked case: swearing gives "****", the 16-character host becomes 16 stars, caps lowers
        // the rest and the whitelisted youtube.com is kept, yet the rule named is links.
        r = f.check(bob, "SHIT AT PLAY.EXAMPLE.COM AND YOUTUBE.COM");
        assertEquals("links CENSOR **** at **************** and youtube.com", r.rule() + " " + r.action() + " " + r.text());
    }
}

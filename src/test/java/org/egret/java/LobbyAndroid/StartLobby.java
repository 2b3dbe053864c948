package org.egret.java.LobbyAndroid;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import lobby.LobbyServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its user does, against the lobby server stand-in on port 80 serving
 * stubs/lobby/sample, and prints each loading tip and each message the app sends to the engine
 * until the game has started. Run: mvn test -Dtest=StartLobby
 */
@RunWith(RobolectricTestRunner.class)
public class StartLobby {

    @Test
    public void start() throws Exception {
        LobbyServer server = new LobbyServer(80, new File("stubs/lobby/sample"));
        server.start();
        try {
            LobbyHost host = new LobbyHost(Robolectric.buildActivity(LobbyAndroid.class).setup());
            String[] shownTip = {null};
            int[] printed = {0};
            boolean[] initGame = {false};
            BooleanSupplier step = () -> {
                String tip = host.tip();
                if (tip != null && !tip.equals(shownTip[0])) {
                    System.out.println("tip: " + tip);
                    shownTip[0] = tip;
                }
                if (host.gameShown() && !initGame[0]) {
                    initGame[0] = true;
                    System.out.println("game: initGame");
                    host.engine().callRuntimeInterface("initGame", "");
                }
                List<String> log = LobbyHost.engineLog();
                for (; printed[0] < log.size(); printed[0]++) {
                    System.out.println("engine: " + log.get(printed[0]));
                }
                return log.stream().anyMatch(message -> message.startsWith("initGame|"));
            };
            step.getAsBoolean();
            host.answerInitPermissions(true);
            boolean started = host.runUntil(step);
            assertTrue("the game did not start", started);
        } finally {
            server.stop();
        }
    }
}

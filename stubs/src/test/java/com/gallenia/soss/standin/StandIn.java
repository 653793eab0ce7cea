// Stand-in for the store server: test support; starts a stand-in for the test class and points the client at it.
package com.gallenia.soss.standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.BeforeClass;

/**
 * Test classes extend this: the client reads SOSS_HOME once per JVM, and surefire forks one JVM
 * per test class.
 */
public abstract class StandIn {
    protected static StandInServer server;

    @BeforeClass
    public static void startStandIn() throws IOException {
        server = new StandInServer(0, 1000).start();
        File home = Files.createTempDirectory("soss_home").toFile();
        Files.write(new File(home, "soss_params.txt").toPath(), ("svr_port " + server.getPort() + "\n").getBytes());
        Files.write(new File(home, "soss_client_params.txt").toPath(), "runas_remcli 0\n".getBytes());
        System.setProperty("SOSS_HOME", home.getPath());
    }
}

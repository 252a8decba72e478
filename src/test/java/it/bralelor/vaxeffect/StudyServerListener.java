package it.bralelor.vaxeffect;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

/**
 * Starts the study server's stand-in (stubs/StudyServer.java) in its own JVM before the tests,
 * unless it is already listening, and ends it after them. Its printed lines go to
 * target/study-server.log.
 */
public class StudyServerListener extends RunListener {

    static final File LOG = new File("target/study-server.log");

    private Process server;

    @Override
    public void testRunStarted(Description description) throws Exception {
        if (listening())
            return;
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "stubs/StudyServer.java").redirectErrorStream(true)
                .redirectOutput(LOG).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        while (!listening()) {
            if (!server.isAlive())
                throw new IllegalStateException("the study server stopped: see " + LOG);
            Thread.sleep(100);
        }
    }

    @Override
    public void testRunFinished(Result result) {
        if (server != null)
            server.destroy();
    }

    private static boolean listening() {
        try (Socket ignored = new Socket("localhost", 8443)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}

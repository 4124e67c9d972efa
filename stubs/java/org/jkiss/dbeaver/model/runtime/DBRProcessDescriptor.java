/*
 * Stand-in for the host platform (a database tool) that loads this plug-in: a plain replacement
 * with only what the plug-in and its example call. It is not the host's code.
 */
package org.jkiss.dbeaver.model.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.jkiss.dbeaver.DBException;

/**
 * Runs a shell command as a real process, its arguments split at white space.
 */
public class DBRProcessDescriptor {
    private final DBRShellCommand command;
    private Process process;

    public DBRProcessDescriptor(DBRShellCommand command) {
        this.command = command;
    }

    public String getName() {
        return command.getCommand();
    }

    public void execute() throws DBException {
        if (!command.isEnabled()) {
            throw new DBException("Command is disabled: " + getName());
        }
        try {
            process = new ProcessBuilder(command.getCommand().trim().split("\\s+")).start();
        } catch (IOException e) {
            throw new DBException("Error starting " + getName(), e);
        }
    }

    public boolean isRunning() {
        return process != null && process.isAlive();
    }

    public void terminate() {
        if (process != null) {
            process.destroy();
        }
    }

    public String dumpErrors() throws IOException {
        return read(process.getErrorStream());
    }

    public String dumpOutput() throws IOException {
        return read(process.getInputStream());
    }

    /**
     * The exit code, or -1 while the process runs.
     */
    public int getUpdatedExitValueCode() {
        return isRunning() ? -1 : process.exitValue();
    }

    private static String read(InputStream stream) throws IOException {
        return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
    }
}

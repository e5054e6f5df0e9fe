/*
 * Runs logcat once and collects its output into a list, one entry per line.
 */
package report;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import logging.LogLineSource;

/**
 * Reads the newest lines of the system log (logcat); none where there is no log to read.
 */
public class LogLineReader implements LogLineSource {
    @Override
    public List<String> readLines(int lines) {
        List<String> out = new ArrayList<>();
        try {
            // -d dumps the log and exits instead of following it, -v time puts the time in front
            // of each line, and -t keeps only the last given number of lines.
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time", "-t", String.valueOf(lines)});
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    out.add(line);
                }
            }
        } catch (IOException e) {
            // If logcat cannot be started or read, the lines gathered so far are returned,
            // possibly none.
            return out;
        }
        return out;
    }
}

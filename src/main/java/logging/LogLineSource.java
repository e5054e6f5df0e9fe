/*
 * Supplies up to the requested number of recent log lines.
 */
package logging;

import java.util.List;

public interface LogLineSource {
    List<String> readLines(int lines);
}

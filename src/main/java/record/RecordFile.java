/*
 * Maps a research's cardiogram file to a path on disk and handles its record format. create writes
 * the header line and returns the open stream so the samples can follow; the caller owns that
 * stream and closes it. readHeader reads only the first line back.
 */
package record;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ixrevia.common.model.CardiogramFile;

/**
 * A cardiogram record file: one line of JSON header, then the samples.
 */
public class RecordFile {
    private final File file;

    public RecordFile(CardiogramFile cardiogramFile) {
        this.file = new File(cardiogramFile.getPath());
    }

    public String getFilePath() {
        return file.getPath();
    }

    public boolean fileExists() {
        return file.isFile();
    }

    /**
     * Starts the file with the header; samples are appended after it.
     */
    public OutputStream create(RecordHeader header) throws IOException, JSONException {
        // Missing folders are made first; if they still cannot be made, opening the stream below
        // throws.
        file.getParentFile().mkdirs();
        // Opening the stream this way truncates any record already at this path.
        OutputStream out = new FileOutputStream(file);
        // The newline ends the single-line JSON header, so readLine in readHeader gets exactly the
        // header and none of the samples.
        out.write((header.toJson().toString() + "\n").getBytes(StandardCharsets.UTF_8));
        return out;
    }

    /**
     * The header, or null when the file is missing or does not start with one.
     */
    public RecordHeader readHeader() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line = in.readLine();
            return line == null ? null : new RecordHeader(new JSONObject(line));
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // Each of these ends here as null: a missing file, a first line that is not JSON or
            // lacks type or decoder, and a type name not in DeviceType. An empty file gives null
            // above.
            return null;
        }
    }
}

/*
 * Holds the path of one cardiogram file unchanged; RecordFile opens a File from it.
 */
package ru.ixrevia.common.model;

/**
 * A file of recorded cardiogram data that belongs to a research.
 */
public class CardiogramFile {
    private final String path;

    public CardiogramFile(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}

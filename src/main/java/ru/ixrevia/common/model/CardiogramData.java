package ru.ixrevia.common.model;

/**
 * The recorded cardiogram of a research, as a viewer reads it.
 */
public abstract class CardiogramData {
}

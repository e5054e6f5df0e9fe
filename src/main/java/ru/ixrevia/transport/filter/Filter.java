package ru.ixrevia.transport.filter;

/**
 * One filter of a FilterInfo's chain.
 */
public abstract class Filter {
}

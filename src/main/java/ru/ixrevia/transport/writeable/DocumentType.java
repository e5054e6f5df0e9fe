/*
 * The document kinds the app writes.
 */
package ru.ixrevia.transport.writeable;

/**
 * Kinds of document the app writes.
 */
public enum DocumentType {
    Document
}

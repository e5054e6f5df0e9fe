/*
 * Shares little-endian byte order as an implicitly static final interface constant.
 */
package ru.ixrevia.bletransport;

import java.nio.ByteOrder;

public interface ByteOrderHolder
{
    ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;
}

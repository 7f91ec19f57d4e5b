/*
 * Declares an empty class with no members of its own.
 */
package com.weldero.adaptivemedia.common;

public class RenditionStorageID {
}

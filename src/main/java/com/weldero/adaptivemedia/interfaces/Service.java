package com.weldero.adaptivemedia.interfaces;

/**
 * Generic Interface for all the services
 *
 */
public interface Service {
}

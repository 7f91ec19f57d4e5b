package com.weldero.adaptivemedia.interfaces;

/**
 * Details of a staged source asset, handed from the content service to the transformers.
 */
public class AssetDetails {
}

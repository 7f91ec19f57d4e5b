package com.weldero.adaptivemedia.tranformation;

/**
 * What a transformer service is asked to produce.
 */
public class TransformationRequest {
}

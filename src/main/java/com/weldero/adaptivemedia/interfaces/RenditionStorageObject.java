/*
 * Describes one stored rendition: its id, name, length, modification time and content. The content
 * sits in one of two fields, and dataSource names which one a reader should use. Setting a content
 * field does not change dataSource, so callers set both.
 */
package com.weldero.adaptivemedia.interfaces;

import java.io.InputStream;
import java.util.Date;

/**
 * A stored rendition with its content, held either as a stream or as bytes as the data source
 * says.
 */
public class RenditionStorageObject {

    /**
     * How the content of a rendition is carried.
     */
    public enum RenditionObjectDataSource {
        /**
         * NO_CONTENT means neither content field is meant to be read; INPUTSTREAM points to
         * contentAsStream and BYTE_ARRAY to contentBytes.
         */
        NO_CONTENT, INPUTSTREAM, BYTE_ARRAY
    }

    private RenditionStorageObjectId id;
    private RenditionObjectDataSource dataSource;
    /**
     * Held as given; this class never reads or closes the stream.
     */
    private InputStream contentAsStream;
    private byte[] contentBytes;
    /**
     * Set on its own, so it is not derived from contentBytes.
     */
    private long length;
    private String name;
    private Date lastModified;

    public RenditionStorageObjectId getId() {
        return id;
    }

    public void setId(RenditionStorageObjectId id) {
        this.id = id;
    }

    public RenditionObjectDataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(RenditionObjectDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public InputStream getContentAsStream() {
        return contentAsStream;
    }

    public void setContentAsStream(InputStream contentAsStream) {
        this.contentAsStream = contentAsStream;
    }

    public byte[] getContentBytes() {
        return contentBytes;
    }

    public void setContentBytes(byte[] contentBytes) {
        this.contentBytes = contentBytes;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }
}

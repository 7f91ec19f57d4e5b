/*
 * Identifies a stored rendition and maps it to a storage directory. Instances come only from the
 * static builders, which validate that the original asset id, and any asset id, can serve as a
 * single directory name. The relative path partitions by the leading characters of the original
 * asset id, then adds the asset id or else the version, and an optional smartcrop segment; the
 * full path puts a storage root in front. buildObjectIdsFromRequest turns a rendition request's
 * attributes into a pair of ids, one for the original asset and one for the rendition.
 */
package com.weldero.adaptivemedia.interfaces;

import com.weldero.adaptivemedia.common.Tenant;
import com.weldero.adaptivemedia.common.exception.DeliveryServiceException;
import com.weldero.adaptivemedia.renditions.RenditionRequest;
import com.weldero.adaptivemedia.utils.DeliveryServiceUtils;

import java.util.Objects;

/**
 * DataObject to store storage and query details for a given Rendition Object.
 */
public class RenditionStorageObjectId {

    /**
     * Required and non-empty once built; it drives the partition folders of every path.
     */
    private String originalAssetId;
    /**
     * Filled from the "vid" attribute in buildObjectIdsFromRequest; when set, it takes the place
     * of the version in the path.
     */
    private String assetId;
    private String renditionId;
    private Integer version;
    private String renditionType;
    /**
     * The path methods test this by reference against Boolean.valueOf(true), so only the shared
     * Boolean.TRUE instance, which autoboxing of true yields, adds the smartcrop segment; this
     * default is a separate false instance.
     */
    private Boolean smartCrop = new Boolean(false);

    /**
     * Private so that ids are made only through the validating static builders.
     */
    private RenditionStorageObjectId() {
    }

    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    public String getOriginalAssetId() {
        return originalAssetId;
    }

    public void setOriginalAssetId(String assetId) {
        originalAssetId = assetId;
    }

    public String getRenditionId() {
        return renditionId;
    }

    public void setRenditionId(String renditionId) {
        this.renditionId = renditionId;
    }

    /**
     * @return the version
     */
    public Integer getVersion() {
        return version;
    }

    /**
     * @param version the version to set
     */
    public void setVersion(Integer version) {
        this.version = version;
    }

    /**
     * @return the renditionType
     */
    public String getRenditionType() {
        return renditionType;
    }

    /**
     * @param renditionType the renditionType to set
     */
    public void setRenditionType(String renditionType) {
        this.renditionType = renditionType;
    }

    /**
     * @param baseStorageRoot
     * @param rootFolderName
     * @return Returns the full path for the rendition Directory based on the object
     */
    public String getDirectoryForRendition(String baseStorageRoot,
                                           String rootFolderName) {
        // Example: root "/data" with relative path "r/a/abc" gives "/data/r/a/abc".
        String baseDirectoryPath = new StringBuffer(baseStorageRoot)
                .append("/").toString();

        baseDirectoryPath += this
                .getRelativeDirectoryForRendition(rootFolderName);

        return baseDirectoryPath;
    }

    /**
     * @param baseStorageRoot
     * @param rootFolderName
     * @param contentType
     * @return the full path for the given content type of the rendition
     */
    public String getDirectoryForContent(String baseStorageRoot,
                                         String rootFolderName, String contentType) {
        // Adds the content type as one more folder under the rendition directory.
        String fullDirectoryPath = this.getDirectoryForRendition(
                baseStorageRoot, rootFolderName)
                + "/" + contentType;
        return fullDirectoryPath;
    }

    /**
     * @param rootFolderName
     * @return Returns the relative path  for the rendition Directory based on the object
     */
    public String getRelativeDirectoryForRendition(String rootFolderName) {
        // Example: rootFolderName "r", originalAssetId "abcdef", no asset id, version 3 and
        // smartCrop TRUE give "r/a/bc/de/abcdef/3/smartcrop", while "abc" alone gives "r/a/abc".
        // Neither renditionId nor renditionType enters the path. The id must be non-empty, which
        // the builders check, or the partition step throws.
        StringBuffer baseDirectoryPath = new StringBuffer(rootFolderName + "/");

        // Partition by the first character of the original asset id, then by
        // the next two pairs of characters when the id is long enough
        if (this.originalAssetId.length() >= 5) {
            baseDirectoryPath.append(this.originalAssetId.charAt(0)).append("/");
            baseDirectoryPath.append(this.originalAssetId.substring(1, 3)).append("/");
            baseDirectoryPath.append(this.originalAssetId.substring(3, 5)).append("/");
            baseDirectoryPath.append(this.originalAssetId);
        } else {
            baseDirectoryPath.append(this.originalAssetId.charAt(0)).append("/");
            baseDirectoryPath.append(this.originalAssetId);
        }

        // An asset id takes precedence: when it is set, the version is left out of the path.
        if (null != this.assetId) {
            baseDirectoryPath.append("/").append(this.assetId);
            if (smartCrop == (Boolean.valueOf(true))) {
                baseDirectoryPath.append("/").append("smartcrop");
            }
        } else if (this.version != null) {
            baseDirectoryPath.append("/").append(this.version.toString());
            if (smartCrop == (Boolean.valueOf(true))) {
                baseDirectoryPath.append("/").append("smartcrop");
            }
        } else if (smartCrop == (Boolean.valueOf(true))) {
            baseDirectoryPath.append("/").append("smartcrop");
        }

        return baseDirectoryPath.toString();
    }

    /**
     * @param rootFolderName
     * @param contentType
     * @return the relative path for the given content type of the rendition
     */
    public String getRelativeDirectoryForContentTypes(
            String rootFolderName, String contentType) {
        // Relative counterpart of getDirectoryForContent: the content type becomes the last
        // folder.
        String fullDirectoryPath = this.getRelativeDirectoryForRendition(rootFolderName)
                + "/" + contentType;
        return fullDirectoryPath;
    }

    /**
     * @param assetId
     * @param renditionId
     * @param version
     * @param renditionType
     * @return
     * @throws com.weldero.adaptivemedia.common.exception.DeliveryServiceException
     */
    public static RenditionStorageObjectId buildRenditionStorageObjectId(
            String assetId, String renditionId, Integer version,
            String renditionType) throws DeliveryServiceException {
        // Builds through the three-argument form, then sets the version and validates again; the
        // version itself is not checked.
        RenditionStorageObjectId result = RenditionStorageObjectId
                .buildRenditionStorageObjectId(assetId, renditionId,
                        renditionType);

        result.setVersion(version);

        RenditionStorageObjectId.validate(result);

        return result;
    }

    /**
     * @param orignalAssetId
     * @param renditionId
     * @param assetId
     * @param renditionType
     * @return
     * @throws com.weldero.adaptivemedia.common.exception.DeliveryServiceException
     */
    public static RenditionStorageObjectId buildRenditionStorageObjectId(
            String orignalAssetId, String renditionId, String assetId,
            String renditionType) throws DeliveryServiceException {
        // The asset id is set after the base build, so this second validate is what checks it as a
        // path segment.
        RenditionStorageObjectId result = RenditionStorageObjectId
                .buildRenditionStorageObjectId(orignalAssetId, renditionId,
                        renditionType);
        result.setAssetId(assetId);

        RenditionStorageObjectId.validate(result);

        return result;
    }

    /**
     * @param assetId
     * @param renditionId
     * @param renditionType
     * @return
     * @throws com.weldero.adaptivemedia.common.exception.DeliveryServiceException
     */
    public static RenditionStorageObjectId buildRenditionStorageObjectId(
            String assetId, String renditionId, String renditionType)
            throws DeliveryServiceException {
        // Only the original asset id, rendition id and type are set here; version, asset id and
        // smartCrop keep their defaults.
        RenditionStorageObjectId id = new RenditionStorageObjectId();
        id.setOriginalAssetId(assetId);
        id.setRenditionId(renditionId);
        id.setRenditionType(renditionType);

        RenditionStorageObjectId.validate(id);

        return id;
    }

    /**
     * @param id
     * @throws com.weldero.adaptivemedia.common.exception.DeliveryServiceException
     */
    private static void validate(RenditionStorageObjectId id)
            throws DeliveryServiceException {
        // Only the original asset id and a non-null asset id are checked, and a failure is
        // reported as DeliveryServiceException before the id can be used to build a path.
        String originalAssetId = id.getOriginalAssetId();

        if (originalAssetId == null || originalAssetId.isEmpty()) {
            throw new DeliveryServiceException(
                    "The passed asset is not valid, the asset id should not be null or empty");
        }

        if (!isValidPathSegment(originalAssetId)
                || (id.getAssetId() != null && !isValidPathSegment(id.getAssetId()))) {
            throw new DeliveryServiceException(
                    "The passed asset is not valid, the asset id contains invalid characters");
        }
    }

    /**
     * @param segment
     * @return true if the value can be used as a single directory name
     */
    private static boolean isValidPathSegment(String segment) {
        // A segment passes if it has no slash, backslash or NUL and is not "." or "..": "a/b" and
        // ".." fail, while "..a" passes.
        return segment.indexOf('/') < 0 && segment.indexOf('\\') < 0
                && segment.indexOf('\0') < 0
                && !".".equals(segment) && !"..".equals(segment);
    }

    public String toString() {
        // Example: original "abc", rendition "r1" and version 3 give "abc_r1_3"; asset id and
        // smartCrop are not shown.
        return this.originalAssetId

                + ((this.renditionId != null) ? "_" + this.renditionId : "")

                + ((this.version != null) ? "_" + this.version.toString() : "");
    }

    /**
     * renditionId and renditionType are ignored, so ids that differ only in rendition are equal.
     * hashCode uses the same fields.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof RenditionStorageObjectId)) {
            return false;
        }

        RenditionStorageObjectId objId = (RenditionStorageObjectId) obj;

        if (!Objects.equals(objId.originalAssetId, this.originalAssetId)) {
            return false;
        }

        // Together with the XOR check below, versions match only when both are null or both are
        // set and equal; asset ids follow the same rule.
        if (objId.version != null && this.version != null
                && !objId.version.equals(this.version)) {

            return false;
        }

        // only one of the two versions is set
        if ((objId.version == null) ^ (this.version == null)) {
            return false;
        }

        if (objId.assetId != null && this.assetId != null
                && !objId.assetId.equals(this.assetId)) {
            return false;
        }

        // only one of the two asset ids is set
        if ((objId.assetId == null) ^ (this.assetId == null)) {

            return false;
        }

        // Compared by value here, unlike in the path methods, so the default false instance equals
        // Boolean.FALSE.
        if (!Objects.equals(objId.smartCrop, this.smartCrop)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal ids hash alike.
        return Objects.hash(originalAssetId, version, assetId, smartCrop);
    }

    public Boolean isSmartCrop() {
        return smartCrop;
    }

    public void setSmartCrop(Boolean smartCrop) {
        this.smartCrop = smartCrop;
    }


    /**
     * Returns {original-asset id, rendition id}. Both share the original asset id and either the
     * "vid" asset id or the version, and only the rendition id differs, so the two are equal under
     * equals and resolve to the same directory. With null or empty attributes, both slots hold one
     * instance with no rendition id.
     */
    public static RenditionStorageObjectId[] buildObjectIdsFromRequest(RenditionRequest renditionRequest, Tenant tenant)
            throws DeliveryServiceException {

        RenditionStorageObjectId[] idsToReturn = new RenditionStorageObjectId[2];

        RenditionStorageObjectId id = null;
        RenditionStorageObjectId originalAssetId = null;


        if ((renditionRequest.getRenditionAttributes() != null)
                && renditionRequest.getRenditionAttributes().size() > 0) {
            // The rendition id is derived from all the rendition attributes and the tenant by the
            // shared utility.
            String renditionId = DeliveryServiceUtils.getOutputFileName(
                    renditionRequest.getRenditionAttributes(), tenant);

            Integer version = null;

            // "vid" is checked first, so when both "vid" and "version" are present the version is
            // ignored.
            if (renditionRequest.getRenditionAttributes().get("vid") != null) {
                id = buildRenditionStorageObjectId(renditionRequest.getId(),
                        renditionId, renditionRequest
                        .getRenditionAttributes().get("vid"),
                        renditionRequest.getRenditionType());

                originalAssetId = buildRenditionStorageObjectId(renditionRequest.getId(),
                        null, renditionRequest
                        .getRenditionAttributes().get("vid"),
                        renditionRequest.getRenditionType());


            } else if (renditionRequest.getRenditionAttributes().get("version") != null) {
                // A non-numeric version attribute is reported as a DeliveryServiceException.
                try {
                    // Parses as a decimal integer: "7" gives 7, while "v7" throws.
                    version = new Integer(renditionRequest
                            .getRenditionAttributes().get("version"));
                } catch (NumberFormatException e) {
                    throw new DeliveryServiceException("Invalid version : " + renditionRequest.getRenditionAttributes().get("version"), e);
                }

                id = buildRenditionStorageObjectId(renditionRequest.getId(),
                        renditionId, version, renditionRequest.getRenditionType());

                originalAssetId = buildRenditionStorageObjectId(renditionRequest.getId(),
                        null, version, renditionRequest.getRenditionType());

            } else {
                id = buildRenditionStorageObjectId(renditionRequest.getId(),
                        renditionId, renditionRequest.getRenditionType());

                originalAssetId = buildRenditionStorageObjectId(renditionRequest.getId(),
                        null, renditionRequest.getRenditionType());

            }
        } else {
            // for requests with no rendition attributes.
            id = buildRenditionStorageObjectId(renditionRequest.getId(),
                    null, renditionRequest.getRenditionType());

            // The same instance goes in both slots, so a change to one shows in the other.
            originalAssetId = id;
        }

        // Matches "Y" in any case and marks both ids.
        if (renditionRequest.getRenditionAttributes() != null
                && (renditionRequest.getRenditionAttributes().get("smartcrop") != null)
                && renditionRequest.getRenditionAttributes().get("smartcrop").equalsIgnoreCase("Y")) {
            // Autoboxing gives Boolean.TRUE, the instance the path methods compare against.
            id.setSmartCrop(true);
            originalAssetId.setSmartCrop(true);
        }

        // Slot 0 holds the original-asset id and slot 1 the rendition id.
        idsToReturn[0] = originalAssetId;
        idsToReturn[1] = id;

        return idsToReturn;
    }


}

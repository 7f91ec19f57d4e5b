/*
 * Static helpers for the delivery layer. They find original or rendition files on disk for a
 * storage ID, turn request attributes into a stable SHA hex digest that names cached output, check
 * a requested delivery type against an asset type, and move a tenant's rendition repository folder
 * to one named after the tenant ID. getOutputFileName normalises a copy of the attributes
 * (dropping prclid and expanding prid into the profile's imageOptions) and passes it to
 * generateHash. generateHash lowercases keys and values and sorts the keys before digesting, so
 * attribute order and letter case do not change the result. updateRepositoryRoot runs
 * renameRepositoryRoot and renameDirectory on the filesystem, then saves the new root through
 * TenantStorageManager only when that step reported success.
 */
package com.weldero.adaptivemedia.utils;

import com.weldero.adaptivemedia.admin.storage.TenantStorageManager;
import com.weldero.adaptivemedia.common.Tenant;
import com.weldero.adaptivemedia.common.exception.DeliveryServiceException;
import com.weldero.adaptivemedia.interfaces.RenditionStorageObjectId;
import com.weldero.adaptivemedia.tranformation.ImageProfile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeliveryServiceUtils
{
    private static final Log log = LogFactory.getLog(DeliveryServiceUtils.class);

    private static Map<String, String> RENDITION_STORAGE_HASH = new HashMap<>();

    /**
     * Returns the absolute path of the original file when the ID has no rendition ID, or of a
     * rendition file whose name starts with the rendition ID, or null when nothing is found. The
     * content directory is listed first in both cases, so a rendition is returned only when that
     * directory holds at least one file other than the .assetID and .assetDetails markers.
     */
    public static String getRenditionFileFromID(String baseRoot, String rootFolder,
            RenditionStorageObjectId id, String contentType)
    {
        log.debug(">>getRenditionFileFromID");

        String renditionFileDirectory = id.getDirectoryForContent(baseRoot, rootFolder, contentType);
        File originalDirectory = new File(renditionFileDirectory);

        // listFiles returns null when the path is not a listable directory, and the check below
        // treats that like an empty folder. The two marker names are skipped regardless of letter
        // case.
        File[] originalFiles = originalDirectory.listFiles(new FileFilter()
        {
            @Override
            public boolean accept(File pathname)
            {
                return pathname.isFile() && !".assetID".equalsIgnoreCase(pathname.getName()) &&
                        !".assetDetails".equalsIgnoreCase(pathname.getName());
            }
        });
        if (originalFiles == null || originalFiles.length == 0)
        {
            log.debug("<<getRenditionFileFromID1");
            return null;
        }
        if (!originalFiles[0].exists())
        {
            log.debug("<<getRenditionFileFromID1");
            return null;
        }
            if (id.getRenditionId() == null)
            {
            if (originalFiles[0].exists())
            {
                // we found original file, return it back.
                log.debug("<<getRenditionFileFromID2");
                    // With several candidates the first array element is returned, and listFiles
                    // gives no ordering guarantee, so which one comes back is not fixed.
                    return originalFiles[0].getAbsolutePath();
            }
            else
            {
                log.debug("<<getRenditionFileFromID3");
                return null;
            }
        }
        else
        {
                String renditionFileName = id.getRenditionId();

                // The anonymous filter's init call stores the prefix and returns the filter
                // itself, so it can be built and configured in one expression. Matching is
                // case-sensitive and by prefix: for rendition ID r42, both r42.jpg and r420.png
                // pass.
                FilenameFilter fileNameFilter = new FilenameFilter()
            {
                        private String fileName;

                        // Sets the file name prefix to match
                        private FilenameFilter init(String fileName)
                {
                            this.fileName = fileName;
                    return this;
                }

                @Override
                        public boolean accept(File dir, String name)
                {
                    return name.startsWith(fileName);
                }

                    }.init(renditionFileName);


            // Renditions are looked up in the rendition directory for the same base and root
            // folder, not in the content directory listed above.
            renditionFileDirectory = id.getDirectoryForRendition(baseRoot, rootFolder);
                File[] renditionFiles = new File (renditionFileDirectory).listFiles(fileNameFilter);

                if (renditionFiles != null && renditionFiles.length > 0 && renditionFiles[0].exists())
            {
                    renditionFileName = renditionFiles[0].getName();

                log.debug("<<getRenditionFileFromID4");
                    return renditionFiles[0].getAbsolutePath();
                }
                else
                {
                log.debug("<<getRenditionFileFromID5");
                    return null;
                }
            }
        }


    /**
     * Derives the cache name for a transformation request. Example: {prid=web, w=100, prclid=9}
     * loses prclid, gains imageOptions set to the options of the tenant's profile web, loses prid,
     * and the two remaining pairs are hashed. A profile's options overwrite any imageOptions
     * already in the request. Throws DeliveryServiceException when the tenant has no profile map
     * or no profile under that name.
     */
    public static String getOutputFileName(Map<String, String> attributes,
            Tenant tenant) throws DeliveryServiceException
    {
        //Make a copy of this map, because we dont know who else is using this map object
        //Changing this map will affect the calling method.
        //So make a copy.
        Map<String, String> mutableAttributes = new HashMap<String,  String>(attributes);

        if (attributes.get("prclid") != null)
        {
            //We should remove this attribute, since its refernced internally by the imageServer, but irrelevant to the transformation.
            //Does not affect the transformation, but affects the layer that checks for caching.
            mutableAttributes.remove("prclid");
        }

        if (attributes.get("prid") != null)
        {
            //Transfer the options in the image profile as options in the request :)
            String profileName = null;
            ImageProfile profile = null;
            if (tenant.getImageProfiles() != null)
            {
                profileName = attributes.get("prid");
                profile = tenant.getImageProfiles().get(profileName);
            }
            if (profile == null)
            {
                throw new DeliveryServiceException(
                        "The image profile " + profileName + " does not exist");
            }
            mutableAttributes.put("imageOptions", profile.getImageOptions());

            mutableAttributes.remove("prid");
        }

        return generateHash(mutableAttributes);
    }

    /**
     * Example: {W=100, fmt=JPG} becomes the string fmtjpgw100, and the SHA digest of its bytes is
     * returned as 40 lowercase hex characters.
     */
    public static String generateHash(Map<String, String> attibutes)
    {
        return generateHash(stringifyAttributes(attibutes).getBytes());
    }

    /**
     * Matches the four listed names exactly and case-sensitively. A null contentType throws
     * NullPointerException when the method reference is created.
     */
    public static boolean validateContentType(String contentType)
    {
        String[] allowedContentList = {"preview", "thumbnail",
                                        "rollover", "tnplay"};

        return Arrays.stream(allowedContentList)
                .anyMatch(contentType::equals);
    }

    /**
     * assetContentType must match a case label exactly and must be non-null, because switching on
     * a null string throws NullPointerException. reqDeliveryType is compared ignoring case. Any
     * asset type without a label, such as IMAGE, allows only original, and AUDIO allows only
     * preview.
     */
    public static boolean validateDeliveryAssetMap(String reqDeliveryType, String assetContentType)
    {
        boolean isValid = false;
        switch (assetContentType)
        {
            case "BITMAP":
                isValid = reqDeliveryType.equalsIgnoreCase("thumbnail") ||
                        reqDeliveryType.equalsIgnoreCase("preview") ||
                        reqDeliveryType.equalsIgnoreCase("tnplay");
                return isValid;
            case "ACROBAT":
                isValid = reqDeliveryType.equalsIgnoreCase("thumbnail") ||
                        reqDeliveryType.equalsIgnoreCase("preview") ||
                        reqDeliveryType.equalsIgnoreCase("original") ||
                        reqDeliveryType.equalsIgnoreCase("tnplay");
                return isValid;
            case "VIDEO":
                isValid = reqDeliveryType.equalsIgnoreCase("thumbnail") ||
                        reqDeliveryType.equalsIgnoreCase("preview") ||
                        reqDeliveryType.equalsIgnoreCase("rollover") ||
                        reqDeliveryType.equalsIgnoreCase("tnplay");
                return isValid;
            case "MSOFFICE":
                isValid = reqDeliveryType.equalsIgnoreCase("thumbnail") ||
                        reqDeliveryType.equalsIgnoreCase("preview") ||
                        reqDeliveryType.equalsIgnoreCase("original") ||
                        reqDeliveryType.equalsIgnoreCase("tnplay");
                return isValid;
            case "AUDIO":
                isValid = reqDeliveryType.equalsIgnoreCase("preview");
                return isValid;
            case "3D":
                isValid = reqDeliveryType.equalsIgnoreCase("thumbnail") ||
                        reqDeliveryType.equalsIgnoreCase("preview") ||
                        reqDeliveryType.equalsIgnoreCase("tnplay");
                return isValid;
            default:
                isValid = reqDeliveryType.equalsIgnoreCase("original");
                return isValid;
        }
    }

/******** private methods ********/

    private static String generateHash(byte[] bytes)
    {
        log.debug(">>generateHash");
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        MessageDigest md;
        try
        {
            // SHA names SHA-1 in the standard JDK providers, which gives a 20-byte digest and so
            // 40 hex characters. If the algorithm is unavailable, the catch returns the
            // still-empty stream, so callers get an empty string instead of an exception.
            md = MessageDigest.getInstance("SHA");
            md.update(bytes);
            byte[] messageDigest = md.digest();
             PrintWriter writer = new PrintWriter(outputStream);
            if (messageDigest != null)
            {
                 for (int i = 0; i < messageDigest.length; i++)
                {
                     hexDigit(writer, messageDigest[i]);
                }
               }
             else
               {
                 writer.print("initialized");
               }
             // The PrintWriter buffers characters internally, so without this flush toString would
             // see an empty or partial stream.
             writer.flush();
             return outputStream.toString();
              }
        catch (NoSuchAlgorithmException e)
        {
            //we should never get this, but add an exception handler anyways
            return outputStream.toString();
        }
    }

    /**
     * Writes one byte as two lowercase hex characters, high nibble first. The mask after the shift
     * matters because bytes are signed: 0xAF is -81, -81 >> 4 is -6, and -6 & 0xF is 10, which is
     * written as a. The low nibble 15 becomes f.
     */
    private static void hexDigit(PrintWriter writer, byte x)
    {
        char c;
        c = (char) ((x >> 4) & 0xF);
         if(c>9) {
             c=(char)((c-10)+'a');
         }else{
             c=(char)(c+'0');
         }
         writer.write(c);
         c = (char) (x & 0xF);
         if(c>9) {
             c=(char)((c-10)+'a');
        }else {
             c=(char)(c+'0');
         }
        writer.write(c);
    }

    /**
     * Keys are sorted ignoring case, then each key and its value are appended in lowercase with no
     * separator, so every value must be non-null. With no separator, {ab=c} and {a=bc} both give
     * abc.
     */
    private static String stringifyAttributes(Map<String, String> attributes)
    {
        List<String> keySet = new ArrayList<String>(attributes.keySet());
        Collections.sort(keySet, new Comparator<String>()
        {
            @Override
            public int compare(String o1, String o2)
            {
                return o1.compareToIgnoreCase(o2);
            }
        });
        StringBuffer attributeString = new StringBuffer(1024);
        for (String key: keySet)
        {
            attributeString.append(key.toLowerCase());
            attributeString.append(attributes.get(key).toLowerCase());
        }
        log.debug("<<generateHash");
        return attributeString.toString();
    }

    /**
     * update repository_root value to tenant id
     * @param tenant
     * @return boolean
     */
    public static boolean renameRepositoryRoot(Tenant tenant) {
        log.debug(">>renameRepositoryRoot");
        // Returns false only when a directory move fails. Every other path, including a blank root
        // or an unlistable storage root, counts as already up to date.
        boolean isRepositoryRootUpdated = false;
        String repositoryRoot = tenant.getRepositoryRoot();
        String storageRoot = tenant.getRenditionRepositoryRoot();
        String tenantId = String.valueOf(tenant.getId());

        // listFiles is null when storageRoot is not a listable directory, and such a root falls
        // through to the last branch.
        File[] contents = new File(storageRoot).listFiles();
        File renditionRootDir = null;
        File newRenditionRootDir = new File(storageRoot + File.separator + tenantId);

        if (StringUtils.isBlank(repositoryRoot)) {
            isRepositoryRootUpdated = true;
        } else if (contents != null && contents.length == 1 && repositoryRoot.equals(tenantId)) {
            // The root already equals the tenant ID but is the only entry under storageRoot. If no
            // folder named after the tenant exists, that single entry is taken as the old root and
            // renamed; otherwise nothing is moved.
            if(newRenditionRootDir.exists()) {
                isRepositoryRootUpdated = true;
            } else {
                // Fetch the previous repository_root
                renditionRootDir = new File(contents[0].getAbsolutePath());
                //Rename repositoryRoot directory to tenantId
                isRepositoryRootUpdated = renameDirectory(renditionRootDir, newRenditionRootDir, tenantId);
            }
        } else if (contents != null && !repositoryRoot.equals(tenantId)) {
            // Example: storage root /data/r, repository root acme and tenant 7 move /data/r/acme
            // to /data/r/7. A missing old folder leaves nothing to move and counts as success.
            renditionRootDir = new File(storageRoot + File.separator + repositoryRoot);
            if (renditionRootDir.exists()) {
                isRepositoryRootUpdated = renameDirectory(renditionRootDir, newRenditionRootDir, tenantId);
            } else {
                isRepositoryRootUpdated = true;
            }
        } else {
            isRepositoryRootUpdated = true;
        }
        log.debug("<<renameRepositoryRoot");
        return isRepositoryRootUpdated;
    }

    /**
     * rename the directory name to tenant id
     * @param oldFile
     * @param newFile
     * @param tenantId
     * @return boolean
     */
    private static boolean renameDirectory(File oldFile, File newFile, String tenantId){
        boolean isRenameSuccessful = false;
        try
        {
            // Files.move with no options throws an IOException if the target already exists, and
            // that failure is reported as false instead of being thrown.
            Files.move(oldFile.toPath(), newFile.toPath());
            isRenameSuccessful = true;
            log.info("Successfully updated repository root for tenant with tenant Id : "+ tenantId);
        }
        catch (IOException e)
        {
            log.error("Renaming of repository root failed for tenant Id : + " +tenantId);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            log.error(sw.toString());
        }
        return isRenameSuccessful;
    }

    /**
     * Renames the repository root directory and stores the tenant id as repository root.
     * @param tenant
     * @return true if the tenant was updated in the database
     */
    public static boolean updateRepositoryRoot(Tenant tenant) {
        boolean tenantUpdatedinDB  = false;
        log.debug("<<updateRepositoryRoot");
        String tenantId = String.valueOf(tenant.getId());
        // The tenant record is written only after the filesystem step succeeds and only when the
        // stored root differs from the tenant ID, so repeated calls do not rewrite an up-to-date
        // tenant.
        boolean isUpdateSuccessful = renameRepositoryRoot(tenant);

        if (isUpdateSuccessful) {
            // A null root, which renameRepositoryRoot accepts as blank, is replaced as well.
            if(!tenantId.equals(tenant.getRepositoryRoot())) {
                tenant.setRepositoryRoot(tenantId);
                TenantStorageManager.getInstance().updateTenant(tenant);
                tenantUpdatedinDB = true;
                log.info("Repository root for tenant has updated Successfully for tenantId : " + tenant.getId());
            }
        }
        log.debug(">>updateRepositoryRoot");
        return tenantUpdatedinDB;
    }
}
